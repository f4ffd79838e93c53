/*
 * Checks the WebViewClient and WebChromeClient installed in each of the first four sections,
 * calling them directly as a real WebView would. For each section the link test expects shop
 * product pages to leave as an ACTION_VIEW intent while the WebView stays on its start page. It
 * expects a sign-in page to load in place with the device's user agent, other http pages to load
 * in place, and a mailto link to be swallowed without starting anything. Each followed link resets
 * the coupon button. The progress test expects the bar to show below 100 and hide at 100.
 */
package com.bravivo.gloudsteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Links followed in each section's WebView, and its progress bar. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    // the four sections' fragment tags, with their progress bars
    private static final String[] TAGS = {"1", "2", "3", "4"};
    /**
     * Indexed alongside TAGS, so BARS[i] is the progress bar inside the section tagged TAGS[i].
     */
    private static final int[] BARS = {R.id.pB1, R.id.pB2, R.id.pB3, R.id.pB4};

    @Test
    public void linksOpenInACustomTabOrTheSameWebViewAndResetTheCoupon() throws Exception {
        // the device's own agent, which Android sets and the JVM does not
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        SplashActivity activity = Launcher.start();
        ShadowActivity shadow = shadowOf(activity);
        for (String tag : TAGS) {
            Fragment section = activity.getSupportFragmentManager().findFragmentByTag(tag);
            WebView web = Launcher.webView(section);
            WebViewClient client = shadowOf(web).getWebViewClient();
            // The section's start page, which shop links must leave loaded.
            String start = web.getUrl();

            for (String shop : new String[] {"https://www.tomtop.com/p-1.html", "https://www.asos.com/p/2"}) {
                // Lighting the button before each link shows that following the link is what
                // resets it.
                activity.btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
                assertTrue(client.shouldOverrideUrlLoading(web, shop));
                // getNextStartedActivity consumes the intent, so the null check at the end of the
                // loop sees only what came after the shop links.
                Intent tab = shadow.getNextStartedActivity();
                assertEquals(tag, Intent.ACTION_VIEW, tab.getAction());
                assertEquals(shop, tab.getDataString());
                assertEquals(tag, start, web.getUrl());
                assertTrue(Launcher.hasNoCouponLook(activity.btnCoupon));
            }

            // The return value is not checked here; what matters is that the page loads in this
            // WebView and the user agent matches the http.agent value set above.
            client.shouldOverrideUrlLoading(web, "https://accounts.google.com/signin");
            assertEquals("Dalvik/2.1.0 (Linux; U; Android 15)", web.getSettings().getUserAgentString());
            assertEquals("https://accounts.google.com/signin", web.getUrl());

            for (String page : new String[] {"https://www.banggood.com/Phone-p-9.html", "http://example.org/news"}) {
                activity.btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
                // A nonzero count lets the assertion below show that following a link sets it back
                // to 0.
                activity.tempCouponLinkCount = 1;
                assertTrue(client.shouldOverrideUrlLoading(web, page));
                assertEquals(tag, page, web.getUrl());
                assertTrue(Launcher.hasNoCouponLook(activity.btnCoupon));
                assertEquals(0, (int) activity.tempCouponLinkCount);
            }

            // The mailto link is reported as handled, yet the WebView stays on the last http page.
            assertTrue(client.shouldOverrideUrlLoading(web, "mailto:deals@example.org"));
            assertEquals(tag, "http://example.org/news", web.getUrl());
            // Null means no intent was started after the shop links were consumed, so the mailto
            // link opened nothing.
            assertNull(shadow.getNextStartedActivity());
        }
    }

    @Test
    public void progressBelowAHundredShowsTheBarAndAHundredHidesIt() throws Exception {
        SplashActivity activity = Launcher.start();
        for (int i = 0; i < TAGS.length; i++) {
            Fragment section = activity.getSupportFragmentManager().findFragmentByTag(TAGS[i]);
            WebView web = Launcher.webView(section);
            ProgressBar bar = section.getView().findViewById(BARS[i]);
            // 100 is sent first so the bar starts hidden, whatever the page load started by
            // Launcher.start left behind.
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            assertEquals(View.GONE, bar.getVisibility());
            // Any value under 100 is expected to show the bar and set its progress to that value.
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(40, bar.getProgress());
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            assertEquals(View.GONE, bar.getVisibility());
        }
    }
}
