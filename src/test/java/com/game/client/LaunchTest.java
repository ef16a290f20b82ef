/*
 * Launches the app once through its launcher intent and checks the result. The bundled files are
 * installed, the game library's first two logged calls carry the device configuration and the web
 * overlay, and the window is landscape and immersive.
 */
package com.game.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchInstallsFilesAndStartsTheGameLibrary() {
        GameActivity activity = Game.launch();

        File dir = new File(Utilities.getExternalDirPath(activity));
        for (String path : new String[] {"bin/Settings.ini", "bin/ca.pem", "GameBuildInfo.json",
                "resources/ui.res", "resources/audio/sfx.res"})
            assertTrue(path, new File(dir, path).isFile());

        Point pixels = GameHelper.getDisplayPixelSize(activity);
        String expected = "setDeviceConfiguration platform=" + GameHelper.getOsVersion()
                + " device=" + GameHelper.getDeviceName() + " uuid=" + GameHelper.getUuid(activity)
                + " w=" + pixels.x + " h=" + pixels.y;
        // The failure message lists every logged call if the first one does not match.
        assertTrue(Game.calls().toString(), Game.calls().get(0).startsWith(expected));
        assertTrue(Game.calls().get(0).contains(" ua=" + GameHelper.getUserAgent(activity) + " ram="));
        // The second call hands over the GameWebView instance; only the text up to the @ is
        // compared.
        assertTrue(Game.calls().get(1).startsWith("initModalFormFieldJNI web_view=com.game.client.GameWebView@"));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the immersive sticky bit is compared, since other visibility bits may also be set.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
