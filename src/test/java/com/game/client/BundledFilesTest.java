/*
 * Checks how GameActivity.initFiles installs the bundled files into the external directory, either
 * from the app's assets when given null or from the assets/ entries of a ZipFile, and when a
 * launch skips that copy. Each test first launches the app through Game, which installs the files
 * once, then changes files on disk and either calls initFiles again or relaunches. The installed
 * GameBuildInfo.json decides whether a launch copies anything, and mInstalledBuildInfo holds its
 * parsed build number afterwards.
 */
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BundledFilesTest {
    /**
     * Reads a whole file as UTF-8 so it can be compared with the text of an asset.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads an asset of the app as UTF-8; it is the reference for what each installed file must
     * contain.
     */
    private static String asset(String path) throws IOException {
        return new String(RuntimeEnvironment.getApplication().getAssets().open(path).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders such as bin or resources/audio, so the write does not
        // fail on a fresh directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void initFilesFromAssetsOverwritesRenamedConfigAndEveryResource() throws IOException {
        GameActivity activity = Game.launch();
        File dir = new File(Utilities.getExternalDirPath(activity));
        // Each pair is the asset path and the path the file gets under the external directory;
        // config.ini and key.pem are installed under other names.
        String[][] installed = {{"bin/config.ini", "bin/Settings.ini"}, {"bin/key.pem", "bin/ca.pem"},
                {"GameBuildInfo.json", "GameBuildInfo.json"}, {"resources/ui.res", "resources/ui.res"},
                {"resources/audio/sfx.res", "resources/audio/sfx.res"}};
        // Marks every installed file as stale first, so equality afterwards proves that initFiles
        // overwrote it rather than leaving the launch's copy in place.
        for (String[] file : installed)
            write(new File(dir, file[1]), "stale");

        assertTrue(activity.initFiles(null));
        for (String[] file : installed)
            assertEquals(asset(file[0]), read(new File(dir, file[1])));
        // 920 is the build number in the bundled GameBuildInfo.json asset, read back after the
        // copy.
        assertEquals(920, activity.mInstalledBuildInfo.BUILD_NUMBER);
    }

    @Test
    public void anEqualInstalledBuildNumberCopiesNothing() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Utilities.getExternalDirPath(app));
        // Written before the launch, an installed build info with the same number 920 makes the
        // launch skip the whole copy.
        write(new File(dir, "GameBuildInfo.json"), "{\"BUILD_INFO\": \"old\", \"BUILD_NUMBER\": 920, \"ANDROID_JAVA_CODE_VERSION\": 1}");

        Game.launch();

        // Neither a renamed config nor a resource exists, and the build info still holds the old
        // text, so nothing was written.
        assertFalse(new File(dir, "bin/Settings.ini").exists());
        assertFalse(new File(dir, "resources/ui.res").exists());
        assertTrue(read(new File(dir, "GameBuildInfo.json")).contains("old"));
    }

    @Test
    public void aFailedCopyShowsTheToastAndStillCopiesTheRest() {
        GameActivity activity = Game.launch();
        File dir = new File(Utilities.getExternalDirPath(activity));
        File settings = new File(dir, "bin/Settings.ini");
        // A directory in place of Settings.ini makes that one copy fail, and ca.pem is removed to
        // see whether later copies still run.
        settings.delete();
        settings.mkdirs();
        new File(dir, "bin/ca.pem").delete();

        assertFalse(activity.initFiles(null));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot copy internal files"));
        // ca.pem exists again, so initFiles went on after the failed copy and only reported false
        // at the end.
        assertTrue(new File(dir, "bin/ca.pem").isFile());
    }

    @Test
    public void initFilesFromADownloadedApkTakesItsAssetsEntries() throws IOException {
        GameActivity activity = Game.launch();
        String apkPath = Utilities.getDownloadedApkPath(activity);
        assertEquals(Utilities.getExternalDirPath(activity) + "/bin/com.game.client.apk", apkPath);
        // The APK file does not exist yet, and the build info falls back to the default number -1.
        assertEquals(-1, Utilities.initBuildInfoFromZip(activity, apkPath).BUILD_NUMBER);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apkPath))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        // an APK without the build info keeps the defaults, and its missing files fail to copy
        assertEquals(-1, Utilities.initBuildInfoFromZip(activity, apkPath).BUILD_NUMBER);
        try (ZipFile apk = new ZipFile(apkPath)) {
            assertFalse(activity.initFiles(apk));
        }

        // Only entries under assets/ are installed; the AndroidManifest.xml and res/ entries are
        // there to show that they are ignored.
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
            // The resource list holds only entries under assets/resources/, with the assets/
            // prefix dropped, so ui.res and sfx.res are not required and the copy succeeds.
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
