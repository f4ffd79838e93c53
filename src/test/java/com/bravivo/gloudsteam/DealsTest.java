package com.bravivo.gloudsteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Coupon lookups, the coupon popup, help us and share, against the stub deals and tavi.ly server. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {
    /**
     * A product page for which the stub returns no coupons, so finishing it should dim the button.
     */
    private static final String NO_COUPONS = "https://www.gearbest.com/phones/pp_4004.html";
    /**
     * Indexed by section: COUPON_TEXTS[i] is the coupon text view inside the section tagged i + 1.
     */
    private static final int[] COUPON_TEXTS = {R.id.couponSearch, R.id.couponSearch1, R.id.couponSearch2, R.id.couponSearch3};

    @Test
    public void aShopPageFinishingInEachSectionLooksUpItsCoupons() throws Exception {
        SplashActivity activity = Launcher.start();
        for (int i = 0; i < 4; i++) {
            Fragment section = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(i + 1));
            WebView web = Launcher.webView(section);
            // The added query string is expected not to stop the lookup from matching the shop
            // page.
            finish(web, Launcher.SHOP + "?utm_source=app");
            // The coupon text is expected to be animating as soon as the page finishes, before the
            // lookup answers.
            assertNotNull(section.getView().findViewById(COUPON_TEXTS[i]).getAnimation());
            Launcher.waitFor(() -> Launcher.hasCouponLook(activity.btnCoupon));

            // Finished right after a page with coupons, so the button has to change from the
            // coupon look to the no-coupon look.
            finish(web, NO_COUPONS);
            Launcher.waitFor(() -> !Launcher.hasCouponLook(activity.btnCoupon));
            assertTrue(Launcher.hasNoCouponLook(activity.btnCoupon));
        }
    }

    @Test
    public void aFailedLookupLeavesTheButtonAsItWas() throws Throwable {
        SplashActivity activity = Launcher.start();
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("1"));
        // The button is given the coupon look beforehand, so any change a failed lookup made would
        // show.
        activity.btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
        activity.btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
        withRequestsFailing(() -> {
            finish(web, Launcher.SHOP);
            // Waits inside the failing window, so the lookups are over before trust is restored.
            awaitLookups();
        });
        assertTrue(Launcher.hasCouponLook(activity.btnCoupon));
    }

    @Test
    public void aLookupAnsweredAfterTheScreenClosedChangesNothing() throws Exception {
        ActivityController<? extends SplashActivity> app = Launcher.launch();
        // Runs past the 4500 ms splash, so all four sections exist and can load pages.
        Launcher.idle(4500);
        // the lookups wait behind this task until the screen is gone
        CountDownLatch closed = new CountDownLatch(1);
        // Blocks the serial executor, so the four lookups queued next cannot run until the latch
        // is released after the activity is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        for (String tag : new String[] {"1", "2", "3", "4"}) {
            finish(Launcher.webView(app.get().getSupportFragmentManager().findFragmentByTag(tag)), Launcher.SHOP);
        }
        // Tears the screen down while the lookups are still held back.
        app.pause().stop().destroy();
        closed.countDown();
        // The test makes no assertion on the screen itself; it passes when the late answers are
        // handled without an exception.
        awaitLookups();
    }

    @Test
    public void theCouponButtonShowsThePagesCouponsThenTheCachedOnes() throws Exception {
        SplashActivity activity = Launcher.start();
        Application app = RuntimeEnvironment.getApplication();
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("1"));
        finish(web, Launcher.SHOP);
        Launcher.waitFor(() -> Launcher.hasCouponLook(activity.btnCoupon));

        // On the first tap the popup is expected to appear once the coupons are fetched, so
        // waitFor polls for it.
        activity.btnCoupon.performClick();
        Launcher.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The HTML handed to the popup's WebView must hold both codes the stub returns for SHOP.
        String coupons = shadowOf(activity.couponWebview).getLastLoadDataWithBaseURL().data;
        assertTrue(coupons, coupons.contains("BGEARBUDS") && coupons.contains("BGSHIP"));
        assertEquals(R.drawable.baseline_close_black_48dp, shadowOf(activity.btnCoupon.getDrawable()).getCreatedFromResId());

        // A touch at (0,0) on the content view is expected to dismiss the popup and restore the
        // coupon icon.
        popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(popup.isShowing());
        assertTrue(Launcher.hasCouponLook(activity.btnCoupon));

        // The second tap is expected to show a new popup at once with the same HTML, so no waitFor
        // is used here.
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
        // The page is only loaded and onPageFinished is not called, so no lookup runs for it
        // before the tap below.
        web.loadUrl(NO_COUPONS);
        activity.btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
        activity.btnCoupon.performClick();
        Launcher.waitFor(() -> activity.couponWebview != null);
        // An empty body and no popup, with the button still visible and spinner pB10 hidden, are
        // what a page without coupons is expected to leave.
        assertEquals("", shadowOf(activity.couponWebview).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(View.VISIBLE, activity.btnCoupon.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pB10).getVisibility());
    }

    @Test
    public void helpUsLoadsTheShortLinkOfThePageInTheActiveSection() throws Exception {
        SplashActivity activity = Launcher.start();
        // Switching to the second section shows that help us acts on the active section's WebView
        // and not on home.
        activity.findViewById(R.id.nav_reviews).performClick();
        // Runs the tab switch's fragment transaction before the WebView is fetched.
        Launcher.idle(0);
        WebView web = Launcher.webView(activity.getSupportFragmentManager().findFragmentByTag("2"));
        // Opens the FAB menu so the help us button is clickable.
        activity.findViewById(R.id.fab).performClick();
        String shortLink = helpUs(activity, web, Launcher.SHOP);
        // The pattern accepts only the short-link host followed by word characters.
        assertTrue(shortLink, shortLink.matches("https://tavi\\.ly/\\w+"));
        // the whole address is shortened, what follows its '&' too
        assertNotEquals(helpUs(activity, web, Launcher.SHOP + "?color=red&size=L"),
                helpUs(activity, web, Launcher.SHOP + "?color=red&size=M"));
    }

    @Test
    public void shareGoesToFacebooksShareDialogWhenFacebookIsInstalled() throws Exception {
        // With the Facebook package registered as a sharing app, share is expected to start the
        // Facebook SDK's FacebookActivity for a result.
        installSharingApp("com.facebook.katana");
        SplashActivity activity = Launcher.start();
        View spinner = share(activity);
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // The short link is searched for in the string form of the extras because the dialog's
        // content is packed inside its bundle.
        assertTrue(dialog.getExtras().toString(), dialog.getExtras().toString().matches(".*https://tavi\\.ly/\\w+.*"));
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void shareOffersTheShortLinkToTheSharingAppsOtherwise() throws Exception {
        // A sharing app other than Facebook is expected to lead to a chooser instead.
        installSharingApp("org.example.messenger");
        SplashActivity activity = Launcher.start();
        View spinner = share(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the ACTION_SEND intent, whose text is expected to be the short link
        // alone.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("https://tavi\\.ly/\\w+"));
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void aFailedShortLinkSharesNothing() throws Throwable {
        installSharingApp("com.facebook.katana");
        SplashActivity activity = Launcher.start();
        // share still waits for the spinner to go, so the failed request must hide it too.
        withRequestsFailing(() -> share(activity));
        // No dialog or chooser may follow a failed short-link request.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The page loaded in the WebView and finished, as the page would report it. */
    private static void finish(WebView web, String page) {
        // Under Robolectric loadUrl only records the address, so onPageFinished is called by hand
        // as a real WebView would report it.
        web.loadUrl(page);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
    }

    /** An app on the phone that takes text shared to it, as real sharing apps declare. */
    private static void installSharingApp(String packageName) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(packageName, packageName + ".ShareActivity");
        // The activity is registered before its filter, since the filter is attached to that
        // component.
        packages.addActivityIfNotPresent(app);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        // With ACTION_SEND, the DEFAULT category and text/plain, the app matches the intent that
        // sharing plain text resolves against.
        packages.addIntentFilterForActivity(app, send);
    }

    /** Taps help us on the page and returns the address then loaded in its place. */
    private static String helpUs(SplashActivity activity, WebView web, String page) throws InterruptedException {
        web.loadUrl(page);
        // Help us is expected to load a new address into the same WebView, so the wait ends once
        // the URL differs from page.
        activity.findViewById(R.id.fab1).performClick();
        Launcher.waitFor(() -> !page.equals(web.getUrl()));
        // Each call loads page first, so the second and third calls in the test each start from
        // the address they are given.
        return web.getUrl();
    }

    /** Waits until the lookups started so far are answered and their answers handled. */
    private static void awaitLookups() throws InterruptedException {
        // they run on AsyncTask's serial executor: once a later task has run, they are over
        boolean[] over = {false};
        // The serial executor runs tasks in submission order, so this flag flips only after every
        // earlier lookup task has run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> over[0] = true);
        Launcher.waitFor(() -> over[0]);
        // A zero-length idle then runs what those tasks posted to the main thread.
        Launcher.idle(0);
    }

    /** Runs the step while the server's certificate is not trusted, so that its requests fail. */
    private static void withRequestsFailing(ThrowingRunnable step) throws Throwable {
        // Kept so it can be restored, because the setter changes the default for the whole JVM and
        // for later tests.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        KeyStore nothing = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store, so no certificate is trusted and TLS
        // handshakes to the stub fail.
        nothing.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(nothing);
        SSLContext untrusting = SSLContext.getInstance("TLS");
        // Null key managers and a null random source take the defaults; only the trust managers
        // matter here.
        untrusting.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
        try {
            step.run();
        } finally {
            // Restored in finally, so a failing step does not leave later tests unable to reach
            // the server.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }

    /** Taps share and waits for its spinner to go. */
    private static View share(SplashActivity activity) throws Exception {
        View spinner = activity.findViewById(R.id.pB9);
        activity.findViewById(R.id.fab).performClick();
        // fab opens the menu first, because the small buttons are not clickable while it is
        // closed.
        activity.findViewById(R.id.fab2).performClick();
        // The spinner must show at once, before the short-link request returns.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Launcher.waitFor(() -> spinner.getVisibility() == View.GONE);
        return spinner;
    }
}
