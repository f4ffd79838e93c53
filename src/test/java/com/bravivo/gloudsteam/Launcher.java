package com.bravivo.gloudsteam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Opens the app the way a phone's launcher does, with Robolectric as the phone. */
final class Launcher {
    // a page that the stub server's deals list with coupons; its accented name is percent-encoded
    static final String SHOP = "https://es.banggood.com/Auriculares-Inal%C3%A1mbricos-p-1001.html";

    private Launcher() {
    }

    /** The app opened and its splash run out. */
    static SplashActivity start() throws ClassNotFoundException {
        SplashActivity activity = open();
        // 4500 ms lets the splash close, which StartAndSwitchTest places after 4000 and by 4500
        // ms.
        idle(4500);
        return activity;
    }

    /** The app as the launcher leaves it, before any of its timers has run. */
    static SplashActivity open() throws ClassNotFoundException {
        return launch().get();
    }

    static ActivityController<? extends SplashActivity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // A phone without Chrome refuses the Custom Tabs bind.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // Android creates the manifest's content providers before the first activity starts.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // The class comes from the manifest's launcher intent, so whichever SplashActivity
        // subclass is declared there is the one started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends SplashActivity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(SplashActivity.class);
        // setup() drives create, start, resume and visible, as opening the app does.
        return Robolectric.buildActivity(main, launch).setup();
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs whatever falls due, so the app's
        // delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the answer from another thread has been handled. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s of real time. Each round runs the main looper so
        // answers posted from worker threads get handled.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last check after the loop, so a condition met in the final round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    static boolean hasCouponLook(ImageView button) {
        return hasLook(button, R.drawable.circle_background_coupon, R.drawable.baseline_card_giftcard);
    }

    static boolean hasNoCouponLook(ImageView button) {
        return hasLook(button, R.drawable.circle_background_no_coupon, R.drawable.baseline_card_no_giftcard);
    }

    private static boolean hasLook(ImageView button, int background, int icon) {
        // Backgrounds match when they share the resource's ConstantState; icons match by the
        // resource id the shadow records.
        return button.getBackground().getConstantState().equals(
                button.getResources().getDrawable(background, null).getConstantState())
                && shadowOf(button.getDrawable()).getCreatedFromResId() == icon;
    }

    static WebView webView(Fragment section) throws ReflectiveOperationException {
        // getField finds public fields only, so every section class needs a public mWebview.
        return (WebView) section.getClass().getField("mWebview").get(section);
    }
}
