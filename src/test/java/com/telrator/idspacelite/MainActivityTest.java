/*
 * Drives the app's launch under Robolectric. It finds the launcher activity through the package
 * manager and checks the splash image, the connectivity toast and the load of the home URL. It
 * then fakes a finished page load and follows the saved state handed on to Nav until Nav's WebView
 * shows the home URL.
 */
package com.telrator.idspacelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app's start: the README's start command runs this launch. */
    @Test
    public void launcherShowsSplashThenHandsTheHomePageToNav() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException unless the launcher declared in the manifest is
        // MainActivity or a subclass of it, so this line also checks which activity starts the
        // app.
        Class<? extends MainActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView).getVisibility());
        assertEquals("Vous êtes connecté à Internet", ShadowToast.getTextOfLatestToast());
        WebView web = main.findViewById(R.id.myWebView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://space.telrator.com", shadow.getLastLoadedUrl());

        // What a real page load records, then the client callback the WebView would make.
        shadow.pushEntryToHistory("https://space.telrator.com");
        shadow.getWebViewClient().onPageFinished(web, "https://space.telrator.com");

        Intent toNav = shadowOf(main).getNextStartedActivity();
        assertEquals(Nav.class.getName(), toNav.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Nav nav = Robolectric.buildActivity(Nav.class, toNav).setup().get();
        assertEquals("https://space.telrator.com", ((WebView) nav.findViewById(R.id.webv)).getUrl());
    }
}
