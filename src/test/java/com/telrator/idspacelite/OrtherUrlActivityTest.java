/*
 * Checks OrtherUrlActivity, which opens the URL from its "url" extra in its own WebView. An
 * overlay replaces the WebView while a page loads, and HTTP errors raise a toast with the status
 * code. http(s) links stay in the WebView, while other schemes go to an ACTION_VIEW intent. Back
 * walks the history before it finishes the activity.
 */
package com.telrator.idspacelite;

import static com.telrator.idspacelite.NavTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrtherUrlActivityTest {

    @Test
    public void loadsTheLinkBehindAnOverlayAndHandsOtherSchemesOn() {
        String url = "https://example.com/page";
        OrtherUrlActivity other = Robolectric.buildActivity(OrtherUrlActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        WebView web = other.findViewById(R.id.webview);
        View overlay = other.findViewById(R.id.rlvo);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // After a finished load, the window background is expected to be plain white.
        assertEquals(Color.WHITE, ((ColorDrawable) other.getWindow().getDecorView().getBackground()).getColor());

        client.onReceivedHttpError(web, request(url, true), new WebResourceResponse("text/html", "utf-8", 500, "Oops", null, null));
        assertEquals("Erreur HTTP: 500", ShadowToast.getTextOfLatestToast());

        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.com/next", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@example.com", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(other).getNextStartedActivity().getAction());
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so a true return here shows that a scheme with no handler is still
        // consumed without a crash.
        shadowOf(other.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("whatsapp://send?text=salut", true)));

        // Two pushed entries make canGoBack true, so the first back press only calls goBack; once
        // canGoBack is forced false, back finishes the activity.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory("https://example.com/next");
        other.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(other.isFinishing());
        shadowOf(web).setCanGoBack(false);
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
