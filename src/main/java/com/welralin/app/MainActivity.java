/*
 * Runs a school portal that ships inside the app's assets in a single WebView, and supplies the
 * native features the page cannot provide itself. startWebView builds the view. Pages serves
 * requests to the asset host from assets/www and sends other links to the system. Chrome handles
 * full-screen video and file choosers. The page calls Bridge for sharing, downloads, speech,
 * copying and saving images. Results from other activities come back in onActivityResult and are
 * passed to the page through evaluateJavascript. Bridge methods that touch shared state (the
 * chooser callback, camera captures, the current view) post that work to the ui handler.
 */
package com.welralin.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * New Era School shell. The school portal is bundled inside the app (assets/www) and served to the
 * WebView under https://appassets.androidplatform.net/.
 *
 * - Downloads, image saving and file uploads go through native code. Uploads come with a
 *   photo / video / file chooser and the camera writes straight into the media store.
 * - The WebView version is checked at startup and, when it is too old or the portal does not
 *   boot, the user is asked to update it on Google Play.
 * - The portal can start the system speech sheet in Hindi or English.
 * - Any link that leaves the portal (phone, mail, another site, a payment app) is handed to the
 *   system instead of being opened in the WebView.
 */
public class MainActivity extends Activity {

    /**
     * Only https requests to this host are answered from assets in shouldInterceptRequest. A saved
     * URL is restored only when it lies under this host.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String HOME = "https://appassets.androidplatform.net/index.html";

    // Oldest Chrome major version of the WebView accepted without asking for an update.
    private static final int MIN_CHROME = 87;

    /**
     * Request codes that onActivityResult uses to tell a speech result (VOICE) from a file chooser
     * result (PICK_FILES).
     */
    private static final int VOICE = 8;
    private static final int PICK_FILES = 7;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate and startWebView.
     */
    private static final String KEY_PHOTO = "newera.cameraPhoto";
    private static final String KEY_VIDEO = "newera.cameraVideo";
    private static final String KEY_URL = "newera.url";
    // Not in the SDK's RecognizerIntent; recognisers read the extra under this key.
    private static final String EXTRA_ADDITIONAL_LANGUAGES =
            "android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES";

    /**
     * Handler on the main looper. Bridge methods are called on a background thread and post UI
     * work here. The delayed update and back-press checks also run here, and onDestroy removes
     * everything queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The current WebView, or null while none could be built. Callbacks compare their own view
     * with this field to detect that the view has since been replaced or destroyed.
     */
    private WebView web;

    // The pending file chooser callback and the camera outputs created for it.
    private ValueCallback<Uri[]> pendingFiles;
    /**
     * Media store rows created before a chooser opens, so the camera has a target to write into.
     * onActivityResult keeps the one that received bytes, and dropCameraFiles deletes the rest.
     */
    private Uri cameraPhoto;
    private Uri cameraVideo;

    // Camera captures handed to the page, deleted again when the page asks to forget them.
    private final ArrayList<Uri> captures = new ArrayList<>();

    // Full screen playback inside the page, so an embedded video can cover the whole screen.
    private View fullView;
    private WebChromeClient.CustomViewCallback fullDone;

    // True while a back press waits for the page's answer. If none comes within a few seconds,
    // the app is moved to the background, so the app never traps a person inside.
    private boolean backPending;
    /**
     * Incremented on every back press and on every restart of the WebView. The delayed timeout and
     * the page's answer act only while their captured ticket still equals this value, so answers
     * from an older press or an older view are ignored.
     */
    private int backTicket;

    /**
     * Set once an update dialog has been shown. The optional prompt therefore appears at most once
     * per activity instance, while the required prompt ignores this flag.
     */
    private boolean updateAsked;
    /**
     * True after building the WebView failed. onResume then retries, and showMessage will not
     * replace the dialog that is open.
     */
    private boolean webViewMissing;
    /**
     * The single dialog currently in use. askToUpdateWebView and showMessage check it so dialogs
     * are not stacked.
     */
    private AlertDialog dialog;

