package com.bravivo.gloudsteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Jobs 4, 6, 8 and 9, against the stub deals and tavi.ly server. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {
    private static final String NO_COUPONS = "https://www.gearbest.com/phones/pp_4004.html";
    private static final int[] COUPON_TEXTS = {R.id.couponSearch, R.id.couponSearch1, R.id.couponSearch2, R.id.couponSearch3};

    @Test
    public void aShopPageFinishingInEachSectionLooksUpItsCoupons() throws Exception {
        SplashActivity activity = Launcher.start();
        for (int i = 0; i < 4; i++) {
            Fragment section = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(i + 1));
            WebView web = Launcher.webView(section);
            finish(web, Launcher.SHOP + "?utm_source=app");
            assertNotNull(section.getView().findViewById(COUPON_TEXTS[i]).getAnimation());
            Launcher.waitFor(() -> Launcher.hasCouponLook(activity.btnCoupon));

            finish(web, NO_COUPONS);
            Launcher.waitFor(() -> !Launcher.hasCouponLook(activity.btnCoupon));
            assertTrue(Launcher.hasNoCouponLook(activity.btnCoupon));
        }
    }

    @Test
    public void aFailedLookupLeavesTheButtonAsItWas() throws Exception {
        SplashActivity activity = Launcher.start();
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("1"));
        activity.btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
        activity.btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        KeyStore nothing = KeyStore.getInstance(KeyStore.getDefaultType());
        nothing.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(nothing);
        SSLContext untrusting = SSLContext.getInstance("TLS");
        untrusting.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
        try {
            finish(web, Launcher.SHOP);
            // the lookup runs on AsyncTask's serial executor: once a later task has run, it is over
            boolean[] over = {false};
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> over[0] = true);
            Launcher.waitFor(() -> over[0]);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        assertTrue(Launcher.hasCouponLook(activity.btnCoupon));
    }

    @Test
    public void theCouponButtonShowsThePagesCouponsThenTheCachedOnes() throws Exception {
        SplashActivity activity = Launcher.start();
        Application app = RuntimeEnvironment.getApplication();
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("1"));
        finish(web, Launcher.SHOP);
        Launcher.waitFor(() -> Launcher.hasCouponLook(activity.btnCoupon));

        activity.btnCoupon.performClick();
        Launcher.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String coupons = shadowOf(activity.couponWebview).getLastLoadDataWithBaseURL().data;
        assertTrue(coupons, coupons.contains("BGEARBUDS") && coupons.contains("BGSHIP"));
        assertEquals(R.drawable.baseline_close_black_48dp, shadowOf(activity.btnCoupon.getDrawable()).getCreatedFromResId());

        popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(popup.isShowing());
        assertTrue(Launcher.hasCouponLook(activity.btnCoupon));

        activity.btnCoupon.performClick();
        PopupWindow cached = shadowOf(app).getLatestPopupWindow();
        assertNotSame(popup, cached);
        assertTrue(cached.isShowing());
        assertEquals(coupons, shadowOf(activity.couponWebview).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aPageWithNoCouponsOpensNoPopup() throws Exception {
        SplashActivity activity = Launcher.start();
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("1"));
        web.loadUrl(NO_COUPONS);
        activity.btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
        activity.btnCoupon.performClick();
        Launcher.waitFor(() -> activity.couponWebview != null);
        assertEquals("", shadowOf(activity.couponWebview).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void helpUsLoadsTheShortLinkOfThePageInTheActiveSection() throws Exception {
        SplashActivity activity = Launcher.start();
        activity.findViewById(R.id.nav_reviews).performClick();
        Launcher.idle(0);
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("2"));
        web.loadUrl(Launcher.SHOP);
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab1).performClick();
        Launcher.waitFor(() -> !Launcher.SHOP.equals(web.getUrl()));
        assertTrue(web.getUrl(), web.getUrl().matches("https://tavi\\.ly/\\w+"));
    }

    @Test
    public void shareGoesToFacebooksShareDialogWhenFacebookIsInstalled() throws Exception {
        installSharingApp("com.facebook.katana");
        SplashActivity activity = Launcher.start();
        View spinner = share(activity);
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getExtras().toString(), dialog.getExtras().toString().matches(".*https://tavi\\.ly/\\w+.*"));
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void shareOffersTheShortLinkToTheSharingAppsOtherwise() throws Exception {
        installSharingApp("org.example.messenger");
        SplashActivity activity = Launcher.start();
        View spinner = share(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("https://tavi\\.ly/\\w+"));
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /** The page loaded in the WebView and finished, as the page would report it. */
    private static void finish(WebView web, String page) {
        web.loadUrl(page);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
    }

    /** An app on the phone that takes text shared to it, as real sharing apps declare. */
    private static void installSharingApp(String packageName) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(packageName, packageName + ".ShareActivity");
        packages.addActivityIfNotPresent(app);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        packages.addIntentFilterForActivity(app, send);
    }

    /** Taps share and waits for its spinner to go. */
    private static View share(SplashActivity activity) throws Exception {
        View spinner = activity.findViewById(R.id.pB9);
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab2).performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Launcher.waitFor(() -> spinner.getVisibility() == View.GONE);
        return spinner;
    }
}
