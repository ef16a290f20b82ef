package com.game.client;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The app started by its launcher intent, and what the game library received. */
final class Game {
    private Game() {
    }

    static ActivityController<GameActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(GameActivity.class, launch).setup();
    }

    static GameActivity launch() {
        return start().get();
    }

    /** The calls that the game library logged, oldest first. */
    static List<String> calls() {
        return ShadowLog.getLogsForTag("game").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
