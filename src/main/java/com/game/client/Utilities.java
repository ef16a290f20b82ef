/*
 * Copies packaged files out of the app's assets or a zip archive onto disk, reads a build-info
 * JSON record from one of three places (assets, a storage directory, or a downloaded APK), and
 * lists resource files found in assets or a zip. The three build-info loaders each open a stream
 * and hand it to parseBuildInfo, which uses getJSONObject to read it and falls back to a default
 * BuildInfo when anything fails. The copy helpers share copy and closeSilently. getExternalDirPath
 * supplies the base directory that getDownloadedApkPath builds on.
 */
package com.game.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
    private static final String TAG = "GameUtilities";
    /**
     * The same name is looked up in three places: as a top-level asset, as a file directly under
     * the given storage path, and as the entry "assets/" plus this name inside an APK.
     */
    public static final String BUILD_INFO_JSON_FILE_NAME = "GameBuildInfo.json";

    private final static int COPY_BUFFER_SIZE = 4096;

    /**
     * Reads until the stream reports end of input and returns the total bytes written; for
     * example, a 10,000-byte input is read as 4096, 4096 and 1808 bytes, giving 10000. Neither
     * stream is closed, so the caller stays responsible for both.
     */
    public static long copy(InputStream from, OutputStream to) throws IOException {
        long count = 0;
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        while (true) {
            int bytesCount = from.read(buffer);
            if (bytesCount == -1) {
                break;
            }
            to.write(buffer, 0, bytesCount);
            count += bytesCount;
        }
        // Flushing here pushes any buffered bytes to the sink before the count is returned, so a
        // caller comparing the count with the file size sees everything written.
        to.flush();
        return count;
    }

    /**
     * Accepts null so finally blocks can close streams that were never opened, and swallows close
     * failures so closing the second stream still runs.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns true only when the bytes copied equal the resulting file's length; any IOException,
     * such as a missing asset, leaves the result false.
     */
    public static boolean copyFileFromAsset(Context context, String fromPath, String to) {
        boolean isCopyDone = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            AssetManager am = context.getAssets();
            in = am.open(fromPath);
            File outFile = new File(to);
            // The target path must have a parent directory component, and any missing directories
            // on that path are created here before the file is opened.
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
            // Opening with append set to false truncates an existing file, so a stale, longer copy
            // cannot survive.
            out = new FileOutputStream(outFile, false);
            long length = copy(in, out);
            // Syncing forces the data to the storage device before the length check, so
            // outFile.length() reflects what was actually persisted.
            out.getFD().sync();
            isCopyDone = (length == outFile.length());
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            closeSilently(in);
            closeSilently(out);
        }
        return isCopyDone;
    }

    /**
     * Same steps and success check as copyFileFromAsset, but the source is an entry of an already
     * open ZipFile, which the caller keeps open and must close.
     */
    public static boolean copyFileFromZip(ZipFile zipFile, String fromPath, String to) {
        boolean isCopyDone = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            ZipEntry entry = zipFile.getEntry(fromPath);
            // A missing entry fails the copy, as a missing asset does.
            if (entry == null)
                throw new FileNotFoundException(fromPath);
            in = zipFile.getInputStream(entry);
            File outFile = new File(to);
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
            out = new FileOutputStream(outFile, false);
            long length = copy(in, out);
            out.getFD().sync();
            isCopyDone = (length == outFile.length());
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            closeSilently(in);
            closeSilently(out);
        }
        return isCopyDone;
    }

    /**
     * Always returns the expected path, whether or not the file exists; existence only affects the
     * log message, so callers must check the file themselves.
     */
    public static String getDownloadedApkPath(Context context) {
        String newApkPath = "";

        final String packageName = context.getApplicationContext().getPackageName();

        // For a package named p, this yields the base directory plus "/bin/p.apk".
        newApkPath = getExternalDirPath(context) + "/bin/" + packageName + ".apk";

        File file = new File(newApkPath);
        if (!file.exists()) {
            Log.d(TAG, "detectNewApkPath: new apk is not available.");
        } else {
            Log.d(TAG, "detectNewApkPath: new apk is available = " + newApkPath);
        }

        return newApkPath;
    }

    public static String getExternalDirPath(Context context) {
        String path = null;
        // External files are used only when the storage state is exactly mounted; a read-only
        // mount also takes the fallback below.
        boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (externalStorageAvailable) {
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                path = file.getAbsolutePath();
            }
        }

        // Fall back to internal storage when external storage is unavailable
        if (path == null) {
            path = context.getFilesDir().getAbsolutePath();
        }

        Log.d(TAG, "external storage path = " + path);
        return path;
    }

    /**
     * Buffers the whole stream in memory, decodes it as UTF-8 and parses it, returning null on a
     * read or parse error. It does not close the stream.
     */
    private static JSONObject getJSONObject(InputStream jsonInputStream) {
        JSONObject jObject = null;
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = jsonInputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            String json = result.toString("UTF-8");
            Log.d(TAG, "Parse json\n" + json);
            jObject = new JSONObject(json);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * A null stream or unparsable JSON yields the defaults from a fresh BuildInfo, so callers
     * never receive null.
     */
    private static BuildInfo parseBuildInfo(InputStream jsonInputStream) {
        BuildInfo buildInfo = new BuildInfo();
        if (jsonInputStream != null) {
            JSONObject jObject = getJSONObject(jsonInputStream);
            if (jObject != null) {
                try {
                    // Keys are read in order and the first missing or mistyped one stops the rest;
                    // if BUILD_NUMBER is absent, BUILD_INFO keeps its parsed value while both
                    // numbers stay -1.
                    buildInfo.BUILD_INFO = jObject.getString("BUILD_INFO");
                    buildInfo.BUILD_NUMBER = jObject.getInt("BUILD_NUMBER");
                    buildInfo.ANDROID_JAVA_CODE_VERSION = jObject.getInt("ANDROID_JAVA_CODE_VERSION");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "getJSONObject() return null pointer to JSON!");
            }
        }
        return buildInfo;
    }

    public static BuildInfo initBuildInfoFromAssets(Context context) {
        Log.d(TAG, "init build info from assets");
        BuildInfo buildInfo = new BuildInfo();
        AssetManager am = context.getAssets();
        // The try-with-resources closes the asset stream; a missing asset is caught and the
        // defaults are returned.
        try (InputStream in = am.open(BUILD_INFO_JSON_FILE_NAME)) {
            buildInfo = parseBuildInfo(in);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        Log.d(TAG, "Assets build info = " + buildInfo.toString());
        return buildInfo;
    }

    public static BuildInfo initBuildInfoFromExternalStorage(Context context, String sdPath) {
        Log.d(TAG, "init build info from path " + sdPath);
        BuildInfo buildInfo = new BuildInfo();

        // The JSON is expected directly inside sdPath; when it is absent, the defaults are
        // returned without logging an error.
        File externalBuildInfoJSON = new File(sdPath + "/" + BUILD_INFO_JSON_FILE_NAME);
        if (externalBuildInfoJSON.exists()) {
            try (FileInputStream in = new FileInputStream(externalBuildInfoJSON)) {
                buildInfo = parseBuildInfo(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Installed build info = " + buildInfo.toString());
        return buildInfo;
    }

    public static BuildInfo initBuildInfoFromZip(Context context, String newApkPath) {
        Log.d(TAG, "init build info from apk");
        BuildInfo buildInfo = new BuildInfo();

        File zipFile = new File(newApkPath);
        if (zipFile.exists()) {
            // Closing the ZipFile here also ends any entry stream passed to parseBuildInfo, which
            // is why that stream needs no close of its own.
            try (ZipFile apkFile = new ZipFile(zipFile)) {
                // Inside an APK, app assets live under the assets/ prefix. A missing entry keeps the defaults.
                ZipEntry entry = apkFile.getEntry("assets/" + BUILD_INFO_JSON_FILE_NAME);
                buildInfo = parseBuildInfo(entry == null ? null : apkFile.getInputStream(entry));
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        Log.d(TAG, "Apk build info = " + buildInfo.toString());
        return buildInfo;
    }

    /**
     * The defaults "uninitialized" and -1 let callers tell whether a field was actually read from
     * JSON.
     */
    public static class BuildInfo {
        public String BUILD_INFO = "uninitialized";
        public int BUILD_NUMBER = -1;
        public int ANDROID_JAVA_CODE_VERSION = -1;

        @Override
        public String toString() {
            return "{ 'BUILD_INFO': " + BUILD_INFO + ", 'BUILD_NUMBER': " + BUILD_NUMBER + ", 'ANDROID_JAVA_CODE_VERSION': " + ANDROID_JAVA_CODE_VERSION + " }";
        }
    }

    /**
     * Collects every entry whose name contains ".res", in the zip's entry order.
     */
    public static ArrayList<String> getResListFromZip(ZipFile zipFile) {
        final ArrayList<String> resourcesList = new ArrayList<>();
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            final String entryName = entry.getName();
            // Each match must also contain "resources", since the kept path starts at its first
            // occurrence; for example, "assets/resources/ui/main.res" becomes
            // "resources/ui/main.res".
            if (entryName.contains(".res")) {
                Log.d(TAG, "getResListFromZip: " + entryName);
                // Keep the path starting from the "resources" folder
                resourcesList.add(entryName.substring(entryName.indexOf("resources")));
            }
        }
        return resourcesList;
    }

    /**
     * Walks the asset tree depth-first, returning paths joined with "/" from the given starting
     * path; a list failure logs and returns whatever was gathered at that level.
     */
    public static ArrayList<String> getResListFromAssets(Context context, String path) {
        final ArrayList<String> resourcesList = new ArrayList<>();
        AssetManager am = context.getAssets();
        try {
            String[] list = am.list(path);
            for (String entry : list) {
                final String fullEntryName = path + "/" + entry;
                // Any name containing ".res" is treated as a resource file and not descended into.
                if (entry.contains(".res")) {
                    Log.d(TAG, "getResListFromAssets: " + entry);
                    resourcesList.add(fullEntryName);
                } else {
                    // Other names are treated as directories; when list returns no children for
                    // one, the recursion adds nothing.
                    resourcesList.addAll(getResListFromAssets(context, fullEntryName));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resourcesList;
    }
}