    // --- Start ---------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // A second launch icon must not open a second copy of the app above this one.
        Intent launch = getIntent();
        // When this activity is not the task root and was started from the launcher, an existing
        // task already holds the app. Finishing here returns to that task before any WebView is
        // built.
        if (!isTaskRoot() && launch != null && Intent.ACTION_MAIN.equals(launch.getAction())
                && launch.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }

        // Restores the camera targets so a result that arrives after recreation can still be
        // matched to the capture. The chooser callback is not restored, so onActivityResult then
        // finds no callback.
        if (saved != null) {
            cameraPhoto = saved.getParcelable(KEY_PHOTO);
            cameraVideo = saved.getParcelable(KEY_VIDEO);
        }
        tryStart(saved);
    }

    private void tryStart(Bundle saved) {
        // Clears any back press still waiting. Bumping the ticket makes a pending timeout or
        // answer from a previous view do nothing.
        backPending = false;
        backTicket++;
        // Constructing a WebView throws when no WebView provider is installed or enabled.
        // Depending on the failure this can be a runtime exception or a linkage error, so both are
        // caught.
        try {
            startWebView(saved);
            webViewMissing = false;
        } catch (RuntimeException | LinkageError missing) {
            // No usable WebView: ask to install or update it, and try again on resume.
            web = null;
            // With web null, onBackPressed moves the task to the background and onResume retries
            // tryStart once the required dialog is gone.
            webViewMissing = true;
            askToUpdateWebView(true);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWebView(Bundle saved) {
        // The view's background follows the system night mode, so the area behind the page matches
        // the theme until the page paints.
        boolean dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        WebView view = new WebView(this);
        view.setBackgroundColor(getColor(dark ? R.color.black : R.color.white));

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        // Popups and new windows are refused. A mixed-content mode of never allow blocks http
        // subresources inside https pages.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Lets the portal recognize that it runs inside the app.
        String agent = settings.getUserAgentString();
        // The suffix is appended to the provider's own agent string. The unmodified string stays
        // in agent and is parsed later for the Chrome version.
        settings.setUserAgentString(agent + " NewEraAndroid/1");

        // Bridge becomes window.NewEraAndroid for the pages loaded in this view.
        view.addJavascriptInterface(new Bridge(), "NewEraAndroid");

        // Accepts cookies set by other hosts, for example embedded https frames inside the portal.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);

        view.setWebViewClient(new Pages());
        view.setWebChromeClient(new Chrome());
        // web is assigned before loadUrl, so checkStarted and other callbacks can compare against
        // it.
        web = view;
        setContentView(view);

        // Come back to the page that was open, not the start page. Only our own pages are trusted
        // from saved state.
        String resume = saved == null ? null : saved.getString(KEY_URL);
        if (resume == null || !resume.startsWith("https://" + HOST + "/")) {
            resume = HOME;
        }
        view.loadUrl(resume);

        // An old WebView is asked to update right away. Otherwise, if the portal has not booted
        // after a few seconds, the WebView is taken to be too old and the update is asked for.
        int version = chromeVersion(agent);
        if (version > 0 && version < MIN_CHROME) {
            // The isFinishing guard covers an activity that closed during the delay.
            ui.postDelayed(() -> {
                if (!isFinishing()) askToUpdateWebView(false);
            }, 1500);
        } else {
            ui.postDelayed(() -> checkStarted(view), 12000);
        }
    }

    private void checkStarted(WebView view) {
        // The view was replaced after a renderer crash or a restart, so this check no longer
        // applies.
        if (view != web || isFinishing()) return;
        // The script yields true when the page set __neBooted or has already moved off
        // /index.html, and false on any exception. evaluateJavascript delivers the result
        // JSON-encoded, so any result other than the string true, including null, triggers the
        // optional prompt.
        view.evaluateJavascript(
                "(function(){try{return !!window.__neBooted||location.pathname!=='/index.html'}"
                        + "catch(e){return false}})()",
                value -> {
                    if (!"true".equals(value) && view == web && !isFinishing()) {
                        askToUpdateWebView(false);
                    }
                });
    }

    private static int chromeVersion(String agent) {
        // Takes the first Chrome/<digits> token. A number too large for int throws
        // NumberFormatException, which also yields 0.
        Matcher match = Pattern.compile("Chrome/(\\d+)").matcher(agent == null ? "" : agent);
        try {
            return match.find() ? Integer.parseInt(match.group(1)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * required means no WebView exists at all. That dialog cannot be cancelled, and its negative
     * button finishes the activity. Optional prompts can be dismissed and show at most once.
     */
    private void askToUpdateWebView(boolean required) {
        if (isFinishing()) return;
        if (dialog != null && dialog.isShowing()) return;
        if (!required && updateAsked) return;
        updateAsked = true;

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(required ? R.string.webview_missing : R.string.update_message)
                .setCancelable(!required)
                .setPositiveButton(R.string.update_button, (d, w) -> openOutside(
                        Uri.parse("market://details?id=" + webViewPackage())))
                .setNegativeButton(required ? R.string.close : R.string.later, (d, w) -> {
                    if (required) finish();
                })
                .show();
    }

    private static String webViewPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // getCurrentWebViewPackage exists from API 26 and returns a PackageInfo. It is
                // reached by reflection, reading the public packageName field. Any failure, or a
                // null result, falls back to a fixed package chosen by API level.
                Object info = WebView.class.getMethod("getCurrentWebViewPackage").invoke(null);
                if (info != null) {
                    Object name = info.getClass().getField("packageName").get(info);
                    if (name instanceof String) return (String) name;
                }
            } catch (Exception ignored) {
                // Fall through to the known provider package below.
            }
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? "com.google.android.webview" : "com.android.chrome";
    }

    private void showMessage(int text) {
        if (isFinishing()) return;
        // A showing dialog is replaced, unless the WebView is missing, in which case the update
        // dialog stays and the message is dropped.
        if (dialog != null && dialog.isShowing()) {
            if (webViewMissing) return;
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // --- Navigation ----------------------------------------------------------------------------

    /** Schemes an embedded frame may load. */
    private static boolean allowedInFrame(Uri uri) {
        // Used only for sub-frame navigations. Other schemes are blocked inside frames and are
        // never opened outside.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        return scheme.equals("https") || scheme.equals("http") || scheme.equals("about")
                || scheme.equals("data") || scheme.equals("blob");
    }

    /**
     * Returns true when the link must not load in the WebView; links that leave the portal are
     * handed to the system.
     */
    private boolean handOver(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("https") && HOST.equals(uri.getHost())) return false;

        // Loaded inside the portal only.
        if (scheme.equals("about") || scheme.equals("data") || scheme.equals("blob")) return false;

        // Blocked entirely.
        if (scheme.equals("javascript") || scheme.equals("file") || scheme.equals("content")) {
            return true;
        }

        // True is returned in both outside cases, so the WebView never loads such a link itself.
        openOutside(uri);
        return true;
    }

    private void openOutside(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        try {
            if (scheme.equals("upi")) {
                // Payments go through a chooser; without a UPI app a message says so.
                Intent pay = new Intent(Intent.ACTION_VIEW, uri);
                // When no app resolves the payment link, a message is shown instead of an empty
                // chooser.
                if (pay.resolveActivity(getPackageManager()) == null) {
                    showMessage(R.string.no_upi_app);
                    return;
                }
                startActivity(Intent.createChooser(pay, getString(R.string.pay_with)));
                return;
            }
            Intent intent;
            if (scheme.equals("intent")) {
                // The page may not aim at a specific component or pass on URI access grants.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Adding the browsable category limits the match to activities that declare they
                // can be opened from links.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setPackage(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                intent.setClipData(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (scheme.equals("market")) {
                openOutside(Uri.parse("https://play.google.com/store/apps/details?"
                        + uri.getEncodedQuery()));
            } else {
                toast(R.string.no_app);
            }
        } catch (Exception ignored) {
            toast(R.string.no_app);
        }
    }

    /** Serves the bundled portal from assets/www. */
    private WebResourceResponse asset(String path) {
        // Normalises the path: null, empty or / becomes /index.html, and a trailing slash gets
        // index.html. For example, /docs/ resolves to www/docs/index.html.
        if (path == null || path.isEmpty() || path.equals("/")) path = "/index.html";
        if (path.endsWith("/")) path = path + "index.html";
        String name = path.substring(1);
        if (name.contains("..")) return missing();
        try {
            // A missing asset throws IOException and becomes a 404. The WebView reads and closes
            // the returned stream.
            InputStream body = getAssets().open("www/" + name);
            String type = mimeOf(name);
            Map<String, String> heads = new HashMap<>();
            heads.put("Cache-Control", "no-cache");
            // A charset is given only for text types, and binary types get null. no-cache makes
            // the WebView request the asset again instead of reusing a stored copy.
            return new WebResourceResponse(type, isText(type) ? "utf-8" : null, 200, "OK", heads, body);
        } catch (IOException e) {
            return missing();
        }
    }

    private static WebResourceResponse missing() {
        // An empty 404 body, used for rejected paths and missing assets.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    private static boolean isText(String type) {
        // For example, application/manifest+json counts as text through its json ending and
        // image/svg+xml through +xml.
        return type.startsWith("text/") || type.endsWith("json") || type.endsWith("+xml");
    }

    private static String mimeOf(String name) {
        // Without a dot, lastIndexOf gives -1 and the whole name becomes the extension. LICENSE,
        // for example, falls to application/octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "webmanifest": return "application/manifest+json";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "ico": return "image/x-icon";
            case "woff2": return "font/woff2";
            case "woff": return "font/woff";
            case "ttf": return "font/ttf";
            case "txt": return "text/plain";
            case "pdf": return "application/pdf";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    // --- Full-screen video ---------------------------------------------------------------------

    private void showFull(View view, WebChromeClient.CustomViewCallback done) {
        // Only one custom view can be shown at a time. A second request is refused by calling its
        // callback at once.
        if (fullView != null) {
            done.onCustomViewHidden();
            return;
        }
        fullView = view;
        fullDone = done;
        // The video covers the whole decor view.
        view.setBackgroundColor(Color.BLACK);
        ((ViewGroup) getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Returns true when a video was closed, which ends onBackPressed there. The fields are cleared
     * before onCustomViewHidden runs, so a call back into hideFull from that callback finds
     * nothing to remove.
     */
    private boolean hideFull() {
        if (fullView == null) return false;
        ((ViewGroup) getWindow().getDecorView()).removeView(fullView);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        WebChromeClient.CustomViewCallback done = fullDone;
        fullView = null;
        fullDone = null;
        if (done != null) done.onCustomViewHidden();
        return true;
    }

    // --- Voice ---------------------------------------------------------------------------------

    private void voiceResult(String outcome, String value) {
        if (web == null) return;
        // Calls window.__neVoice(outcome, value) only if the page defined it. JSONObject.quote
        // turns both strings into quoted, escaped literals. For example, He said "hi" becomes "He
        // said \"hi\"".
        web.evaluateJavascript(
                "window.__neVoice&&window.__neVoice(" + JSONObject.quote(outcome)
                        + "," + JSONObject.quote(value == null ? "" : value) + ")",
                null);
    }

    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        // Only the first recognised phrase is used. An OK result with no text reports
        // error/nothing, and any other result code reports cancel.
        if (request == VOICE) {
            ArrayList<String> heard = null;
            if (code == RESULT_OK && data != null) {
                heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            }
            if (heard != null && !heard.isEmpty() && heard.get(0) != null) {
                voiceResult("text", heard.get(0));
            } else {
                // Cancelling is normal and must be told apart from a failure.
                voiceResult(code == RESULT_OK ? "error" : "cancel",
                        code == RESULT_OK ? "nothing" : "");
            }
            return;
        }
        if (request != PICK_FILES) {
            super.onActivityResult(request, code, data);
            return;
        }

        // The callback is taken and cleared first, so it is answered exactly once even if later
        // steps return early.
        ValueCallback<Uri[]> done = pendingFiles;
        pendingFiles = null;

        Uri[] picks = null;
        boolean camera = false;
        if (code == RESULT_OK) {
            // A camera target that now has bytes wins: the photo first, then the video, otherwise
            // the picker's data. An empty target means the camera wrote nothing.
            if (cameraPhoto != null && captureTaken(cameraPhoto)) {
                picks = new Uri[] { cameraPhoto };
                // The capture is recorded for forgetCaptures, and its field is nulled so the
                // dropCameraFiles call below keeps it.
                captures.add(cameraPhoto);
                cameraPhoto = null;
                camera = true;
            } else if (cameraVideo != null && captureTaken(cameraVideo)) {
                picks = new Uri[] { cameraVideo };
                captures.add(cameraVideo);
                cameraVideo = null;
                camera = true;
            } else {
                ArrayList<Uri> list = new ArrayList<>();
                // Several selected files arrive as ClipData. A single pick uses getData, which is
                // read only when the clip gave nothing.
                if (data != null && data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        if (uri != null) list.add(uri);
                    }
                }
                if (list.isEmpty() && data != null && data.getData() != null) {
                    list.add(data.getData());
                }
                if (!list.isEmpty()) picks = list.toArray(new Uri[0]);
            }
        }

        // Camera outputs that were not used should not keep an empty file on the device.
        dropCameraFiles();

        // No callback exists after the activity was recreated during the pick, so the result
        // cannot reach the page. The user is told the photo was saved, or asked to choose again.
        if (done != null) {
            done.onReceiveValue(picks);
        } else if (picks != null) {
            showMessage(camera ? R.string.photo_saved : R.string.choose_again);
        }
    }

    // --- File upload ---------------------------------------------------------------------------

    private static String[] acceptTypes(String[] accept) {
        ArrayList<String> types = new ArrayList<>();
        if (accept != null) {
            for (String entry : accept) {
                if (entry == null) continue;
                for (String raw : entry.split(",")) {
                    String type = raw.trim().toLowerCase(Locale.ROOT);
                    if (type.isEmpty()) continue;
                    if (type.equals(".pdf")) type = "application/pdf";
                    else if (type.equals(".csv")) type = "text/csv";
                    else if (type.equals(".jpg") || type.equals(".jpeg")) type = "image/jpeg";
                    else if (type.equals(".png")) type = "image/png";
                    else if (type.indexOf('/') < 0) continue;
                    if (!types.contains(type)) types.add(type);
                }
            }
        }
        return types.toArray(new String[0]);
    }

    private static boolean wantsVideos(String[] types) {
        for (String type : types) if (type.startsWith("video/")) return true;
        return false;
    }

    private static boolean wantsImages(String[] types) {
        // An empty list means the page set no accept filter, so the photo camera is offered.
        if (types.length == 0) return true;
        for (String type : types) if (type.startsWith("image/") || type.equals("*/*")) return true;
        return false;
    }

    /**
     * Inserts an empty row under Pictures/New Era or Movies/New Era with a timestamped name.
     * RELATIVE_PATH exists from API 29, which matches the Q checks at the call sites. Null on
     * failure means the camera option is left out.
     */
    private Uri newMedia(boolean video) {
        try {
            ContentValues meta = new ContentValues();
            meta.put(MediaStore.MediaColumns.DISPLAY_NAME,
                    "NewEra_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            meta.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
            meta.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    video ? "Movies/New Era" : "Pictures/New Era");
            return getContentResolver().insert(video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, meta);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean captureTaken(Uri uri) {
        ParcelFileDescriptor file = null;
        try {
            file = getContentResolver().openFileDescriptor(uri, "r");
            // A size of zero, or -1 when unknown, counts as not taken, as does any error opening
            // the file.
            return file != null && file.getStatSize() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                    // Checked only.
                }
            }
        }
    }

    private void dropCameraFiles() {
        // Deletes whichever camera targets are still set. onActivityResult nulls the one it used
        // before calling this.
        for (Uri item : new Uri[] { cameraPhoto, cameraVideo }) {
            if (item != null) {
                try {
                    getContentResolver().delete(item, null, null);
                } catch (Exception ignored) {
                    // Already gone.
                }
            }
        }
        cameraPhoto = null;
        cameraVideo = null;
    }

    // --- Back ----------------------------------------------------------------------------------

    /**
     * Full screen video is closed first. Otherwise the page decides: it may handle the press,
     * ask to exit, or leave it to the WebView history. Without an answer within three seconds the
     * app moves to the background.
     */
    @Override
    public void onBackPressed() {
        if (hideFull()) return;
        WebView view = web;
        if (view == null) {
            moveTaskToBack(true);
            return;
        }
        // Further presses are ignored while an answer is awaited, and the first press's timeout
        // still applies.
        if (backPending) return;
        backPending = true;
        int ticket = ++backTicket;
        // After 3 s without an answer for this ticket, the app goes to the background.
        ui.postDelayed(() -> {
            if (backPending && ticket == backTicket) {
                backPending = false;
                moveTaskToBack(true);
            }
        }, 3000);
        // The page's __nativeBack result, or none, comes back JSON-encoded, hence the quoted
        // comparisons. handled stops here, exit moves to the background, and anything else goes
        // back in history when possible, otherwise to the background.
        view.evaluateJavascript(
                "(function(){try{return window.__nativeBack?window.__nativeBack():'none'}"
                        + "catch(e){return 'none'}})()",
                value -> {
                    if (!backPending || ticket != backTicket) return;
                    backPending = false;
                    if ("\"handled\"".equals(value)) return;
                    if (!"\"exit\"".equals(value) && view == web && view.canGoBack()) {
                        view.goBack();
                    } else {
                        moveTaskToBack(true);
                    }
                });
    }

    // --- Lifecycle state -----------------------------------------------------------------------

    /** Keeps the pending camera outputs and the open page across recreation. */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (cameraPhoto != null) out.putParcelable(KEY_PHOTO, cameraPhoto);
        if (cameraVideo != null) out.putParcelable(KEY_VIDEO, cameraVideo);
        // Only the URL is saved. startWebView ignores it unless it lies under HOST.
        if (web != null && web.getUrl() != null) out.putString(KEY_URL, web.getUrl());
    }

    // --- Lifecycle -----------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // After the required dialog's store button is pressed, that dialog is closed. On return to
        // the app, this branch builds the WebView again.
        if (web != null) {
            web.onResume();
        } else if (webViewMissing && (dialog == null || !dialog.isShowing())) {
            tryStart(null);
        }
    }

    @Override
    protected void onPause() {
        // The WebView's timers and media follow the activity's pause and resume.
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops queued update checks and back timeouts so none of them run after destroy.
        ui.removeCallbacksAndMessages(null);
        hideFull();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Nothing may be left waiting on a chooser that no longer exists.
        if (pendingFiles != null) {
            pendingFiles.onReceiveValue(null);
            pendingFiles = null;
        }
        if (web != null) {
            // The view is detached before destroy, and web is cleared so late callbacks see it is
            // gone.
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) parent.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // --- Helpers -------------------------------------------------------------------------------

    private void toast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // --- JavaScript interface ------------------------------------------------------------------

    /** The methods the page can call as window.NewEraAndroid. */
    private class Bridge {

        /**
         * Limits the Base64 string length, not the decoded size. 8 MiB of characters decodes to at
         * most 6 MiB, since 4 characters give 3 bytes.
         */
        private static final int PNG_LIMIT = 8 * 1024 * 1024;

        @JavascriptInterface
        public void share(String title, String text, String url) {
            ui.post(() -> {
                String body = text == null ? "" : text;
                if (url != null && !url.isEmpty()) {
                    body = body.isEmpty() ? url : body + "\n" + url;
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                if (title != null && !title.isEmpty()) {
                    send.putExtra(Intent.EXTRA_SUBJECT, title);
                }
                send.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    startActivity(Intent.createChooser(send, getString(R.string.share)));
                } catch (ActivityNotFoundException e) {
                    toast(R.string.no_app);
                }
            });
        }

        /**
         * Downloads a portal gallery photo or video, from the approved storage prefix only, into
         * Pictures or Movies/New Era. Before Android 10 the link is opened outside instead.
         */
        @JavascriptInterface
        public boolean download(String openedUrl, String fileName, String kind) {
            String approved = "https://firebasestorage.googleapis.com/v0/b/"
                    + getString(R.string.storage_bucket) + "/o/gallery%2F";
            // The URL must start with the storage prefix built from the bucket resource and
            // gallery%2F, and must contain no #. Otherwise false is returned.
            if (openedUrl == null || !openedUrl.startsWith(approved)
                    || openedUrl.indexOf('#') >= 0) return false;
            boolean video = "video".equals(kind);
            // Keeps only letters, digits, dot, underscore and hyphen. An empty or
            // over-80-character result becomes New-Era- plus a timestamp.
            String name = fileName == null ? "" : fileName.replaceAll("[^A-Za-z0-9._-]", "");
            if (name.isEmpty() || name.length() > 80) {
                name = "New-Era-" + System.currentTimeMillis();
            }
            String lower = name.toLowerCase(Locale.ROOT);
            // Videos accept six extensions, and images accept only .jpg. Otherwise the last
            // extension is replaced. For example, photo.png becomes photo.jpg and clip.avi becomes
            // clip.mp4, while a name with no dot simply gains the extension.
            boolean valid = video ? lower.matches(".*[.](mp4|mov|webm|3gp|m4v|mkv)")
                    : lower.endsWith(".jpg");
            if (!valid) name = name.replaceAll("[.][A-Za-z0-9]*$", "") + (video ? ".mp4" : ".jpg");

            // Below Android 10 the link is opened outside instead, and true is still returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ui.post(() -> openOutside(Uri.parse(openedUrl)));
                return true;
            }
            try {
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager == null) return false;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(openedUrl));
                request.setTitle(name);
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(
                        video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES,
                        "New Era/" + name);
                // True means the request was queued, not that the file finished downloading.
                manager.enqueue(request);
                return true;
            } catch (Exception error) {
                return false;
            }
        }

        /** Opens the system speech sheet; the result goes back to the page through __neVoice. */
        @JavascriptInterface
        public boolean listen(String language) {
            Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speech.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Any language other than exactly hi-IN uses en-IN.
            String tag = "hi-IN".equals(language) ? "hi-IN" : "en-IN";
            speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag);
            speech.putExtra(EXTRA_ADDITIONAL_LANGUAGES, new String[] { tag });
            speech.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
            speech.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // Returns false at once when no recogniser exists. Otherwise the sheet starts on the
            // main thread, and its result arrives in onActivityResult under VOICE.
            if (speech.resolveActivity(getPackageManager()) == null) return false;
            ui.post(() -> {
                try {
                    startActivityForResult(speech, VOICE);
                } catch (ActivityNotFoundException e) {
                    voiceResult("error", "unavailable");
                }
            });
            return true;
        }

        /** Deletes the camera captures that were handed to the page. */
        @JavascriptInterface
        public void forgetCaptures() {
            // Deletion runs on the main thread, where captures is also changed. A new chooser
            // clears the list without deleting its files.
            ui.post(() -> {
                for (Uri uri : captures) {
                    try {
                        getContentResolver().delete(uri, null, null);
                    } catch (Exception ignored) {
                        // Already gone.
                    }
                }
                captures.clear();
            });
        }

        /** Saves a PNG generated by the portal into Pictures/New Era without a file picker. */
        @JavascriptInterface
        public boolean saveImage(String data, String name) {
            // Runs on the bridge thread and returns its result directly to the page. Images are
            // saved only on Android 10 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || data == null
                    || data.length() > PNG_LIMIT) {
                return false;
            }
            try {
                // Base64.decode throws on malformed input, which the catch turns into false. The
                // first four decoded bytes must match the PNG file signature.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                if (bytes.length < 8 || (bytes[0] & 0xFF) != 0x89 || bytes[1] != 0x50
                        || bytes[2] != 0x4E || bytes[3] != 0x47) {
                    return false;
                }
                String requested = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "");
                // After cleaning, the name must end in .png and be at most 80 characters.
                // Otherwise a fixed default name is used.
                if (!requested.toLowerCase(Locale.ROOT).endsWith(".png") || requested.length() > 80) {
                    requested = "New-Era-School.png";
                }
                ContentValues meta = new ContentValues();
                meta.put(MediaStore.MediaColumns.DISPLAY_NAME, requested);
                meta.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                meta.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/New Era");
                // IS_PENDING 1 keeps the new item hidden from other apps until it is written. The
                // update at the end sets it back to 0.
                meta.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri target = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, meta);
                if (target == null) return false;
                try (OutputStream out = getContentResolver().openOutputStream(target)) {
                    // An entry that cannot be opened for writing is deleted again before returning
                    // false.
                    if (out == null) { getContentResolver().delete(target, null, null); return false; }
                    out.write(bytes);
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(target, done, null, null);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean copy(String text) {
            // The clipboard is set later on the main thread, so the returned true only means the
            // request was queued.
            ui.post(() -> {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            "New Era", text == null ? "" : text));
                }
            });
            return true;
        }
    }

    // --- Callbacks from the WebView ------------------------------------------------------------

    private class Pages extends WebViewClient {

        /** Requests to the app host are served from the bundled assets. */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning null lets the WebView load every other request over the network as usual.
            if (uri == null || !"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) {
                return null;
            }
            return asset(uri.getPath());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The older overload has no frame information, so every URL goes through handOver as a
            // main-frame link.
            return handOver(Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Sub-frames are only filtered by scheme and never opened outside. Main-frame links go
            // through handOver.
            if (!request.isForMainFrame()) return !allowedInFrame(request.getUrl());
            return handOver(request.getUrl());
        }

        /** When the renderer is gone, the WebView is thrown away and a new one is started. */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the lost renderer was handled, so the app keeps
            // running. A replacement is built only when the lost view was the current one, and it
            // starts at HOME.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
            view.destroy();
            if (view == web) {
                web = null;
                tryStart(null);
            }
            return true;
        }
    }

    private class Chrome extends WebChromeClient {

        @Override
        public void onShowCustomView(View video, CustomViewCallback done) {
            showFull(video, done);
        }

        @Override
        public void onHideCustomView() {
            hideFull();
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> done,
                FileChooserParams params) {
            // An earlier unanswered chooser is completed with null so the page is not left
            // waiting. captures forgets its list here without deleting the files.
            if (pendingFiles != null) pendingFiles.onReceiveValue(null);
            pendingFiles = done;
            captures.clear();

            String[] types = acceptTypes(params.getAcceptTypes());
            // Any accept list containing text/csv gets an unfiltered picker and no camera options.
            boolean sheet = Arrays.asList(types).contains("text/csv");

            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            if (sheet) {
                pick.setType("*/*");
            } else if (types.length == 1) {
                pick.setType(types[0]);
            } else {
                // No single MIME type can express "jpg, png or pdf"; an unfiltered picker with the
                // list of MIME types covers every combination.
                pick.setType("*/*");
                if (types.length > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, types);
            }
            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            Intent chooser = Intent.createChooser(pick, getString(R.string.add_file));

            // Removes targets left over from an earlier chooser before new ones are created.
            dropCameraFiles();
            ArrayList<Intent> cameraIntents = new ArrayList<>();
            // The camera is offered only from Android 10, where newMedia can set RELATIVE_PATH.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !sheet && wantsImages(types)) {
                Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (take.resolveActivity(getPackageManager()) != null) {
                    cameraPhoto = newMedia(false);
                    if (cameraPhoto != null) {
                        take.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhoto);
                        // ClipData with the output URI, plus the grant flags, gives the camera app
                        // write access to the media store row.
                        take.setClipData(ClipData.newRawUri("", cameraPhoto));
                        take.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        cameraIntents.add(take);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !sheet && wantsVideos(types)) {
                Intent roll = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (roll.resolveActivity(getPackageManager()) != null) {
                    cameraVideo = newMedia(true);
                    if (cameraVideo != null) {
                        roll.putExtra(MediaStore.EXTRA_OUTPUT, cameraVideo);
                        roll.setClipData(ClipData.newRawUri("", cameraVideo));
                        roll.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    cameraIntents.add(roll);
                }
            }
            if (!cameraIntents.isEmpty()) {
                // Puts the camera intents beside the picker targets in the same chooser.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[0]));
            }

            // True tells the WebView that pendingFiles will be answered. On failure the camera
            // rows are removed and false is returned, so the chooser counts as not shown.
            try {
                startActivityForResult(chooser, PICK_FILES);
                return true;
            } catch (ActivityNotFoundException e) {
                dropCameraFiles();
                pendingFiles = null;
                toast(R.string.no_app);
                return false;
            }
        }
    }
}
