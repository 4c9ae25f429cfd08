/*
 * Robolectric tests that start MainActivity from its launcher intent and then drive it through the
 * hooks Android would call: the WebView client and chrome client, the object the page reaches as
 * NewEraAndroid, activity results, back presses and lifecycle steps. Each assertion reads back
 * what a shadow recorded, such as the last URL loaded, the last script evaluated, the next started
 * intent, or the newest dialog or toast. So a check sees only the most recent event of its kind.
 * The helpers share the controller and activity fields. A test that relaunches or recreates must
 * therefore reread them before it asserts anything. Camera uploads are followed through content
 * URIs that the tests write and query with the activity's ContentResolver.
 */
package com.welralin.app;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

/** Each job of shared/jobs.md, driven through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Origin of the bundled portal. URLs under it are served locally and load in the WebView.
     * Other hosts are left to the network or handed to the system.
     */
    private static final String APP = "https://appassets.androidplatform.net/";
    /**
     * Start page. It is also reloaded after a renderer crash, and after a recreation whose saved
     * URL was off this origin.
     */
    private static final String HOME = APP + "index.html";

    /**
     * Both fields are replaced by every launch(). After controller.recreate() the activity field
     * must be reread from the controller, because a new instance takes over.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // --- Helpers ---

    /** Starts the app from the launcher intent that its manifest declares. */
    private void launch() {
        // Starting from the package manager's launcher intent runs the activity the way the
        // manifest declares it. setup() then carries it through create, start, resume and visible.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welralin.app");
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
    }

    private WebView web() {
        // The content view is expected to be the WebView itself. Any other layout makes this cast
        // throw ClassCastException.
        return (WebView) shadowOf(activity).getContentView();
    }

    /** Calls the NewEraAndroid bridge the way the page does. */
    private Object call(String name, Object... args) throws Exception {
        // Methods are matched by name only, and the first public one found is invoked. An overload
        // or a wrong argument count therefore fails inside invoke rather than here.
        Object bridge = shadowOf(web()).getJavascriptInterface("NewEraAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // invoke can still refuse a public method whose declaring class is not accessible,
                // so access checks are switched off first.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        // Reached only when the bridge has no public method with that name.
        throw new NoSuchMethodException(name);
    }

    /** Answers the script that the app evaluated last, as the page would. */
    private void answer(String json) {
        // The argument is the JSON value the page would return. A string answer must carry its own
        // quotes, as in "\"handled\"", and "null" stands for no result.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    private static void idleFor(long millis) {
        // Moves the looper clock forward and runs every task due by then. idleFor(0) only flushes
        // tasks already posted, such as work the bridge hands to the UI thread.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent started() {
        // Pops one intent from the queue of startActivity calls. It returns null when the queue is
        // empty, which several tests assert.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent startedForResult() {
        // Pops one startActivityForResult call. It throws NullPointerException if none was made,
        // because the record itself is then null.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static String message() {
        // Fails if no AlertDialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Makes an app that handles the action (and scheme) visible to the package manager. */
    private static void install(String action, String scheme) throws Exception {
        // The fake activity is named after the action, so each action installed gets its own
        // component.
        ComponentName app = new ComponentName("com.example.app", "com.example.app." + action);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity only match filters that carry CATEGORY_DEFAULT,
        // so it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without a scheme the filter matches intents that carry no data URI, as the camera and
        // speech intents do.
        if (scheme != null) filter.addDataScheme(scheme);
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        apps.addActivityIfNotPresent(app);
        apps.addIntentFilterForActivity(app, filter);
    }

    private void launchWithCameras() throws Exception {
        launch();
        // Both capture actions are installed after launch, so the activity can only find them when
        // the chooser opens.
        install(MediaStore.ACTION_IMAGE_CAPTURE, null);
        install(MediaStore.ACTION_VIDEO_CAPTURE, null);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. The rest is a plain user-initiated GET.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private boolean override(String url, boolean mainFrame) {
        // true means the app took the navigation away from the WebView, by handing it out or
        // blocking it. false lets the WebView load it.
        return shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), request(url, mainFrame));
    }

    private WebResourceResponse serve(String url) {
        // null tells the WebView to fetch the URL itself.
        return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(url, true));
    }

    /** Opens the page's file input; returns the chooser intent that Android was asked to start. */
    private Intent choose(AtomicReference<Uri[]> result, int mode, String accept) {
        // The accept string may hold several comma-separated entries, as an HTML accept attribute
        // does. createIntent returns null, so any picker intent the tests inspect was built by the
        // activity.
        FileChooserParams params = new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] { accept }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // The reference is seeded with an empty array, so a later null proves the activity
        // answered with null rather than never answering.
        result.set(new Uri[0]);
        // true means the activity kept the callback and will answer it from its result handling.
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), result::set, params));
        return startedForResult();
    }

    private static Intent[] cameras(Intent chooser) {
        // Camera intents travel as the chooser's initial intents. A chooser without them yields an
        // empty array, so length 0 means no camera was offered.
        Object[] entries = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        return entries == null ? new Intent[0] : Arrays.copyOf(entries, entries.length, Intent[].class);
    }

    private static Uri output(Intent camera) {
        // The camera is told to write to this URI. It must already resolve, since write opens it
        // before any result comes back.
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private void write(Uri uri, byte[] bytes) throws Exception {
        // Plays the camera app's part by filling the output URI before the result arrives.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
    }

    private boolean exists(Uri uri) {
        // A missing row means the activity deleted the capture, which it is expected to do for
        // unused or empty outputs.
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            return row != null && row.getCount() > 0;
        }
    }

    /** Leaves WebView unshadowed: the real one finds no WebView provider, as on a phone without one. */
    @Implements(WebView.class)
    public static class MissingWebView {
    }

    // --- 1. Start ---

    @Test
    public void launchOpensThePortal() {
        // Launch goes through setup(), so the WebView is already configured and loading when the
        // checks run.
        launch();
        // The checks cover script and DOM storage on, zoom off with text fixed at 100%, and a
        // user-agent suffix the page can test for.
        WebSettings settings = web().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.supportZoom());
        assertEquals(100, settings.getTextZoom());
        assertTrue(settings.getUserAgentString().endsWith(" NewEraAndroid/1"));
        assertEquals(Color.WHITE, shadowOf(web()).getBackgroundColor());
        assertEquals(HOME, shadowOf(web()).getLastLoadedUrl());
        assertNotNull(shadowOf(web()).getJavascriptInterface("NewEraAndroid"));
        // The start page has to be answered by the request interceptor with HTML, not left to the
        // network.
        WebResourceResponse page = serve(HOME);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("New Era School", activity.getString(R.string.app_name));
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeAndASecondLauncherCopy() {
        // The night qualifier must switch the WebView background from white to black.
        launch();
        assertEquals(Color.BLACK, shadowOf(web()).getBackgroundColor());
        // A second instance from the same launch intent, reporting that it is not the task root,
        // must already be finishing once create returns.
        ActivityController<MainActivity> copy =
                Robolectric.buildActivity(MainActivity.class, activity.getIntent());
        shadowOf(copy.get()).setIsTaskRoot(false);
        assertTrue(copy.create().get().isFinishing());
    }

    // --- 2. Bundled portal ---

    @Test
    public void servesTheBundledPortal() throws Exception {
        // The app's root path must map to the bundled index page.
        launch();
        WebResourceResponse root = serve(APP);
        assertEquals(200, root.getStatusCode());
        assertEquals("utf-8", root.getEncoding());
        // The served page contains __neBooted, the flag the boot check later reads.
        assertTrue(new String(root.getData().readAllBytes(), UTF_8).contains("__neBooted"));
        // A missing file and a path with a .. segment both get a 404 response instead of null, so
        // the WebView never fetches them by itself.
        assertEquals(404, serve(APP + "missing.js").getStatusCode());
        assertEquals(404, serve(APP + "x/../index.html").getStatusCode());
        // Other hosts are not intercepted.
        assertNull(serve("https://example.com/index.html"));
    }

    // --- 3. WebView update prompt ---

    @Test
    public void portalThatDoesNotBootAsksForAnUpdate() {
        launch();
        // 12 seconds is long enough for the delayed boot check to evaluate its script reading
        // __neBooted.
        idleFor(12000);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("__neBooted"));
        // A page that reports it did not boot makes the activity show the update dialog.
        answer("false");
        assertEquals(activity.getString(R.string.update_message), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted before the started intent is read.
        idleFor(0);
        // Robolectric lets any startActivity through by default, so the first choice, the market:
        // link, is the one recorded.
        assertEquals("market://details?id=com.google.android.webview", started().getDataString());
    }

    @Test
    public void updatePromptRules() throws Exception {
        launch();
        idleFor(12000);
        // A booted page must leave no dialog behind.
        answer("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An old WebView is asked at once, and without a store app Update opens the web page.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux) Chrome/86.0.4240.99 Mobile");
        launch();
        // With the old engine, the prompt must appear within 1.5 seconds, well before the
        // 12-second boot check.
        idleFor(1500);
        assertEquals(activity.getString(R.string.update_message), message());
        // From here startActivity fails unless an installed activity resolves the intent. Only
        // https VIEW is installed, so the market: link is passed over and the store's web page
        // opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(Intent.ACTION_VIEW, "https");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview",
                started().getDataString());
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void missingWebViewIsRequiredAndRetriedOnResume() {
        launch();
        // With WebView left unshadowed, building it fails, and a blocking dialog replaces the
        // portal.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.webview_missing), message());
        assertFalse(shadowOf(prompt).isCancelable());
        // The positive button must close the dialog without finishing the activity.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertFalse(prompt.isShowing());
        // Resuming must check again and bring the prompt back, since WebView is still absent.
        controller.pause().resume();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The negative button ends the activity.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertTrue(activity.isFinishing());
    }

    // --- 4. Links ---

    @Test
    public void linksOffTheAppHostGoToTheSystem() {
        launch();
        // A page on the app origin loads in place and starts nothing.
        assertFalse(override(APP + "fees.html", true));
        assertNull(started());
        // A main-frame link to another https host is taken from the WebView and opened with
        // ACTION_VIEW.
        assertTrue(override("https://example.com/fees", true));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/fees", view.getDataString());
    }

    @Test
    public void linkRulesPerSchemeAndFrame() throws Exception {
        launch();
        // about:, data: and blob: URLs stay in the WebView.
        for (String kept : new String[] { "about:blank", "data:text/html,hi", "blob:" + APP + "1" }) {
            assertFalse(kept, override(kept, true));
        }
        // These schemes return true, yet nothing is started. The null check after the frame cases
        // covers them too, because started() would return the first intent queued.
        for (String blocked : new String[] { "javascript:alert(1)", "file:///sdcard/a", "content://a/b" }) {
            assertTrue(blocked, override(blocked, true));
        }
        // Frames are only blocked, never handed out; http is allowed in a frame.
        assertFalse(override("http://example.com/embed", false));
        // In a subframe, tel: is blocked, while http above is allowed.
        assertTrue(override("tel:123", false));
        assertNull(started());

        // The page's intent: URI carries a component, a selector and a URI-grant flag. The
        // handed-out intent must lose all three, lose its package, gain CATEGORY_BROWSABLE and
        // keep only FLAG_ACTIVITY_NEW_TASK.
        Intent aimed = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/pay"))
                .setComponent(new ComponentName("com.other", "com.other.Pay"))
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        aimed.setSelector(new Intent(Intent.ACTION_MAIN));
        assertTrue(override(aimed.toUri(Intent.URI_INTENT_SCHEME), true));
        Intent handed = started();
        assertNull(handed.getComponent());
        assertNull(handed.getPackage());
        assertNull(handed.getSelector());
        assertTrue(handed.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, handed.getFlags());
        assertEquals("https://example.com/pay", handed.getDataString());

        // With no UPI app installed, the link is still consumed, and a dialog explains why.
        assertTrue(override("upi://pay?pa=school@bank", true));
        assertEquals(activity.getString(R.string.no_upi_app), message());
        // Once a UPI handler exists, the same link opens a chooser titled pay_with that wraps the
        // original upi: intent.
        install(Intent.ACTION_VIEW, "upi");
        override("upi://pay?pa=school@bank", true);
        Intent chooser = started();
        assertEquals(activity.getString(R.string.pay_with),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent pay = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("upi://pay?pa=school@bank", pay.getDataString());

        // With resolution checked, a tel: link nobody handles is consumed and a no_app toast
        // appears instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(override("tel:123", true));
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    // --- 5. Uploads ---

    @Test
    public void uploadReturnsTheCameraPhotoAndDropsTheUnusedVideo() throws Exception {
        launchWithCameras();
        AtomicReference<Uri[]> result = new AtomicReference<>();
        Intent chooser = choose(result, FileChooserParams.MODE_OPEN, "image/*,video/*");
        Intent[] cameras = cameras(chooser);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameras[0].getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cameras[1].getAction());
        Uri photo = output(cameras[0]);
        Uri video = output(cameras[1]);
        write(photo, new byte[] { 1, 2, 3 });
        // A null data intent leaves only the camera outputs. The written photo is returned, and
        // the unwritten video row is deleted.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, result.get());
        assertTrue(exists(photo));
        assertFalse(exists(video));
    }

    @Test
    public void fileChooserTypes() throws Exception {
        launchWithCameras();
        AtomicReference<Uri[]> first = new AtomicReference<>();
        Intent chooser = choose(first, FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf, .PNG");
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[] { "application/pdf", "image/png" },
                pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(1, cameras(chooser).length);

        // Opening a second chooser must first answer the pending callback with null.
        chooser = choose(new AtomicReference<>(), FileChooserParams.MODE_OPEN, ".jpg");
        assertNull(first.get());
        pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A single type becomes the picker's own type, and single mode adds no multiple-selection
        // extra.
        assertEquals("image/jpeg", pick.getType());
        assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));

        chooser = choose(new AtomicReference<>(), FileChooserParams.MODE_OPEN, ".csv,.pdf");
        pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", pick.getType());
        assertFalse(pick.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(0, cameras(chooser).length);
    }

    @Test
    public void pickedFilesComeBackInOrder() throws Exception {
        launchWithCameras();
        Uri a = Uri.parse("content://picked/a");
        Uri b = Uri.parse("content://picked/b");
        AtomicReference<Uri[]> result = new AtomicReference<>();

        // An empty camera photo loses to a written camera video, which beats the picker.
        Intent chooser = choose(result, FileChooserParams.MODE_OPEN, "image/*,video/*");
        // Only the video output is written. The result carries data a as well, yet the written
        // video wins, and the empty photo row is deleted.
        Uri photo = output(cameras(chooser)[0]);
        Uri video = output(cameras(chooser)[1]);
        write(video, new byte[] { 1 });
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] { video }, result.get());
        assertFalse(exists(photo));

        // ClipData wins over the single data URI.
        chooser = choose(result, FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf");
        // When both a clip and a data URI are returned, only the clip's items come back, in their
        // clip order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent().setData(Uri.parse("content://picked/c"));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] { a, b }, result.get());

        chooser = choose(result, FileChooserParams.MODE_OPEN, ".pdf");
        // Without clip data, the single data URI is returned.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(b));
        assertArrayEquals(new Uri[] { b }, result.get());

        chooser = choose(result, FileChooserParams.MODE_OPEN, ".pdf");
        // A cancelled pick answers the page with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(result.get());
    }

    // --- 6. Forget captures ---

    @Test
    public void forgetCapturesDeletesTheCameraPhoto() throws Exception {
        launchWithCameras();
        Intent chooser = choose(new AtomicReference<>(), FileChooserParams.MODE_OPEN, "image/*");
        Uri photo = output(cameras(chooser)[0]);
        write(photo, new byte[] { 1 });
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // The capture was already returned to the page. forgetCaptures must still delete it, once
        // the posted work runs.
        call("forgetCaptures");
        idleFor(0);
        assertFalse(exists(photo));
    }

    // --- 7. Share ---

    @Test
    public void shareOpensTheShareSheet() throws Exception {
        launch();
        // The bridge call posts its work to the UI thread, so the share chooser only appears after
        // idleFor(0).
        call("share", "Notice", "School is closed", "https://example.com/n");
        idleFor(0);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Notice", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text and URL are joined with a newline in the shared text.
        assertEquals("School is closed\nhttps://example.com/n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // --- 8. Download ---

    @Test
    public void downloadQueuesGalleryMedia() throws Exception {
        launch();
        // Gallery downloads must start with this prefix, which is built from the storage_bucket
        // string.
        String gallery = "https://firebasestorage.googleapis.com/v0/b/"
                + activity.getString(R.string.storage_bucket) + "/o/gallery%2F";
        ShadowDownloadManager downloads =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // "Annual day!.gif" as an image is queued as "Annualday.jpg". The space and "!" are
        // dropped, and the extension becomes .jpg.
        assertEquals(true, call("download", gallery + "day.gif?alt=media", "Annual day!.gif", "image"));
        // A video named "clip" gets .mp4 and goes under Movies/New Era.
        assertEquals(true, call("download", gallery + "clip?alt=media", "clip", "video"));
        // A URL on another host is refused even though its path looks like the gallery.
        assertEquals(false, call("download", "https://example.com/o/gallery%2Fa.jpg", "a.jpg", "image"));
        // A gallery URL with a fragment is refused.
        assertEquals(false, call("download", gallery + "a.jpg#x", "a.jpg", "image"));
        assertEquals(2, downloads.getRequestCount());
        assertEquals("Annualday.jpg", shadowOf(downloads.getRequest(0)).getTitle());
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().getPath()
                .endsWith("Pictures/New Era/Annualday.jpg"));
        assertTrue(shadowOf(downloads.getRequest(1)).getDestination().getPath()
                .endsWith("Movies/New Era/clip.mp4"));
    }

    // --- 9. Speech ---

    @Test
    public void speechResultReachesThePage() throws Exception {
        launch();
        // With no speech recognizer installed, listen reports false and starts nothing.
        assertEquals(false, call("listen", "hi-IN"));
        install(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null);
        assertEquals(true, call("listen", "hi-IN"));
        idleFor(0);
        Intent speech = startedForResult();
        assertEquals("hi-IN", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The requested language is also passed as the only additional language.
        assertArrayEquals(new String[] { "hi-IN" },
                speech.getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("namaste"));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // The first result is handed back through window.__neVoice as a JSON string. The guard in
        // front keeps the call safe on a page without that function.
        assertEquals("window.__neVoice&&window.__neVoice(\"text\",\"namaste\")",
                shadowOf(web()).getLastEvaluatedJavascript());

        call("listen", "ta-IN");
        idleFor(0);
        speech = startedForResult();
        // ta-IN is not passed through, so en-IN is requested instead.
        assertEquals("en-IN", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("(\"cancel\""));
        // RESULT_OK with no results list reports an error rather than text.
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent());
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("(\"error\""));
    }

    // --- 10. Save an image ---

    @Test
    public void saveImageWritesThePngIntoTheMediaStore() throws Exception {
        launch();
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0, 0, 0, 0 };
        // The bytes of the array named jpeg are refused even under a .png name.
        assertEquals(false, call("saveImage", Base64.encodeToString(jpeg, Base64.DEFAULT), "a.png"));
        // 8*1024*1024+4 = 8,388,612 characters. Behind the fixed prefix, this text exceeds the
        // size the method accepts.
        char[] huge = new char[8 * 1024 * 1024 + 4];
        Arrays.fill(huge, 'A');
        assertEquals(false, call("saveImage", "iVBORw0KGgo" + new String(huge), "a.png"));
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 7 };
        // The array named png is accepted. "Report card.png" is stored as "Reportcard.png", with
        // IS_PENDING back at 0 and the exact bytes written.
        assertEquals(true, call("saveImage", Base64.encodeToString(png, Base64.DEFAULT), "Report card.png"));
        try (Cursor row = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("Reportcard.png", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            assertArrayEquals(png, activity.getContentResolver().openInputStream(saved).readAllBytes());
        }
    }

    // --- 11. Copy ---

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        launch();
        call("copy", "Roll no. 42");
        // Like the other bridge calls, copy acts on the UI thread, so the clipboard is read after
        // idleFor(0).
        idleFor(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Roll no. 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // --- 12. Full-screen video ---

    @Test
    public void fullScreenVideoCoversTheWindowUntilBack() {
        launch();
        View video = new View(activity);
        AtomicBoolean hidden = new AtomicBoolean();
        // The full-screen view must be attached straight to the window's decor view.
        shadowOf(web()).getWebChromeClient().onShowCustomView(video, () -> hidden.set(true));
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        // Back must leave full screen before anything else. The view is detached, the hide
        // callback runs, and no script is sent to the page.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden.get());
        assertNull(shadowOf(web()).getLastEvaluatedJavascript());
    }

    // --- 13. Back key ---

    @Test
    public void backKeyLetsThePageDecide() {
        launch();
        activity.onBackPressed();
        // Back first asks the page through __nativeBack, and the activity acts on the answer.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("__nativeBack"));
        answer("\"handled\"");
        // "handled" must leave the app in front, even after the 3-second fallback time has passed.
        idleFor(3000);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        // "none" lets the WebView step back in its own history when it can.
        answer("\"none\"");
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backKeyMovesTheAppBack() {
        launch();
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        // "exit" moves the task back without touching WebView history.
        answer("\"exit\"");
        assertEquals(0, shadowOf(web()).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        launch();
        activity.onBackPressed();
        // A null answer is treated like exit.
        answer("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        launch();
        activity.onBackPressed();
        // No answer at all: at 2.9 seconds the app is still in front, and at 3.0 seconds it moves
        // back.
        idleFor(2900);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        idleFor(100);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    // --- 14. Renderer crash ---

    @Test
    public void rendererCrashReplacesTheWebView() {
        launch();
        WebView old = web();
        // Returning true marks the crash as handled. The old WebView is destroyed, and a new one
        // loads the start page.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, null));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNotSame(old, web());
        assertEquals(HOME, shadowOf(web()).getLastLoadedUrl());
    }

    // --- 15. Recreation and lifecycle ---

    @Test
    public void recreationKeepsTheCameraOutputAndThePage() throws Exception {
        launchWithCameras();
        AtomicReference<Uri[]> result = new AtomicReference<>();
        Intent chooser = choose(result, FileChooserParams.MODE_OPEN, "image/*");
        Uri photo = output(cameras(chooser)[0]);
        // The page URL and the open chooser must both survive recreation.
        web().loadUrl(APP + "notices.html");
        WebView before = web();
        controller.recreate();
        activity = controller.get();
        // The pending callback belongs to the old WebView and is answered with null during
        // recreation.
        assertNull(result.get());
        assertTrue(shadowOf(before).wasDestroyCalled());
        assertEquals(APP + "notices.html", shadowOf(web()).getLastLoadedUrl());
        write(photo, new byte[] { 1 });
        // The new instance still knows the camera output. Since no page is waiting for it, it
        // keeps the photo and reports it with the photo_saved dialog.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.photo_saved), message());
        assertTrue(exists(photo));

        // An off-origin URL is not restored. Recreation falls back to the start page.
        web().loadUrl("https://example.com/");
        controller.recreate();
        activity = controller.get();
        assertEquals(HOME, shadowOf(web()).getLastLoadedUrl());
        // The activity's resume and pause must reach the WebView as well.
        assertTrue(shadowOf(web()).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web()).wasOnPauseCalled());
    }
}
