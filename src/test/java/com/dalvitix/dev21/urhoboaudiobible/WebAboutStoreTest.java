/*
 * Checks the remaining shell screens: loading, reloading and the error toast on the Facebook38040
 * web screen, the text and link on About35463, and the store launch of Market24437. The store
 * launch opens a market link when a viewer for that scheme is installed and falls back to the
 * store web page otherwise. installViewer registers a viewer app and makes starts that nothing
 * resolves fail, which is what lets the fallback path run.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebAboutStoreTest {

    /**
     * Shared tail of both store links, an id query naming this app's package.
     */
    private static final String PLAY_DETAILS = "details?id=com.dalvitix.dev21.urhoboaudiobible";

    @Test
    public void webScreenLoadsItsContentUrlAndRefreshReloads() {
        Facebook38040 screen = Robolectric.buildActivity(Facebook38040.class).setup().get();
        ShadowWebView web = shadowOf(screen.webView);
        // With no extra, the web view loads the URL held in the screen's content string.
        assertEquals(screen.getString(R.string.Facebook38040_webview_content), web.getLastLoadedUrl());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh must reload exactly once.
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void webScreenLoadsTheAssetPageNamedByNavigationPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Facebook38040.class)
                .putExtra("com.dalvitix.dev21.urhoboaudiobible.NAVIGATION_PAGE", "/index.html");
        Facebook38040 screen = Robolectric.buildActivity(Facebook38040.class, intent).setup().get();
        assertEquals("file:///android_asset/Facebook38040/index.html", shadowOf(screen.webView).getLastLoadedUrl());
    }

    @Test
    public void webPageErrorShowsToast() {
        Facebook38040 screen = Robolectric.buildActivity(Facebook38040.class).setup().get();
        // Invokes the client's error callback directly with -2, WebViewClient's host-lookup error;
        // the toast must read exactly "Oh no! ".
        shadowOf(screen.webView).getWebViewClient().onReceivedError(screen.webView, -2, "host lookup", "http://x/");
        assertEquals("Oh no! ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutScreenShowsItsTextAndOpensALink() {
        About35463 about = Robolectric.buildActivity(About35463.class).setup().get();
        assertEquals(about.getString(R.string.about35463_text),
                ((TextView) about.findViewById(R.id.about35463_text)).getText().toString());

        // The website view starts a VIEW intent for the URL string resource.
        about.findViewById(R.id.about35463_website).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(about.getString(R.string.about35463_website_url)), started.getData());
    }

    @Test
    public void storeEntryOpensTheStoreApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Only a market viewer exists, so the market link resolves.
        installViewer(app, "market", "com.example.store");

        new Market24437().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://" + PLAY_DETAILS), started.getData());
    }

    @Test
    public void storeEntryFallsBackToTheWebPageWithoutAStoreApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Only a web viewer exists, so the market link fails to start and the web address is used
        // instead.
        installViewer(app, "http", "com.example.browser");

        new Market24437().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://play.google.com/store/apps/" + PLAY_DETAILS), started.getData());
    }

    /** An app on the device that views links of the scheme; links nothing handles then fail to start. */
    private static void installViewer(Application app, String scheme, String packageName) {
        // Turns on activity resolution for starts, so an intent that no registered filter matches
        // fails instead of being recorded.
        shadowOf(app).checkActivities(true);
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
