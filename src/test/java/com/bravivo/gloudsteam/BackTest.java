/*
 * Drives BACK through the key listener on each section's WebView, with Robolectric shadows seeding
 * history and reading toasts. The first test expects BACK with history to step back one page in
 * each of four sections and, landing on the shop page, to light the coupon button again. The other
 * two pin the double-BACK exit window: a second press 6000 ms after the warning finishes the
 * activity, while one 7000 ms later only warns again.
 */
package com.bravivo.gloudsteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** BACK in a section's WebView, then the activity's double BACK to exit. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    /**
     * Toast text the tests expect from a BACK when the WebView has no page to go back to.
     */
    private static final String EXIT = "Please click BACK again to exit.";

    @Test
    public void backGoesBackInEachSectionsHistoryAndLooksUpAShopPageAgain() throws Exception {
        SplashActivity activity = Launcher.start();
        for (String tag : new String[] {"1", "2", "3", "4"}) {
            Fragment section = activity.getSupportFragmentManager().findFragmentByTag(tag);
            WebView web = Launcher.webView(section);
            // Three entries put the shop page just behind the current one, so a single BACK should
            // land on it.
            for (String page : new String[] {web.getUrl(), Launcher.SHOP, "http://example.org/news"}) {
                shadowOf(web).pushEntryToHistory(page);
            }
            // Resetting the button first means the coupon look checked below can only come from
            // the lookup that followed the BACK.
            activity.btnCoupon.setBackgroundResource(R.drawable.circle_background_no_coupon);
            assertTrue(back(web));
            assertEquals(tag, Launcher.SHOP, web.getUrl());
            Launcher.waitFor(() -> Launcher.hasCouponLook(activity.btnCoupon));
            assertFalse(activity.isFinishing());
        }
        // Stepping back through history is expected to raise no exit warning in any of the four
        // sections.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withNoHistoryASecondBackWithinSevenSecondsFinishes() throws Exception {
        SplashActivity activity = Launcher.start();
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("1"));
        back(web);
        assertEquals(EXIT, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 6000 ms of main-looper time is inside the seven-second window, so the second BACK
        // finishes.
        Launcher.idle(6000);
        back(web);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterSevenSecondsTheFirstBackOnlyWarnsAgain() throws Exception {
        SplashActivity activity = Launcher.start();
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("1"));
        back(web);
        // At 7000 ms the window has closed, so this press counts as a first one and shows a second
        // toast.
        Launcher.idle(7000);
        back(web);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(EXIT, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** BACK pressed and released, handed to the WebView's key listener as a real WebView does. */
    private static boolean back(WebView web) {
        // The test calls the listener directly rather than dispatching a key event, so it reads
        // the listener from View's private listener holder by reflection.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // Only the ACTION_DOWN result is returned; the ACTION_UP is sent as well so the listener
        // sees a complete press.
        boolean handled = keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return handled;
    }
}
