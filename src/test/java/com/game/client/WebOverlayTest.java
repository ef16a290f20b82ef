/*
 * Checks GameWebView, the web overlay that GameActivity hands to the game library. It covers
 * loading URLs and HTML, showing and hiding the overlay's frame, progress bar and close button,
 * and passing page commands and errors to the game as WebFormCallback calls. It also covers file
 * upload through a chooser or the camera, and camera permission prompts. Tests drive the overlay's
 * public methods and the WebViewClient and WebChromeClient installed on its WebView. They then
 * read its private views by reflection and the game library's logged calls. Every read through
 * field first runs the main looper idle, so posted work has finished.
 */
package com.game.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The web overlay, file upload and camera permission. */
@RunWith(RobolectricTestRunner.class)
public class WebOverlayTest {
    /**
     * The call the overlay makes to tell the game that the overlay closes.
     */
    private static final String CLOSE = "WebFormCallback action=#ng-command:{\"close\":\"true\"}";

    /**
     * Each test instance launches its own activity, so every test gets a fresh overlay.
     */
    private final GameActivity activity = Game.launch();
    /** What the game library holds, as initModalFormFieldJNI handed it over. */
    private final GameWebView overlay = ReflectionHelpers.getField(activity, "m_web_view_manager");

    /**
     * Runs the main looper idle first, so views and fields changed by posted work are current,
     * then reads the private field by name.
     */
    private <T> T field(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(overlay, name);
    }

