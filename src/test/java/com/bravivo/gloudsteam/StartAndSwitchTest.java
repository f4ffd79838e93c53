/*
 * Covers startup and section switching. Launcher.open leaves the splash dialog up with only home
 * added; by 4000 ms the other four sections are added hidden, and the splash is gone by 4500 ms.
 * The tabs are clicked in reverse order, and each is expected to show only its own section and
 * reset the coupon button and count. Recreating the activity must not add the sections twice, and
 * tapping the active tab reloads the home address.
 */
package com.bravivo.gloudsteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start, and switching sections with the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSwitchTest {
    // fragment tags in SplashActivity, in the order of the tabs below
    private static final String[] TAGS = {"1", "2", "4", "3", "5"};
    /**
     * Indexed alongside TAGS: tab TABS[i] shows the fragment tagged TAGS[i], so the compare tab
     * maps to tag 4 and the chat tab to tag 3.
     */
    private static final int[] TABS = {R.id.nav_home, R.id.nav_reviews, R.id.nav_compare, R.id.nav_chat, R.id.nav_settings};

    @Test
    public void startShowsTheSplashThenHomeAndAddsTheOtherSectionsHidden() throws Exception {
        SplashActivity activity = Launcher.open();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Only home exists before the delayed sections are added.
        assertNull(fragments.findFragmentByTag("2"));
        HomeFragment home = (HomeFragment) fragments.findFragmentByTag("1");
        assertTrue(home.isVisible());
        // This first address is not the one a tap on the active home tab loads, which the last
        // test checks.
        assertEquals("https://zuzu.deals/", home.mWebview.getUrl());
        BottomNavigationView nav = activity.findViewById(R.id.main_nav);
        assertEquals(5, nav.getMenu().size());
        assertEquals(LabelVisibilityMode.LABEL_VISIBILITY_LABELED, nav.getLabelVisibilityMode());
        // A non-null state shows the OneSignal SDK was set up during startup.
        assertNotNull(OneSignal.getPermissionSubscriptionState());

        // At 4000 ms the sections are in but the splash still shows; it is expected to go within
        // the next 500 ms.
        Launcher.idle(4000);
        for (String tag : new String[] {"2", "3", "4", "5"}) {
            Fragment section = fragments.findFragmentByTag(tag);
            assertTrue(tag, section.isAdded() && section.isHidden());
        }
        assertTrue(splash.isShowing());
        Launcher.idle(500);
        assertFalse(splash.isShowing());
        assertTrue(home.isVisible());
    }

    @Test
    public void aRecreatedScreenHoldsEachSectionOnce() throws Exception {
        ActivityController<? extends SplashActivity> app = Launcher.launch();
        Launcher.idle(4500);
        // Recreate keeps the fragments the manager already holds and the splash timers run again;
        // exactly five fragments means they were not added a second time.
        app.recreate();
        Launcher.idle(4500);
        assertEquals(5, app.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void eachTabShowsItsSectionHidesTheOthersAndDropsTheCoupon() throws Exception {
        SplashActivity activity = Launcher.start();
        FragmentManager fragments = activity.getSupportFragmentManager();
        BottomNavigationView nav = activity.findViewById(R.id.main_nav);
        // Reverse order starts at settings, so no click lands on the section already showing, and
        // home is clicked last when it is not active.
        for (int i = TABS.length - 1; i >= 0; i--) {
            activity.btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
            activity.tempCouponLinkCount = 1;
            nav.findViewById(TABS[i]).performClick();
            // Runs the posted transaction so the visibility checks read the new state.
            Launcher.idle(0);
            for (int j = 0; j < TAGS.length; j++) {
                // Only the section at j == i may be visible.
                assertEquals(TAGS[j], i == j, fragments.findFragmentByTag(TAGS[j]).isVisible());
            }
            assertTrue(Launcher.hasNoCouponLook(activity.btnCoupon));
            assertEquals(0, (int) activity.tempCouponLinkCount);
        }
    }

    @Test
    public void tappingTheActiveTabReloadsItsStartPage() throws Exception {
        SplashActivity activity = Launcher.start();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("1");
        // Loading another page first makes the reload show as a change of the last loaded URL.
        home.mWebview.loadUrl(Launcher.SHOP);
        activity.findViewById(R.id.nav_home).performClick();
        Launcher.idle(0);
        assertTrue(home.isVisible());
        // A tap on the active tab is expected to load this address rather than the first one
        // asserted at start.
        assertEquals("https://deals.shop-hub.example/", shadowOf(home.mWebview).getLastLoadedUrl());
    }
}
