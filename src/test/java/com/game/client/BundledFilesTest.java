package com.game.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BundledFilesTest {
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String asset(String path) throws IOException {
        return new String(RuntimeEnvironment.getApplication().getAssets().open(path).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void initFilesFromAssetsInstallsRenamedConfigAndEveryResource() throws IOException {
        GameActivity activity = Game.launch();
        File dir = new File(Utilities.getExternalDirPath(activity));
        for (File file : new File[] {new File(dir, "bin"), new File(dir, "resources"), new File(dir, "GameBuildInfo.json")})
            Files.walk(file.toPath()).map(java.nio.file.Path::toFile).sorted(Collections.reverseOrder()).forEach(File::delete);

        assertTrue(activity.initFiles(null));

        assertEquals(asset("bin/config.ini"), read(new File(dir, "bin/Settings.ini")));
        assertEquals(asset("bin/key.pem"), read(new File(dir, "bin/ca.pem")));
        assertEquals(asset("GameBuildInfo.json"), read(new File(dir, "GameBuildInfo.json")));
        assertEquals(asset("resources/ui.res"), read(new File(dir, "resources/ui.res")));
        assertEquals(asset("resources/audio/sfx.res"), read(new File(dir, "resources/audio/sfx.res")));
        assertEquals(920, activity.mInstalledBuildInfo.BUILD_NUMBER);
    }

    @Test
    public void anEqualInstalledBuildNumberCopiesNothing() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Utilities.getExternalDirPath(app));
        write(new File(dir, "GameBuildInfo.json"), "{\"BUILD_INFO\": \"old\", \"BUILD_NUMBER\": 920, \"ANDROID_JAVA_CODE_VERSION\": 1}");

        Game.launch();

        assertFalse(new File(dir, "bin/Settings.ini").exists());
        assertFalse(new File(dir, "resources/ui.res").exists());
        assertTrue(read(new File(dir, "GameBuildInfo.json")).contains("old"));
    }

    @Test
    public void aFailedCopyShowsTheToastAndStillCopiesTheRest() {
        GameActivity activity = Game.launch();
        File dir = new File(Utilities.getExternalDirPath(activity));
        File settings = new File(dir, "bin/Settings.ini");
        settings.delete();
        settings.mkdirs();
        new File(dir, "bin/ca.pem").delete();

        assertFalse(activity.initFiles(null));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot copy internal files"));
        assertTrue(new File(dir, "bin/ca.pem").isFile());
    }

    @Test
    public void initFilesFromADownloadedApkTakesItsAssetsEntries() throws IOException {
        GameActivity activity = Game.launch();
        String apkPath = Utilities.getDownloadedApkPath(activity);
        assertEquals(Utilities.getExternalDirPath(activity) + "/bin/com.game.client.apk", apkPath);
        assertEquals(-1, Utilities.initBuildInfoFromZip(activity, apkPath).BUILD_NUMBER);

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apkPath))) {
            String[][] entries = {
                    {"AndroidManifest.xml", "manifest"},
                    {"res/drawable/close.png", "png"},
                    {"assets/GameBuildInfo.json", "{\"BUILD_INFO\": \"new\", \"BUILD_NUMBER\": 921, \"ANDROID_JAVA_CODE_VERSION\": 921}"},
                    {"assets/bin/config.ini", "[Settings]\nLanguage=de\n"},
                    {"assets/bin/key.pem", "new key"},
                    {"assets/resources/maps/level1.res", "level 1"},
            };
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(921, Utilities.initBuildInfoFromZip(activity, apkPath).BUILD_NUMBER);

        try (ZipFile apk = new ZipFile(apkPath)) {
            assertEquals(Arrays.asList("resources/maps/level1.res"), Utilities.getResListFromZip(apk));
            assertTrue(activity.initFiles(apk));
        }
        File dir = new File(Utilities.getExternalDirPath(activity));
        assertEquals("[Settings]\nLanguage=de\n", read(new File(dir, "bin/Settings.ini")));
        assertEquals("new key", read(new File(dir, "bin/ca.pem")));
        assertEquals("level 1", read(new File(dir, "resources/maps/level1.res")));
        assertEquals(921, activity.mInstalledBuildInfo.BUILD_NUMBER);
    }
}