    private WebView web() {
        return field("m_web_view");
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    /**
     * Returns a logged call counted from the end, where 1 is the newest.
     */
    private static String last(int fromEnd) {
        List<String> calls = Game.calls();
        return calls.get(calls.size() - fromEnd);
    }

    @Test
    public void showUrlShowsProgressThenThePageWithCloseButtonOffTheMainDomain() {
        overlay.showWebViewURL("https://games.example.com/lobby");
        WebView web = web();
        assertEquals("https://games.example.com/lobby", shadowOf(web).getLastLoadedUrl());
        // Every URL load sends the device UUID as the X-Client-ID header.
        assertEquals(Collections.singletonMap("X-Client-ID", GameHelper.getUuid(activity)),
                shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals(View.VISIBLE, this.<View>field("m_frame").getVisibility());
        assertEquals(View.VISIBLE, this.<View>field("m_progress_bar").getVisibility());
        // The WebView stays hidden behind the progress bar until the page finishes loading.
        assertEquals(View.GONE, web.getVisibility());

        client().onPageFinished(web, "https://games.example.com/lobby");
        assertEquals(View.GONE, this.<View>field("m_progress_bar").getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // On the main domain the page shows without the close button, and the game learns the
        // loaded URL.
        assertEquals(View.GONE, this.<View>field("m_close_button").getVisibility());
        assertEquals("WebFormCallback action=https://games.example.com/lobby", last(1));

        String command = "https://games.example.com/#ng-command:{\"buy\":\"1\"}";
        // A URL carrying an ng-command is consumed and forwarded to the game instead of being
        // loaded.
        assertTrue(client().shouldOverrideUrlLoading(web, command));
        assertEquals("WebFormCallback action=" + command, last(1));
        // A URL on another domain is left for the WebView to load.
        assertFalse(client().shouldOverrideUrlLoading(web, "https://pay.example.org/checkout"));

        client().onPageStarted(web, "https://pay.example.org/checkout", null);
        assertEquals(View.VISIBLE, this.<View>field("m_progress_bar").getVisibility());
        client().onPageFinished(web, "https://pay.example.org/checkout");
        View close = field("m_close_button");
        // A page finished off the main domain shows the close button, and clicking it sends the
        // close command.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(CLOSE, last(1));
    }

    @Test
    public void htmlHideClearCacheBackAndExternalBrowser() {
        overlay.showWebViewHTML("<p>Hi</p>");
        WebView web = web();
        // HTML is loaded with the base URL html:page.
        assertEquals("html:page", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>Hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        overlay.showWebViewURL("https://games.example.com/");
        overlay.hideWebView();
        // Hiding loads about:blank and hides the frame.
        assertEquals("about:blank", shadowOf(web()).getLastLoadedUrl());
        assertEquals(View.GONE, this.<View>field("m_frame").getVisibility());

        overlay.clearCache();
        assertTrue(shadowOf(web()).wasClearCacheCalled());

        // Back is consumed only when the WebView can go back, and then it goes back one page.
        assertFalse(overlay.processBackPress());
        shadowOf(web).setCanGoBack(true);
        assertTrue(overlay.processBackPress());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        overlay.loadUrlExternalBrowser("https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLoadErrorSendsErrorAndCloseAndShowsADialog() {
        overlay.showWebViewURL("https://games.example.com/");
        boolean[] mainFrame = {false};
        // A proxy request whose isForMainFrame follows mainFrame[0]; every other method returns
        // the page's Uri.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? mainFrame[0] : Uri.parse("https://games.example.com/"));
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client().onReceivedError(web(), request, error);
        // An error in a sub-frame leaves the overlay open.
        assertEquals(View.VISIBLE, this.<View>field("m_frame").getVisibility());
        mainFrame[0] = true;
        client().onReceivedError(web(), request, error);

        assertEquals(View.GONE, this.<View>field("m_frame").getVisibility());
        // The error reaches the game before the close command; code -2 is
        // WebViewClient.ERROR_HOST_LOOKUP.
        assertEquals("WebFormCallback action=#ng-command:{\"error\":\"Error occured while opening url "
                + "https://games.example.com/ code=-2 desc=net::ERR_NAME_NOT_RESOLVED\"}", last(2));
        assertEquals(CLOSE, last(1));
        // The user also sees an error dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aGoneRendererSendsErrorAndCloseAndTheNextCallMakesANewWebView() {
        WebView web = web();
        client().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertEquals("WebFormCallback action=#ng-command:{\"error\":\"Error occured while rendering url. "
                + "Application did crash.\"}", last(2));
        assertEquals(CLOSE, last(1));
        // After the renderer is gone, the old WebView is detached and the field is cleared.
        assertNull(web.getParent());
        assertNull(field("m_web_view"));

        overlay.showWebViewURL("https://games.example.com/again");
        // The next show builds a new WebView and loads the URL in it.
        assertNotSame(web, web());
        assertEquals("https://games.example.com/again", shadowOf(web()).getLastLoadedUrl());
    }

    /**
     * File chooser parameters for a single image, with capture on or off.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** The page asks for a file; returns the chooser that was started and collects what the page receives. */
    private Intent choose(boolean capture, List<Uri[]> received) {
        // The overlay accepts the request and starts a chooser for a result with request code 101;
        // peeking checks the code without taking the intent off the queue.
        assertTrue(chrome().onShowFileChooser(web(), received::add, params(capture)));
        assertEquals(101, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Uri[] upload(boolean capture, int resultCode, Intent data) {
        List<Uri[]> received = new ArrayList<>();
        shadowOf(activity).receiveResult(choose(capture, received), resultCode, data);
        // The page's callback fires exactly once per chooser result.
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void captureOffersTheCameraAndGetsThePhotoWhenNoDataComesBack() {
        List<Uri[]> received = new ArrayList<>();
        Intent chooser = choose(true, received);
        // With capture on, the chooser offers a camera intent first, and its output file lies
        // under browser-photos in the external directory.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getPath().startsWith(Utilities.getExternalDirPath(activity) + "/browser-photos/"));
        // An OK result without data means the camera wrote the photo, so the page receives the
        // prepared file Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[] {photo}, received.get(0));

        // a chooser that cannot start cancels the page's request
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting the chooser fails because no activity resolves it. The
        // overlay still returns true and the page receives null, so its request does not stay
        // open.
        assertTrue(chrome().onShowFileChooser(web(), received::add, params(true)));
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    @Test
    public void aPickedFileClipDataOrCancelReachThePage() {
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");
        // A single picked file arrives as the result's data Uri.
        assertArrayEquals(new Uri[] {a}, upload(false, Activity.RESULT_OK, new Intent().setData(a)));
        Intent clip = new Intent();
        clip.setClipData(ClipData.newRawUri("", a));
        clip.getClipData().addItem(new ClipData.Item(b));
        // Several picked files arrive from the ClipData, in order.
        assertArrayEquals(new Uri[] {a, b}, upload(false, Activity.RESULT_OK, clip));
        // A cancelled chooser gives the page null.
        assertNull(upload(false, Activity.RESULT_CANCELED, null));
    }

    /**
     * The page asks for video and audio, but only video capture is ever granted.
     */
    private static final String[] CAMERA_ONLY = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};

    /**
     * Records what the overlay grants or denies, so a test can check which answer reached the
     * page.
     */
    private static class Request extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.parse("https://games.example.com"); }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** A permission prompt answers, as Android hands its result to the activity. */
    private void prompt(int requestCode, int result) {
        // Fills the extras from which Activity.dispatchRequestPermissionsResult reads the
        // permission names and results.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // Calls the non-public dispatch method by reflection, so the result reaches the activity
        // the way the system delivers it.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, answer));
    }

    @Test
    public void aHeldCameraPermissionIsGrantedAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request request = new Request();
        chrome().onPermissionRequest(request);
        assertArrayEquals(CAMERA_ONLY, request.granted);
        // A permission the app already holds is granted without a prompt.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void thePromptDecidesAndTheCallbackFiresOnce() {
        Request denied = new Request();
        chrome().onPermissionRequest(denied);
        // Without the permission, the overlay prompts with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        prompt(1, PackageManager.PERMISSION_DENIED);
        assertNull(denied.granted);
        // A denied prompt denies the page's request and grants nothing.
        assertTrue(denied.denied);

        Request allowed = new Request();
        chrome().onPermissionRequest(allowed);
        // another request code goes on to SDL and leaves the camera request waiting
        prompt(7, PackageManager.PERMISSION_GRANTED);
        assertNull(allowed.granted);
        prompt(1, PackageManager.PERMISSION_GRANTED);
        // The matching answer grants camera capture only.
        assertArrayEquals(CAMERA_ONLY, allowed.granted);
        allowed.granted = null;
        // A repeated answer grants nothing again, because the pending request was already settled.
        prompt(1, PackageManager.PERMISSION_GRANTED);
        assertNull(allowed.granted);
    }
}
