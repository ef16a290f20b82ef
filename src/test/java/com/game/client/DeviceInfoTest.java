/*
 * Checks the device facts that GameHelper reports to the game: the OS version string, the device
 * name, a stable UUID, the memory size, the display size, and values looked up by resource or
 * manifest name. Each test changes Robolectric state (API level, Build fields, Android ID, the
 * activity service's memory info, display metrics, package metadata) and then reads GameHelper's
 * result.
 */
package com.game.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private void forgetUuid() {
        // Clears the preferences file where getUuid caches its value, so the next call derives a
        // UUID anew.
        app.getSharedPreferences("default.settings", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void osVersionMapsTheApiLevel() {
        int sdk = Build.VERSION.SDK_INT;
        // Each pair is an API level and the expected string: 32 maps to "12.0.0" like 31, 35 gives
        // "15" without ".0.0", and 18 gives "1.0.0".
        Object[][] cases = {{18, "1.0.0"}, {19, "4.4.0"}, {21, "5.0.0"}, {22, "5.1.0"}, {23, "6.0.0"},
                {24, "7.0.0"}, {25, "7.1.0"}, {26, "8.0.0"}, {27, "8.1.0"}, {28, "9.0.0"}, {29, "10.0.0"},
                {30, "11.0.0"}, {31, "12.0.0"}, {32, "12.0.0"}, {35, "15"}};
        try {
            for (Object[] c : cases) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", c[0]);
                assertEquals("API " + c[0], c[1], GameHelper.getOsVersion());
            }
        } finally {
            // Restores the real API level even when an assertion fails, so the rest of the test
            // run sees it.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deviceNameAddsTheManufacturerUnlessTheModelStartsWithIt() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 7");
        assertEquals("Acme Phone 7", GameHelper.getDeviceName());
        ShadowBuild.setModel("Acme Phone 7");
        // A model that already begins with the manufacturer is not prefixed a second time.
        assertEquals("Acme Phone 7", GameHelper.getDeviceName());
    }

    @Test
    public void uuidIsTheSha1OfTheAndroidIdAndIsCached() {
        setAndroidId("abc");
        // This is the SHA-1 hex of "abc". After the Android ID changes, the same value comes back
        // because getUuid returns the cached one.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", GameHelper.getUuid(app));
        setAndroidId("other");
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", GameHelper.getUuid(app));
    }

    @Test
    public void aMissingOrKnownConstantAndroidIdGetsARandomUuid() {
        setAndroidId(null);
        String first = GameHelper.getUuid(app);
        forgetUuid();
        // Without an Android ID the UUID is still 40 lowercase hex digits, and a second derivation
        // after clearing the cache differs, so it is random.
        assertTrue(first.matches("[0-9a-f]{40}"));
        assertNotEquals(first, GameHelper.getUuid(app));

        forgetUuid();
        // This fixed Android ID is treated like a missing one and replaced by a random UUID.
        setAndroidId("9774d56d682e549c");
        String replaced = GameHelper.getUuid(app);
        assertTrue(replaced.matches("[0-9a-f]{40}"));
        assertNotEquals("41e29575c7361b2924f701502ca6d932b45b9e51", replaced);
    }

    @Test
    public void memoryAndDisplaySizes() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // This is 3 GiB in bytes; getAvailableMemory reports it as 3072, that is, in units of
        // 1048576 bytes.
        memory.totalMem = 3L * 1024 * 1048576L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3072, GameHelper.getAvailableMemory(app));

        GameActivity activity = Game.launch();
        Display display = activity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRealWidth(1200);
        shadowOf(display).setRealHeight(2400);
        shadowOf(display).setXdpi(400f);
        shadowOf(display).setYdpi(300f);
        Point pixels = GameHelper.getDisplayPixelSize(activity);
        assertEquals(new Point(1200, 2400), pixels);
        // The inch size divides pixels by dpi on each axis: 1200 / 400 = 3 and 2400 / 300 = 8.
        PointF inches = GameHelper.getDisplayInchSize(activity);
        assertEquals(3f, inches.x, 0.001f);
        assertEquals(8f, inches.y, 0.001f);
    }

    @Test
    public void resourcesAndManifestValuesByName() {
        assertEquals(app.getString(PACKAGE_NAME.R.string.no_memory_message),
                GameHelper.getStringResourceByName(app, "no_memory_message"));
        // An unknown string name gives null rather than an exception.
        assertNull(GameHelper.getStringResourceByName(app, "no_such_string"));

        assertEquals("game", GameHelper.getAppShortName(app));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("app_short_name");
        // Without the app_short_name metadata entry, the short name falls back to "undefined".
        assertEquals("undefined", GameHelper.getAppShortName(app));
    }
}
