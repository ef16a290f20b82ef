/*
 * Checks the actions GameActivity offers to the game library and its answers to system events.
 * Each test launches the activity through Game and calls one method or lifecycle step. It then
 * reads what Robolectric recorded: started intents, toasts, log lines, the finishing state and the
 * window's visibility flags.
 */
package com.game.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

/** The actions the game library calls and the system events. */
@RunWith(RobolectricTestRunner.class)
public class GameActionsTest {
    /**
     * True when the tag has a log line of the given level that starts with the prefix.
     */
    private static boolean logged(String tag, int level, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.type == level && item.msg.startsWith(prefix));
    }

    @Test
    public void actionsStartTheirIntents() {
        GameActivity activity = Game.launch();
        activity.goHome();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The home intent carries exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());

        activity.loadUrlExternalBrowser("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        activity.shareText("my score");
        // shareText starts a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("my score", send.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("com.game.client", activity.getAndroidPackageName());
        // checkNewVersion reports no update, and like installNewVersion it leaves a debug log
        // line.
        assertFalse(activity.checkNewVersion());
        activity.installNewVersion();
        assertTrue(logged("GameActivity", Log.DEBUG, "checkNewVersion"));
        assertTrue(logged("GameActivity", Log.DEBUG, "installNewVersion"));
    }

    @Test
    public void restartApplicationRelaunchesFinishesAndExits() {
        GameActivity activity = Game.launch();
        // System.exit would end the test JVM, so this manager turns it into a SecurityException
        // that carries the status. checkPermission does nothing, so every other check passes,
        // including removing the manager.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        };
        System.setSecurityManager(noExit);
        try {
            activity.restartApplication();
            fail("the process should exit");
        } catch (SecurityException e) {
            // restartApplication exits with status 0 after its other steps, which is why the
            // finishing state and the relaunch intent can still be checked afterwards.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager in finally lets later code exit normally again.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The relaunch may carry more flags, so only the three required ones are masked and
        // compared.
        assertEquals(flags, relaunch.getFlags() & flags);
    }

    @Test
    public void lowMemoryBackAndFocus() {
        GameActivity activity = Game.launch();
        activity.onLowMemory();
        assertEquals(activity.getString(PACKAGE_NAME.R.string.no_memory_message), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        // Back does not finish the activity.
        assertFalse(activity.isFinishing());

        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        // Losing focus leaves the visibility flags untouched; only regaining focus sets the
        // full-screen immersive set checked below.
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                decor.getSystemUiVisibility());
    }

    @Test
    public void onStopWarnsOnlyOnAConfigurationChange() {
        ActivityController<GameActivity> controller = Game.start();
        // An ordinary pause and stop must not log the warning.
        controller.pause().stop();
        assertFalse(logged("GameActivity", Log.WARN, "Attention!"));
        controller.restart().resume();

        // What Android sets on an activity that it restarts for a configuration change.
        ReflectionHelpers.setField(controller.get(), "mChangingConfigurations", true);
        // With mChangingConfigurations set, isChangingConfigurations returns true during this
        // stop, which triggers the warning.
        controller.pause().stop();
        assertTrue(logged("GameActivity", Log.WARN, "Attention! The Activity is restarted"));
    }
}
