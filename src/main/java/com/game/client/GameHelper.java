/*
 * Static helpers that read display, memory, device, app and OS details through Android platform
 * APIs. The only ones that work together are getUuid and byteArray2Hex. getUuid also keeps a value
 * in the private "default.settings" preferences, so later calls return the identifier that was
 * stored first.
 */
package com.game.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.util.Formatter;
import java.util.UUID;

public class GameHelper {
    /**
     * getRealSize gives the full physical panel size in pixels, including areas such as system
     * bars.
     */
    public static Point getDisplayPixelSize(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Divides the real pixel size by the physical dpi of each axis; for example 1080 px across at
     * an xdpi of 432 gives 2.5 inches.
     */
    public static PointF getDisplayInchSize(Activity context) {
        PointF size = new PointF();
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        Point display_pixel_size = getDisplayPixelSize(context);
        size.x = display_pixel_size.x / displaymetrics.xdpi;
        size.y = display_pixel_size.y / displaymetrics.ydpi;
        return size;
    }

    /**
     * Returns total device RAM, not free RAM, in mebibytes; for example 4294967296 bytes divided
     * by 1048576 gives 4096.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return (mi.totalMem / 1048576L);
    }

    /**
     * Avoids doubling the maker's name: "Maker" with model "Maker X1" gives "Maker X1", and
     * "Maker" with "X1" gives the same.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * A cached value wins. Otherwise the Android ID, or a random UUID, is hashed with SHA-1 into
     * 40 hex characters and stored under "UUID". If hashing throws, the raw ID is returned and
     * nothing is cached, so the next call tries again.
     */
    public static String getUuid(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("default.settings", Context.MODE_PRIVATE);
        String cached_uuid = sharedPreferences.getString("UUID", null);
        if (cached_uuid != null)
            return cached_uuid;

        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing or constant android ID is replaced with a random one
        if (uuid == null || uuid.equals("9774d56d682e549c"))
            uuid = UUID.randomUUID().toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] uuid_bytes = digest.digest(uuid.getBytes());
            String hashed_uuid = byteArray2Hex(uuid_bytes);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("UUID", hashed_uuid);
            editor.commit();
            return hashed_uuid;
        } catch (Exception e) {
        }
        return uuid;
    }

    /**
     * %02x prints a byte in unsigned two-digit form, so -1 gives "ff" and 10 gives "0a".
     */
    private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    public static String getUserAgent(Context context) {
        return new WebView(context).getSettings().getUserAgentString();
    }

    public static String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has that name; mapping that to null
        // avoids getString throwing.
        int resId = context.getResources().getIdentifier(aString, "string", packageName);
        if (resId == 0)
            return null;
        return context.getResources().getString(resId);
    }

    public static String getAppShortName(Context context) {
        String app_short_name = "undefined";
        try {
            // A missing package, an absent meta-data bundle (NullPointerException) or a missing
            // key all leave "undefined".
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String str = ai.metaData.getString("app_short_name");
            if (str != null)
                app_short_name = str;
        } catch (Exception e) {
        }
        return app_short_name;
    }

    public static String getOsVersion() {
        // Each check is an upper bound, tested in ascending order; for example SDK_INT 28 is not
        // below P but is below Q, so it gives "9.0.0".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return "1.0.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return "4.4.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return "5.0.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return "5.1.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return "6.0.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return "7.0.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return "7.1.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
            return "8.0.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return "8.1.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return "9.0.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return "10.0.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return "11.0.0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return "12.0.0";
        return Build.VERSION.RELEASE;
    }
}
