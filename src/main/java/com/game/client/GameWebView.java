/*
 * Shows a full-screen web overlay on top of the game activity and reports what happens in it to
 * native code. Public methods only post messages to m_handler, whose handleMessage builds the
 * views lazily through createWebView and then loads, hides or clears them, so the view work runs
 * on the thread that constructed this object. Finished pages, close-button taps, load errors and
 * renderer loss reach the native WebFormCallback as a URL or a "#ng-command:" string. Uploads take
 * two steps: onShowFileChooser keeps the page's callback and starts a chooser, and
 * processFileChooser must later receive that activity result.
 */
package com.game.client;

import PACKAGE_NAME.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GameWebView {
    private static final String TAG = "GameWebView";
    private final GameActivity m_activity;

    /**
     * m_handler is a field initializer, so it already exists when this body queues the view
     * creation.
     */
    public GameWebView(GameActivity activity) {
        Log.d(TAG, "GameWebView");
        m_activity = activity;
        initModalFormFieldJNI(this);
        m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
    }

    /**
     * Messages to m_handler run in the order sent, so the create queued by the constructor runs
     * before any later show, hide or clear.
     */
    private final int MSG_CREATE_WEBVIEW = 0;
    private final int MSG_SHOW_WEBVIEW_URL = 1;
    private final int MSG_SHOW_WEBVIEW_HTML = 2;
    private final int MSG_HIDE_WEBVIEW = 3;
    private final int MSG_CLEAR_CACHE = 4;

    private final String KEY_URL = "URL";
    private final String KEY_HTML = "HTML";

    /**
     * Sent to native code by the close button, on main-frame load errors and on renderer loss.
     */
    private final String CLOSE_CMD = "#ng-command:{\"close\":\"true\"}";

    private FrameLayout m_frame;
    private WebView m_web_view;
    private ProgressBar m_progress_bar;
    private Button m_close_button;

    /**
     * onPageFinished shows the close button only for URLs that do not contain this host. An empty
     * value is contained in every URL, so in that case the button stays hidden.
     */
    private String m_main_domain = "";

    /**
     * Without a Looper argument it runs on the Looper of the constructing thread. Each case first
     * rebuilds the views if m_web_view is null, including after onRenderProcessGone has cleared
     * it.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREATE_WEBVIEW:
                    if (m_web_view == null)
                        createWebView();
                    break;

                case MSG_SHOW_WEBVIEW_URL: {
                    if (m_web_view == null)
                        createWebView();
                    String url = msg.getData().getString(KEY_URL);
                    Map<String, String> headers = new HashMap<String, String>();
                    // Every URL load carries the hashed identifier from GameHelper.getUuid as an
                    // X-Client-ID header.
                    headers.put("X-Client-ID", GameHelper.getUuid(m_activity));
                    m_web_view.loadUrl(url, headers);

                    // Hiding loads about:blank, which must not reopen the overlay. Any other URL
                    // shows the spinner and keeps the page hidden until onPageFinished.
                    if(!url.contains("about:blank")) {
                        m_frame.setVisibility(View.VISIBLE);
                        m_progress_bar.setVisibility(View.VISIBLE);
                        m_web_view.setVisibility(View.GONE);

                        m_close_button.setVisibility(View.GONE);
                    }
                    break;
                }
                case MSG_SHOW_WEBVIEW_HTML: {
                    if (m_web_view == null)
                        createWebView();
                    String html = msg.getData().getString(KEY_HTML);
                    // Does not change visibility itself; that is left to onPageStarted and
                    // onPageFinished.
                    m_web_view.loadDataWithBaseURL("html:page", html, "text/html", "utf-8", null);
                    break;
                }
                case MSG_HIDE_WEBVIEW:
                    if (m_web_view == null)
                        createWebView();
                    // Both page callbacks ignore about:blank, so the frame hidden below stays
                    // hidden.
                    m_web_view.loadUrl("about:blank");
                    m_frame.setVisibility(View.GONE);
                    break;

                case MSG_CLEAR_CACHE:
                    Log.d(TAG, "Clearing cache");
                    if (m_web_view == null)
                        createWebView();
                    // true also deletes the on-disk cache files.
                    m_web_view.clearCache(true);
            }
        }
    };


    private ValueCallback<Uri[]> m_upload_callback;
    /**
     * Request code that must come back with the chooser result. m_upload_callback holds the page's
     * pending callback, and m_captured_image_uri holds the file the camera is asked to write.
     */
    public static final int FILECHOOSER_RESULTCODE = 101;
    private Uri m_captured_image_uri = null;

    /**
     * Adds the spinner, web view and close button to the frame in that order. Later children are
     * drawn over earlier ones, so the close button sits above the page.
     */
    private void createWebView() {
        Log.d(TAG, "createWebView");
        m_frame = new FrameLayout(m_activity);
        m_frame.setBackgroundColor(Color.parseColor("#303030"));
        m_frame.setVisibility(View.GONE);
        m_activity.addContentView(m_frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        m_progress_bar = new ProgressBar(m_activity);
        m_progress_bar.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        m_frame.addView(m_progress_bar, lp);

        m_web_view = new WebView(m_activity);
        m_web_view.setVisibility(View.GONE);
        m_web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Command URLs go to native code and are not loaded; false lets any other URL load
                // normally.
                if (url.contains("#ng-command")) {
                    WebFormCallback(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted: url=" + url);

                if (url.contains("about:blank"))
                    return;

                // The spinner shows and the page stays hidden until it finishes, so a
                // half-rendered page is not shown.
                m_frame.setVisibility(View.VISIBLE);
                m_progress_bar.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);

                m_close_button.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: url=" + url);

                if (url.contains("about:blank"))
                    return;

                m_progress_bar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                WebFormCallback(url);

                if (!url.contains(m_main_domain)){
                    Log.d(TAG, "onPageFinished: show close button");
                    m_close_button.setVisibility(View.VISIBLE);
                }
                else{
                    Log.d(TAG, "onPageFinished: hide close button");
                    m_close_button.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed sub-resource, such as an image, leaves the page open.
                if (!request.isForMainFrame())
                    return;
                // On API 23 and above, the error also goes to native code, and a negative code
                // (the range of the WebViewClient ERROR_ constants) opens an alert. The close
                // command is sent in every case.
                m_frame.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String error_message = "Error occured while opening url " + request.getUrl() + " " +
                            "code=" + error.getErrorCode() + " desc=" + error.getDescription().toString();
                    Log.d(TAG, error_message);

                    WebFormCallback("#ng-command:{\"error\":\"" + error_message + "\"}");

                    if (error.getErrorCode() < 0) {
                        AlertDialog alert_dialog = new AlertDialog.Builder(m_activity).create();
                        alert_dialog.setTitle("URL not found");
                        alert_dialog.setMessage("Could not open " + request.getUrl());
                        alert_dialog.show();
                    }
                }

                WebFormCallback(CLOSE_CMD);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                super.onRenderProcessGone(view, detail);

                String error_message = "Error occured while rendering url. ";
                // Only API 26 and above says whether the renderer crashed or was stopped by the
                // system.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (detail.didCrash())
                        error_message += "Application did crash.";
                    else
                        error_message += "Application was closed by OS.";
                }
                Log.d(TAG, error_message);
                WebFormCallback("#ng-command:{\"error\":\"" + error_message + "\"}");
                m_frame.setVisibility(View.GONE);
                WebFormCallback(CLOSE_CMD);
                // The renderer is gone and this WebView cannot be reused, so it is destroyed and
                // m_web_view is nulled so the next message builds a new one. Returning true marks
                // the loss as handled, so the process is not killed.
                if (view != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                }
                m_web_view = null;
                return true;
            }
        });

        m_web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Every web permission request, whatever it names, goes through the activity's
                // camera permission flow and is answered in this callback.
                m_activity.requestCameraPermission(new GameActivity.OnPermissionCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onPermissionRequest: Permission granted.");
                        // Only the camera was obtained, so only video capture is granted.
                        if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        else
                            request.deny();
                    }

                    @Override
                    public void onFailure() {
                        Log.e(TAG, "onPermissionRequest: Permission not granted.");
                        request.deny();
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept until processFileChooser answers it; returning true below promises that
                // answer.
                m_upload_callback = filePathCallback;
                // With capture enabled, the camera is offered next to the image picker and writes
                // to a new file named <external dir>/browser-photos/<current millis>.jpg.
                if (fileChooserParams.isCaptureEnabled()) {
                    try {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(Utilities.getExternalDirPath(m_activity));
                        file = new File(file.getAbsolutePath() + File.separator + "browser-photos");
                        file.mkdirs();
                        String image_path = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                        m_captured_image_uri = Uri.fromFile(new File(image_path));
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_captured_image_uri);
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        Intent chooserIntent = Intent.createChooser(intent, "Image Chooser");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
                        m_activity.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                    } catch (Exception e) {
                        Log.e(TAG, "onShowFileChooser. Camera Exception: " + e);
                        // A failure while preparing the camera answers the page at once with a
                        // cancelled result.
                        processFileChooser(Activity.RESULT_CANCELED, null);
                    }
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    Intent chooserIntent = Intent.createChooser(intent, "File Browser");
                    m_activity.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                }
                return true;
            }
        });

        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        m_frame.addView(m_web_view, lp);

        m_close_button = new Button(m_activity);
        m_close_button.setVisibility(View.GONE);
        m_close_button.setBackgroundResource(R.drawable.close);
        m_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebFormCallback(CLOSE_CMD);
            }
        });
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.TOP;
        m_frame.addView(m_close_button, lp);

        // Square side of 5% of display width, truncated; for example 1080 px gives 54 px.
        int close_button_width = (int) (m_activity.getWindowManager().getDefaultDisplay().getWidth() * 0.05);

        m_close_button.getLayoutParams().width = close_button_width;
        m_close_button.getLayoutParams().height = close_button_width;

        String default_ua = m_web_view.getSettings().getUserAgentString();
        m_web_view.getSettings().setUserAgentString("RiverModalMobile/1.0.0" + default_ua);

        m_web_view.getSettings().setJavaScriptEnabled(true);
        m_web_view.getSettings().setDomStorageEnabled(true);
        m_web_view.getSettings().setAppCacheEnabled(false);
        // File URLs may be opened, but pages loaded from them get no access to other files or
        // origins.
        m_web_view.getSettings().setAllowFileAccess(true);
        m_web_view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        m_web_view.getSettings().setAllowFileAccessFromFileURLs(false);

        m_web_view.getSettings().setLoadWithOverviewMode(true);
        m_web_view.getSettings().setUseWideViewPort(false);
        m_web_view.getSettings().setMinimumFontSize(5);

        m_web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        m_web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // This only posts a clear; it runs after the current message ends, when m_web_view is
        // already set.
        clearCache();
    }

    /**
     * Answers the pending upload once and then clears it, so a repeated result is ignored. A null
     * array, sent for any non-OK result, tells the page that the choice was cancelled.
     */
    public void processFileChooser(int resultCode, Intent data) {
        if (m_upload_callback == null)
            return;

        Uri[] files = null;
        if (resultCode == Activity.RESULT_OK) {
            // The camera returns no intent, or one with neither data nor clip data.
            if (data == null || (data.getDataString() == null && data.getClipData() == null))
                files = new Uri[]{m_captured_image_uri};
            else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Multi-select gives one URI per clip item; for example two picked images give an
                // array of two.
                if (clipData != null) {
                    files = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        files[i] = item.getUri();
                        String name = files[i].getPath();
                        Log.d(TAG, "processFileChooser: " + name);
                    }
                }
                // A data URI replaces any clip list, so when both are present only that URI is
                // delivered.
                if (dataString != null)
                    files = new Uri[]{Uri.parse(dataString)};
                Log.d(TAG, "processFileChooser: " + (files == null ? 0 : files.length));
            }
        } else {
            Log.w(TAG, "processFileChooser: resultCode == " + resultCode);
        }
        m_upload_callback.onReceiveValue(files);
        m_upload_callback = null;
    }

    public void clearCache() {
        Log.d(TAG, "GameWebView.clearCache");
        m_handler.sendEmptyMessage(MSG_CLEAR_CACHE);
    }

    public void showWebViewURL(String url) {
        Log.d(TAG, "showWebViewURL: url=" + url);

        if (m_web_view == null)
            m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);

        try {
            // An unparsable URL or one with no host, such as about:blank, resets the host to "".
            m_main_domain = Uri.parse(url).getHost();
            if (m_main_domain == null)
                throw new Exception("m_main_domain is null");
        } catch (Exception e) {
            m_main_domain = "";
            Log.d(TAG, "Incorrect main url domain, possibly problems with webview: " + url);
        }

        // The URL travels in the message Bundle and is read back in handleMessage.
        Message msg = m_handler.obtainMessage(MSG_SHOW_WEBVIEW_URL);
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        msg.setData(args);
        m_handler.sendMessage(msg);
    }

    public void showWebViewHTML(String html) {
        Log.d(TAG, "showWebViewHTML");

        if (m_web_view == null)
            m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);

        Message msg = m_handler.obtainMessage(MSG_SHOW_WEBVIEW_HTML);
        Bundle args = new Bundle();
        args.putString(KEY_HTML, html);
        msg.setData(args);
        m_handler.sendMessage(msg);
    }

    public void hideWebView() {
        Log.d(TAG, "hideWebView");
        if (m_web_view == null)
            m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);

        m_handler.sendEmptyMessage(MSG_HIDE_WEBVIEW);
    }

    /**
     * Returns true only when the press was used to go back in the page history; otherwise the
     * caller handles it.
     */
    public boolean processBackPress() {
        if (m_web_view != null && m_web_view.canGoBack()) {
            m_web_view.goBack();
            return true;
        }
        return false;
    }

    public void loadUrlExternalBrowser(String url) {
        Log.d(TAG, "Opening url: " + url);
        // Opens the URL in whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if no app does.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        m_activity.startActivity(intent);
    }

    /**
     * WebFormCallback receives either a finished page URL or a "#ng-command:" string holding JSON
     * such as {"close":"true"} or {"error":"..."}.
     */
    private static native void initModalFormFieldJNI(GameWebView web_view);
    private static native void WebFormCallback(String action);
}
