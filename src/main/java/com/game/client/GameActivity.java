/*
 * Runs a native game library on top of SDLActivity and supplies the Android services it calls.
 * Before SDL's own creation runs, it compares the build number packed in the assets with the one
 * already copied to external storage. When the packed build is newer, it copies config files and
 * the listed resources out to the external data directory. After creation it passes device details
 * to native code, keeps the window in landscape immersive mode, and sets up the web view and the
 * Google sign-in client. Facebook and Google logins report back to native code through
 * onFacebookLogin and onGoogleLogin, with activity results routed in onActivityResult.
 */
package com.game.client;

import PACKAGE_NAME.R;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity
{
    private static final String TAG = "GameActivity";

    /**
     * Root directory of the copied game files, used as the prefix for every destination path; set
     * before super.onCreate and set again at the start of initFiles.
     */
    protected String mExternalDataDir = null;

    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed on to
     * SDLActivity.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Request code for the Google sign-in activity; onActivityResult tests the file chooser code
     * first, so the two codes must differ for Google results to arrive here.
     */
    private static final int GOOGLE_LOGIN_RESULTCODE = 1000;

    /* webview manager */
    private GameWebView m_web_view_manager;
    /* facebook callback manager */
    private static final CallbackManager mFbCallbackMgr = CallbackManager.Factory.create();
    /* google sign-in client manager */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Holds the callback for the single camera request in flight and is cleared once that request
     * is answered; calling requestCameraPermission again before the answer replaces the earlier
     * callback.
     */
    private OnPermissionCallback mOnRequestPermission = null;

    /**
     * Build info read from the packed assets and from external storage; comparing their
     * BUILD_NUMBER fields decides whether files are copied again, and initBuildInfo rereads both.
     */
    protected Utilities.BuildInfo mAssetsBuildInfo;
    protected Utilities.BuildInfo mInstalledBuildInfo;

    /**
     * Receives the outcome of requestCameraPermission, either at once when the permission is
     * already held or later, after the system permission dialog is answered.
     */
    public interface OnPermissionCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Prepares files before SDLActivity's setup runs. For example, an assets build of 12 against
     * an installed build of 11 triggers a copy from the assets, while 12 against 12 skips it.
     */
    protected void onBeforeCallCreate() {
        Log.d(TAG, "onBeforeCallCreate");
        mExternalDataDir = Utilities.getExternalDirPath(this);
        initBuildInfo();

        // Only a strictly newer packed build triggers a copy; an equal or older one leaves the
        // existing external files as they are. A null argument selects the assets as the source.
        if (mAssetsBuildInfo.BUILD_NUMBER > mInstalledBuildInfo.BUILD_NUMBER)
            initFiles(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate, so the external files and build info are ready before
        // SDL sets up the game.
        onBeforeCallCreate();

        super.onCreate(savedInstanceState);

        // Sensor landscape allows either landscape direction, but never portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Placed after super.onCreate, where the native library is loaded, because it ends in a
        // native call.
        setupDeviceConfiguration();

        // The web view manager is also the target of file chooser results in onActivityResult.
        m_web_view_manager = new GameWebView(this);
        setImmersiveModeWindowFlags();

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The client asks for the account email, which onActivityResult forwards together with the
        // account id.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On a configuration change this only logs a warning; the restart itself still goes ahead.
        if (this.isChangingConfigurations()) {
            Log.w(TAG, "Attention! The Activity is restarted through a configuration change. " +
                    "This can lead to a crash in the dynamic library.");
        }
    }

    /**
     * Names the native libraries that SDLActivity loads; here there is only the one called game.
     */
    @Override
    protected String[] getLibraries() {
        return new String[] {
                "game"
        };
    }

    @Override
    public void onLowMemory(){
        // Shows a short notice before the default low-memory handling; no memory is freed here.
        Toast.makeText(this, R.string.no_memory_message, Toast.LENGTH_SHORT).show();
        super.onLowMemory();
    }

    /**
     * Gathers the OS version, device name, id, user agent, available memory and display size in
     * inches and pixels, logs each value, and hands them all to native code in one call. Widths
     * come from the x fields and heights from the y fields.
     */
    private void setupDeviceConfiguration() {
        String platform = GameHelper.getOsVersion();
        String device = GameHelper.getDeviceName();
        String uuid = GameHelper.getUuid(this);
        String useragent = GameHelper.getUserAgent(this);
        long ram = GameHelper.getAvailableMemory(this);
        PointF devSize = GameHelper.getDisplayInchSize(this);
        Point devRes = GameHelper.getDisplayPixelSize(this);

        Log.d(TAG, "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
        Log.d(TAG, "OS: " + platform);
        Log.d(TAG, "Device name: " + device);
        Log.d(TAG, "UUID: " + uuid);
        Log.d(TAG, "User agent: " + useragent);
        Log.d(TAG, "RAM: " + Long.toString(ram));
        Log.d(TAG, "Screen size: " + Float.toString(devSize.x) + "x" + Float.toString(devSize.y));
        Log.d(TAG, "Screen resolution: " + Integer.toString(devRes.x) + "x" + Integer.toString(devRes.y));

        setDeviceConfiguration(platform, device, uuid,
                devRes.x, devRes.y, devSize.x, devSize.y, useragent, ram);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Flags are applied again each time focus returns, because the system can reset them while
        // focus is away.
        if(hasFocus) setImmersiveModeWindowFlags();
    }

    /**
     * Results are routed by request code: FILECHOOSER_RESULTCODE is the web view file chooser and
     * GOOGLE_LOGIN_RESULTCODE is Google sign-in. Every other code goes to the Facebook callback
     * manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GameWebView.FILECHOOSER_RESULTCODE)
        {
            m_web_view_manager.processFileChooser(resultCode, data);
        }
        else if (requestCode == GOOGLE_LOGIN_RESULTCODE) {
            // For a sign-in result intent the returned task is already complete, so getResult
            // reads it at once and throws ApiException when sign-in failed.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GameActivity.onGoogleLogin(true,
                        task.getResult(ApiException.class).getId(),
                        task.getResult(ApiException.class).getEmail());
                } catch (ApiException e) {
                    // A failure sends a fixed code in the id slot and an empty email.
                    GameActivity.onGoogleLogin(false, "GOOGLE_LOGIN_FAILURE", "");
                    // The ApiException status code indicates the detailed failure reason.
                    // Please refer to the GoogleSignInStatusCodes class reference for more information.
                    Log.e(TAG, "googleLogin ApiException=" + e.getMessage());
                    e.printStackTrace();
                }
        }
        else
        {
            mFbCallbackMgr.onActivityResult(
                    requestCode,
                    resultCode,
                    data
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == REQUEST_CAMERA_PERMISSION) {
            // Success needs exactly one permission with one granted result; a dismissed request
            // arrives with empty arrays and counts as a failure.
            if (permissions.length == 1 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mOnRequestPermission != null) mOnRequestPermission.onSuccess();
            } else {
                Log.e(TAG, "Camera permission not granted.");
                if(mOnRequestPermission != null) mOnRequestPermission.onFailure();
            }
            // Cleared in both branches, so a later answer cannot reach a stale callback.
            mOnRequestPermission = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reports success at once when the camera permission is already held or the OS is older than
     * API 23, which has no runtime permissions. Otherwise it asks the system and waits for
     * onRequestPermissionsResult. The callback must not be null, because the immediate branch
     * calls it without a check.
     */
    public void requestCameraPermission(OnPermissionCallback callback) {
        mOnRequestPermission = callback;
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==PackageManager.PERMISSION_GRANTED
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            mOnRequestPermission.onSuccess();
            mOnRequestPermission = null;
        }
        else {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Brings up the launcher home screen; this activity is not finished and stays in the
     * background.
     */
    public void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void installNewVersion() {
        Log.d(TAG, "installNewVersion");
    }

    public boolean checkNewVersion() {
        Log.d(TAG, "checkNewVersion");
        return false;
    }

    public void loadUrlExternalBrowser(String url)
    {
        Log.d(TAG, "Opening url: " + url);
        // Hands the URL to any app that handles ACTION_VIEW; if no app can, startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void shareText(String str) {
        Log.d(TAG, "Sharing text: " + str);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, str);
        sendIntent.setType("text/plain");
        // Shows the system chooser every time, even when a default share target exists; null means
        // the chooser has no title.
        startActivity(Intent.createChooser(sendIntent, null));
    }

    public String getAndroidPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * Reads the token that GameClientFirebaseMessagingService stores under the same preferences
     * file name and key. Returns an empty string until a token has been written.
     */
    public String getFirebaseToken()
    {
        String spFileName = getAndroidPackageName() + ".firebaseToken";
        String parName = ".firebaseToken";
        SharedPreferences pref = getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        String token = pref.getString(parName, "");
        return token;
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so a swipe shows them only
     * briefly. Below KitKat nothing is set.
     */
    private void setImmersiveModeWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int newUiOptions = 0;
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    /**
     * The empty body ignores the back button instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Copies three fixed config files and every listed resource into the external data directory,
     * taking them either from the assets or from an APK zip. A failed copy does not stop the
     * others, but the method then returns false. Build info is reread at the end only when every
     * copy succeeded.
     */
    protected boolean initFiles(ZipFile apkFile)
    {
        Log.d(TAG, "initFiles");
        mExternalDataDir = Utilities.getExternalDirPath(this);
        initBuildInfo();
        boolean result = true;

        if (apkFile != null)
            Log.d(TAG, "init files from zip");
        else
            Log.d(TAG, "init files from assets");

        // Keys are source paths relative to the asset root and values are destinations; two of the
        // config files are stored under new names.
        Map<String, String> config_files = new HashMap<String, String>();
        config_files.put("bin/config.ini", mExternalDataDir + "/" + "bin/Settings.ini");
        config_files.put("bin/key.pem", mExternalDataDir + "/" + "bin/ca.pem");
        config_files.put("GameBuildInfo.json", mExternalDataDir + "/" + "GameBuildInfo.json");

        List<String> resources = (apkFile != null) ?
                Utilities.getResListFromZip(apkFile) :
                Utilities.getResListFromAssets(this, "resources");

        // A resource whose path equals a config key overwrites that entry, so it is copied to the
        // same relative path instead of the renamed one.
        for (String s : resources) {
            config_files.put(s, mExternalDataDir + "/" + s);
        }

        for (Map.Entry<String, String> entry : config_files.entrySet()) {
            boolean fileInit;
            String assetFilePath = entry.getKey();
            String destFilePath = entry.getValue();

            // Zip entries are looked up under assets/ because the map keys are relative to the
            // asset root.
            if (apkFile == null)
                fileInit = Utilities.copyFileFromAsset(this, assetFilePath, destFilePath);
            else
                fileInit = Utilities.copyFileFromZip(apkFile, "assets/" + assetFilePath, destFilePath);

            if (!fileInit)
                Log.d(TAG, "Cannot copy file " + assetFilePath + " to " + destFilePath);

            if (!fileInit)
                result = false;
        }

        // One notice covers all failed copies; the individual file names appear only in the log.
        if (!result) {
            Toast.makeText(this, "Cannot copy internal files.\nPlease try again or reinstall app", Toast.LENGTH_SHORT).show();
        } else
            initBuildInfo();
        return result;
    }

    /**
     * The installed info is read from the external directory, which is computed again here rather
     * than taken from mExternalDataDir.
     */
    protected void initBuildInfo()
    {
        Log.d(TAG, "init build info");
        mAssetsBuildInfo = Utilities.initBuildInfoFromAssets(this);
        mInstalledBuildInfo = Utilities.initBuildInfoFromExternalStorage(this, Utilities.getExternalDirPath(this));
    }

    /**
     * Finishes the activity, starts a fresh launch intent that clears the task, then ends the
     * process with exit code 0, so the next start loads everything anew.
     */
    public void restartApplication()
    {
        Log.d(TAG, "restartApplication");
        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(this.getAndroidPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(mStartActivity);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Creates a facebookLogin Intent and starts the Activity via startActivityForResult.
     * We will get the result in onActivityResult and pass it to the facebookLogin manager.
     */
    public void facebookLogin () {
        // Login starts before the callback is registered; the result comes back later through
        // onActivityResult, by which time the callback is in place. Every call registers a new
        // callback on the same static manager.
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("public_profile", "email"));

        LoginManager.getInstance().registerCallback(mFbCallbackMgr,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // After login, a Graph "me" request asks only for the email field using
                        // the new access token; the user id is read from the token itself.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        try {
                                            // If the response has no email field, getString throws
                                            // JSONException, and that is reported as a failure
                                            // even though login succeeded.
                                            GameActivity.onFacebookLogin(true,
                                                    loginResult.getAccessToken().getUserId(),
                                                    object.getString("email"));
                                        } catch (JSONException e) {
                                            GameActivity.onFacebookLogin(false, "FACEBOOK_LOGIN_EMAIL_FAILURE", "");
                                            Log.e(TAG, "facebookLogin. Json exception catched :" + e.getMessage());
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        GameActivity.onFacebookLogin(false, "FACEBOOK_LOGIN_CANCELED", "");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // The error text follows a # separator in the id slot.
                        GameActivity.onFacebookLogin(false, "FACEBOOK_LOGIN_ERROR#" + exception.toString(), "");
                    }
                });
    }

    /**
     * Creates a googleLogin Intent and starts the Activity via startActivityForResult.
     */
    public void googleLogin () {
        // The result comes back in onActivityResult under GOOGLE_LOGIN_RESULTCODE.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_LOGIN_RESULTCODE);
    }

    /**
     * Implemented in the native game library, so it can only be called once that library is
     * loaded.
     */
    private static native void setDeviceConfiguration(String platform, String device, String uuid,
                                                      int w, int h, float wInch, float hInch, String ua, long ram);

    /**
     * With status true these carry the account id and email; with false they carry a failure code
     * as the id and an empty email.
     */
    private static native void onFacebookLogin(boolean status, String id, String email);
    private static native void onGoogleLogin(boolean status, String id, String email);
}
