/*
 * Tests Nav under Robolectric. Each test starts Nav the way MainActivity does, with a saved
 * WebView state in "webViewState". It then calls the WebView's client, chrome client, download
 * listener and JavaScript bridge directly through their shadows. It checks the views, toasts,
 * started intents and permission requests that follow. The tests share the controller, activity,
 * WebView and client set up before each one, and they read or force error state through the public
 * ERROR_ field, which the client callbacks set and clear.
 */
package com.telrator.idspacelite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavTest {

    static final String HOME = "https://space.telrator.com";

    private ActivityController<Nav> controller;
    private Nav nav;
    private WebView web;
    private WebViewClient client;

    /** Nav as MainActivity hands it on: with the saved state of a page in "webViewState". */
    @Before
    public void startNav() {
        // A throwaway WebView with one pushed history entry yields a saved state that holds the
        // home URL; setup() then runs Nav through create, start and resume with that state in its
        // intent.
        WebView loaded = new WebView(RuntimeEnvironment.getApplication());
        shadowOf(loaded).pushEntryToHistory(HOME);
        Bundle state = new Bundle();
        loaded.saveState(state);
        controller = Robolectric.buildActivity(Nav.class, new Intent().putExtra("webViewState", state)).setup();
        nav = controller.get();
        web = nav.findViewById(R.id.webv);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Minimal request stub for the client callbacks: a GET with a gesture, never a redirect, with
     * null headers. It is static so OrtherUrlActivityTest can reuse it.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private String title() {
        return ((TextView) nav.findViewById(R.id.textView2)).getText().toString();
    }

    private int visibility(int id) {
        return nav.findViewById(id).getVisibility();
    }

    private Intent nextStarted() {
        return shadowOf(nav).getNextStartedActivity();
    }

    @Test
    public void restoresTheHandedStateElseBouncesToMainActivity() {
        assertEquals(HOME, web.getUrl());

        // Built with no intent extra, Nav has no state to restore, so it is expected to start
        // MainActivity and finish itself.
        Nav bare = Robolectric.buildActivity(Nav.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bare.isFinishing());
    }

    @Test
    public void overlayCoversThePageWhileLoadingUnlessAnErrorStays() {
        // While a page loads, the reloader overlay replaces the WebView; a finished load swaps
        // them back.
        client.onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, visibility(R.id.reloader));
        assertEquals(View.GONE, visibility(R.id.webv));
        client.onPageFinished(web, HOME);
        assertEquals(View.GONE, visibility(R.id.reloader));
        assertEquals(View.VISIBLE, visibility(R.id.webv));

        // A nonzero ERROR_ marks an error page, so the overlay stays visible after the load
        // finishes.
        nav.ERROR_ = 1;
        client.onPageStarted(web, HOME, null);
        client.onPageFinished(web, HOME);
        assertEquals(View.VISIBLE, visibility(R.id.reloader));
    }

    @Test
    public void mainFrameErrorShowsRetryWhichReloads() {
        // A main-frame load error sets the title to the error text, shows the retry button and
        // raises a connection-error toast.
        client.onReceivedError(web, request(HOME, true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals("Erreur", title());
        assertEquals(View.VISIBLE, visibility(R.id.button));
        assertEquals("Erreur de connexion", ShadowToast.getTextOfLatestToast());

        // Retry reloads once and puts the screen back in its connecting state, with ERROR_
        // cleared.
        nav.findViewById(R.id.button).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals("Connexion", title());
        assertEquals(View.GONE, visibility(R.id.button));
        assertEquals(0, nav.ERROR_);

        // An HTTP error on the main frame also switches to the error title, and the toast carries
        // the status code, here 503.
        client.onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 503, "Down", null, null));
        assertEquals("Erreur", title());
        assertEquals("Erreur 505: 503", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subresourceErrorsLeaveThePageAndBadCertificatesAreCancelled() {
        // Errors on sub-resources (isForMainFrame false), here a script and an image, leave
        // ERROR_, the title and the retry button as they were.
        client.onReceivedError(web, request(HOME + "/a.js", false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        assertEquals(0, nav.ERROR_);
        client.onReceivedHttpError(web, request(HOME + "/a.png", false), new WebResourceResponse("image/png", "utf-8", 404, "No", null, null));
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        };
        // A certificate error on another host is cancelled without changing the screen, while the
        // same handler reused for the home URL below turns the title to the error text.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://cdn.example.com/x.js"));
        assertTrue(cancelled[0]);
        assertEquals("Connexion", title());
        assertEquals(View.GONE, visibility(R.id.button));

        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
        assertEquals("Erreur", title());
    }

    @Test
    public void linksAreRoutedByScheme() {
        // tel: links are consumed and handed to an ACTION_VIEW intent that carries the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:0102030405", true)));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0102030405", dial.getDataString());

        // A main-frame link on the home host is not overridden. The test expects it to be recorded
        // as the last loaded URL and ERROR_ to drop to 0, so a new navigation clears an earlier
        // error.
        nav.ERROR_ = 1;
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "/fil", true)));
        assertEquals(HOME + "/fil", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, nav.ERROR_);
        // A login-host URL that carries the home host in its query stays in this WebView and
        // starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://connect.telrator.com/login?next=space.telrator.com", true)));
        assertNull(nextStarted());

        // Paths with "@" after one or two slashes, other pages of the login host, plain http on
        // the home host and foreign hosts are all consumed and opened in OrtherUrlActivity, with
        // the URL unchanged in the "url" extra.
        for (String out : new String[]{HOME + "/@marie", HOME + "//@marie", "https://connect.telrator.com/compte", "http://space.telrator.com/x", "https://example.com/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(out, true)));
            Intent other = nextStarted();
            assertEquals(OrtherUrlActivity.class.getName(), other.getComponent().getClassName());
            assertEquals(out, other.getStringExtra("url"));
        }

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // nothing resolves, so this case shows that a scheme with no handler is still consumed
        // without crashing Nav.
        shadowOf(nav.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("whatsapp://send?text=salut", true)));
    }

    @Test
    public void viewLinksIntoTheRunningAppOpenPostsOrAreRouted() {
        // newIntent delivers a view link to the running Nav. For a post link, the r value is
        // passed still percent-encoded and its raw double quote is backslash-escaped inside the
        // open_post_load call. Other home paths load in place, and an "@" path is routed out as in
        // shouldOverrideUrlLoading.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "/post?r=a%22b\"c")));
        assertEquals("open_post_load(\"a%22b\\\"c\")", shadowOf(web).getLastEvaluatedJavascript());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "/groupes")));
        assertEquals(HOME + "/groupes", shadowOf(web).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "/@marie")));
        assertEquals(HOME + "/@marie", nextStarted().getStringExtra("url"));
    }

    @Test
    public void queryParamsAreReadBetweenTheFirstTwoQuestionMarksUndecoded() throws Exception {
        // Only the text between the first and second "?" is read, so "s=3" is dropped. Pairs split
        // on "&" and then at their first "=". "b" maps to an empty string, and the later "r"
        // replaces "12" with "1%20=2", left undecoded, which gives two keys.
        JSONObject params = Nav.getQueryParamsAsJson("x?r=12&b&r=1%20=2?s=3");
        assertEquals("1%20=2", params.getString("r"));
        assertEquals("", params.getString("b"));
        assertEquals(2, params.length());
        // A bare trailing "?" gives an empty object, and so does a URL that has "=" but no "?".
        assertEquals(0, Nav.getQueryParamsAsJson("x?").length());
        assertEquals(0, Nav.getQueryParamsAsJson("https://space.telrator.com/a=b").length());
    }

    @Test
    public void fileChooserAnswersAnImageAsJpegAnotherFileAsItselfAndCancelAsNull() throws Exception {
        // Registers a fake provider under files.test. Its getType reports image/png for paths
        // ending in .png and application/pdf for any other path, so chooser results can be typed
        // without real files.
        ShadowContentResolver.registerProviderInternal("files.test", new ContentProvider() {
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "application/pdf"; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;

        Uri image = Uri.parse("content://files.test/photo.png");
        // Showing the chooser returns true and starts, for a result, a chooser that wraps
        // ACTION_GET_CONTENT; the page gets its answer through the callback.
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // An image result is recompressed into a file in the cache directory whose first two bytes
        // are the JPEG start-of-image marker, and a toast reports the compressed size.
        shadowOf(nav).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        File jpeg = new File(answer[0][0].getPath());
        assertEquals(nav.getCacheDir(), jpeg.getParentFile());
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Taille de l'image compressée: "));

        Uri pdf = Uri.parse("content://files.test/cv.pdf");
        // A non-image result comes back unchanged as a one-element array, and a cancelled pick
        // answers the callback with null.
        chrome.onShowFileChooser(web, callback, null);
        shadowOf(nav).receiveResult(shadowOf(nav).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(pdf));
        assertArrayEquals(new Uri[]{pdf}, answer[0]);

        chrome.onShowFileChooser(web, callback, null);
        shadowOf(nav).receiveResult(shadowOf(nav).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void downloadsGoToTheFolderOfTheirType() {
        // Storage is granted first so each download is enqueued instead of triggering a permission
        // request.
        shadowOf(nav.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager manager = (DownloadManager) nav.getSystemService(Context.DOWNLOAD_SERVICE);
        // Each case pairs a MIME type with the folder expected in its destination; getRequest(i)
        // reads the i-th enqueued request.
        String[][] cases = {{"image/jpeg", "idspace/media"}, {"application/pdf", "idspace/doc"}, {"application/zip", "idspace/other"}};
        for (int i = 0; i < cases.length; i++) {
            // The name and extension come from the URL path, here file.bin, whatever the MIME type
            // says.
            shadowOf(web).getDownloadListener().onDownloadStart(HOME + "/f/file.bin", "ua", "", cases[i][0], 10);
            String destination = shadowOf(shadowOf(manager).getRequest(i)).getDestination().getPath();
            assertTrue(destination, destination.contains("/" + cases[i][1] + "/") && destination.endsWith(".bin"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Téléchargement commencé dans "));
        }

        // The query is dropped before the extension is taken, so report.pdf?v=1.2 ends in .pdf,
        // and a path with no extension gives a name with no dot.
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "/f/report.pdf?v=1.2", "ua", "", "application/pdf", 10);
        assertTrue(shadowOf(shadowOf(manager).getRequest(3)).getDestination().getPath().endsWith(".pdf"));
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "/f/report", "ua", "", "application/zip", 10);
        File saved = new File(shadowOf(shadowOf(manager).getRequest(4)).getDestination().getPath());
        assertTrue(saved.getParent(), saved.getParent().endsWith("idspace/other") && !saved.getName().contains("."));
    }

    @Test
    public void downloadWithoutPermissionAsksAndAGrantMakesTheFolders() {
        // Without the grant, a download asks for WRITE_EXTERNAL_STORAGE under request code 100,
        // the code Nav answers in onRequestPermissionsResult.
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "/f/a.pdf", "ua", "", "application/pdf", 10);
        ShadowActivity.PermissionsRequest asked = shadowOf(nav).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // Granting code 100 shows a toast and creates the three idspace folders. Nav then asks
        // under code 1 for camera and fine location together, both still missing here.
        nav.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Autorisation accordée", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "idspace/media").isDirectory());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "idspace/doc").isDirectory());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "idspace/other").isDirectory());
        asked = shadowOf(nav).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
    }

    @Test
    public void refusedStoragePermissionMakesNoFolder() {
        // A denial shows a toast and makes no folder, and Nav still goes on to the code 1 request.
        nav.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Autorisation refusée", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "idspace").exists());
        assertEquals(1, shadowOf(nav).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pagesGetLocationWithoutItBeingRetained() {
        Object[] granted = new Object[3];
        // The geolocation prompt is answered for the same origin, with access allowed and not
        // retained.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                granted[0] = origin;
                granted[1] = allow;
                granted[2] = retain;
            }
        });
        assertArrayEquals(new Object[]{HOME, true, false}, granted);
    }

    @Test
    public void backGoesBackInHistoryElseAsksToQuit() {
        shadowOf(web).pushEntryToHistory(HOME + "/fil");
        nav.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // On this path, back does not use the history even though it could; it opens the quit
        // dialog instead.
        shadowOf(web).pushEntryToHistory(HOME + "/serie/timbre/directive");
        nav.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("Quitter SpaceId", shadowOf(dialog).getTitle());
        // The negative button dismisses the dialog and Nav keeps running; idling the main looper
        // lets the dismissal run before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(nav.isFinishing());

        // With no history, back opens the same dialog, and its positive button finishes Nav.
        shadowOf(web).setCanGoBack(false);
        nav.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void pageSharesLinksAndReportsPublishedPosts() {
        WebAppInterface bridge = (WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidInterface");
        // The bridge registered as "AndroidInterface" is called as the page would call it. Sharing
        // wraps an ACTION_SEND in a chooser whose text is the second argument, a space, and then
        // the link.
        bridge.partagerLien("Partager", "Regarde", HOME + "/p/1");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Regarde " + HOME + "/p/1", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge.succesPub();
        assertEquals("Post Publier", ShadowToast.getTextOfLatestToast());
    }
}
