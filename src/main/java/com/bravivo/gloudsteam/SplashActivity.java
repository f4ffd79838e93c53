/*
 * Hosts five web-page sections in one frame and switches between them from a bottom navigation bar
 * by showing one fragment and hiding the other four, with a full-screen splash dialog covering the
 * first seconds. A floating action menu opens two buttons that post the visible section's address
 * to a URL-shortening service, then either reload the short link in the active section or share it
 * through the Facebook share dialog or a system chooser. A coupon button asks a remote endpoint
 * whether the current page has a deal and shows the returned HTML in a popup web view. A non-empty
 * answer is cached in tempCouponLink, with tempCouponLinkCount as the flag, and every navigation
 * selection clears that flag. The click handlers, the three AsyncTask classes and the lifecycle
 * timer share the fragment fields, activeFragment and the button views; each task's onPostExecute
 * runs on the main thread and changes those views there.
 */
package com.bravivo.gloudsteam;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"TryFinallyCanBeTryWithResources", "SameParameterValue", "NullableProblems"})
public class SplashActivity extends AppCompatActivity {

    private ImageView storesButton;
    // Web view of the most recently built coupon popup; each popup build, cached or fresh,
    // overwrites it.
    public WebView couponWebview;
    // fab_main toggles the other two buttons, which are made clickable when the menu opens and
    // unclickable when it closes.
    private FloatingActionButton fab_main, fab1_help_us, fab2_share;
    // Loaded once in onCreate: open and close animate the two child buttons, and clock and
    // anticlock rotate the main button.
    private Animation fab_open, fab_close, fab_clock, fab_anticlock;

    // Address last read from the visible section's web view by any of the three button handlers;
    // empty until the first click.
    private String currentUrlInWebView = "";
    // Set by the first back press and cleared 7000 ms later; a second press inside that window
    // leaves the activity.
    private boolean doubleBackToExitPressedOnce = false;
    private BottomNavigationView mMainNav;
    private FrameLayout mainFrame;
    private RelativeLayout relativeLayout;
    // The latest coupon popup; the touch listener of each popup container dismisses whatever this
    // field holds when the touch arrives.
    private PopupWindow popupWindow;
    public ImageView btnCoupon;
    public ToggleButton btnSwitch;
    private HomeFragment homeFragment;
    private ReviewsFragment reviewsFragment;
    private ChatFragment chatFragment;
    private StoresNewFragment storesNewFragment;
    private CompareFragment compareFragment;
    // The section the navigation bar last chose, compared by identity; it starts as homeFragment
    // and decides where AsyncRefreshTaviLy loads its result.
    private Fragment activeFragment;
    // Obtained while the activity object is constructed, before onCreate runs, and used for every
    // section transaction.
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    // The newest background finish thread, or null once onResume has cancelled it.
    private Thread finishTimer = null;
    // Start and end background colors for the coupon button color animation.
    int colorStart = Color.parseColor("#ffb400");
    int colorEnd = Color.parseColor("#38f226");
    @SuppressWarnings("TypeMayBeWeakened")
    private ValueAnimator colorAnim = null;
    // Whether the floating menu is open; the main button's listener flips it on each click.
    Boolean isOpen = false;
    // pbar is the share spinner (pB9); progressBarCouponButton (pB10) takes the coupon button's
    // place while a coupon request runs.
    private ProgressBar pbar = null, progressBarCouponButton = null;
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    // HTML body of the last non-empty coupon answer, shown again by
    // showCouponsPopupWindowWhenLinkIsValid without a new request.
    private String tempCouponLink = "";
    // 1 while tempCouponLink holds an answer for the current section visit, 0 after any navigation
    // selection.
    public Integer tempCouponLinkCount = 0;
    // Reassigned from the system service each time a coupon popup is inflated.
    public LayoutInflater layoutInflater;

    // Builds the whole screen: splash, views, floating menu, the five sections, push setup, coupon
    // and share handlers, the navigation listener, and a delayed step that adds four of the five
    // sections.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The splash dialog dismisses itself after 4500 ms, while the delayed section adding below
        // runs at 4000 ms, so the hidden sections are in place before the splash goes.
        showSplash();

        // The sections are made anew below, so the ones saved with a recreated activity are not
        // restored beside them.
        super.onCreate(null);
        // This layout supplies the navigation bar, the section frame, the relative layout that
        // popups anchor to, both spinners and the buttons looked up next.
        setContentView(R.layout.activity_splash);

        Window w = getWindow();
        w.getDecorView().setBackgroundColor(Color.WHITE);

        mMainNav = findViewById(R.id.main_nav);
        mainFrame = findViewById(R.id.main_frame);
        relativeLayout = findViewById(R.id.relative);
        pbar = findViewById(R.id.pB9);
        progressBarCouponButton = findViewById(R.id.pB10);

        //define the fabs and their animations
        fab_main = findViewById(R.id.fab);
        fab1_help_us = findViewById(R.id.fab1);
        fab2_share = findViewById(R.id.fab2);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fab_clock = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clock);
        fab_anticlock = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlock);

        //set click listener to main fab button
        fab_main.setOnClickListener(new View.OnClickListener() {
            // The menu flips on each click: from closed, both children play the open animation,
            // the main button rotates clockwise and the children become clickable; the next click
            // reverses all of that.
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    fab2_share.startAnimation(fab_close);
                    fab1_help_us.startAnimation(fab_close);
                    fab_main.startAnimation(fab_anticlock);
                    fab2_share.setClickable(false);
                    fab1_help_us.setClickable(false);
                    isOpen = false;
                } else {
                    fab2_share.startAnimation(fab_open);
                    fab1_help_us.startAnimation(fab_open);
                    fab_main.startAnimation(fab_clock);
                    fab2_share.setClickable(true);
                    fab1_help_us.setClickable(true);
                    isOpen = true;
                }
            }
        });

        //create the section fragments
        homeFragment = new HomeFragment();
        reviewsFragment = new ReviewsFragment();
        chatFragment = new ChatFragment();
        storesNewFragment = new StoresNewFragment();
        compareFragment = new CompareFragment();

        // Push notifications that arrive while the app is in front are shown as system
        // notifications, and the device is unsubscribed when notifications are turned off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        BottomNavigationViewHelper.removeShiftMode(mMainNav);

        //add the home fragment now; the other sections are added later and kept alive by the fragment manager
        fragmentManager.beginTransaction().add(R.id.main_frame, homeFragment, "1").commit();

        //set active frgment to be displayed as first when app opens (i.e. homefragment)
        activeFragment = homeFragment;

        //set the coupon button
        btnCoupon = findViewById(R.id.btn_coupon);
        // Finds the first visible section in the order home, reviews, chat, compare, stores, reads
        // its address, and then either reopens the cached popup, starts a coupon request, or does
        // nothing.
        btnCoupon.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                // isVisible is false for hidden sections, so only the shown one matches and at
                // most one branch runs.
                if (homeFragment != null && homeFragment.isVisible()) {
                    currentUrlInWebView = homeFragment.mWebview.getUrl();
                    // With a cached answer for this visit, the popup is rebuilt from
                    // tempCouponLink and no request is sent.
                    if (tempCouponLinkCount == 1) {
                        showCouponsPopupWindowWhenLinkIsValid();
                    } else if (currentUrlInWebView.contains("tavi.ly") || currentUrlInWebView.contains("banggood") ||
                            currentUrlInWebView.contains("gearbest") || currentUrlInWebView.contains("geekbuying")) {
                        // A request starts only when the page address contains one of the four
                        // store host strings and the button shows the coupon-circle background;
                        // navigation sets the no-coupon background, and a popup's dismiss listener
                        // puts the coupon background back.
                        if (btnCoupon.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.circle_background_coupon).getConstantState())) {
                            new AsyncTaskPostSplashActivity().execute("url=" + Uri.encode(currentUrlInWebView));
                            // The spinner replaces the button until onPostExecute brings it back,
                            // so the button cannot start a second request meanwhile.
                            progressBarCouponButton.setVisibility(View.VISIBLE);
                            btnCoupon.setVisibility(View.GONE);
                        }

                    }
                } else if (reviewsFragment != null && reviewsFragment.isVisible()) {
                    // Same three-way choice as for home, using the reviews section's address; the
                    // chat, compare and stores branches below repeat it for their own sections.
                    currentUrlInWebView = reviewsFragment.mWebview.getUrl();
                    if (tempCouponLinkCount == 1) {
                        showCouponsPopupWindowWhenLinkIsValid();
                    } else if (currentUrlInWebView.contains("tavi.ly") || currentUrlInWebView.contains("banggood") ||
                            currentUrlInWebView.contains("gearbest") || currentUrlInWebView.contains("geekbuying")) {
                        if (btnCoupon.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.circle_background_coupon).getConstantState())) {
                            new AsyncTaskPostSplashActivity().execute("url=" + Uri.encode(currentUrlInWebView));
                            progressBarCouponButton.setVisibility(View.VISIBLE);
                            btnCoupon.setVisibility(View.GONE);
                        }
                    }
                } else if (chatFragment != null && chatFragment.isVisible()) {
                    currentUrlInWebView = chatFragment.mWebview.getUrl();
                    if (tempCouponLinkCount == 1) {
                        showCouponsPopupWindowWhenLinkIsValid();
                    } else if (currentUrlInWebView.contains("tavi.ly") || currentUrlInWebView.contains("banggood") ||
                            currentUrlInWebView.contains("gearbest") || currentUrlInWebView.contains("geekbuying")) {
                        if (btnCoupon.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.circle_background_coupon).getConstantState())) {
                            new AsyncTaskPostSplashActivity().execute("url=" + Uri.encode(currentUrlInWebView));
                            progressBarCouponButton.setVisibility(View.VISIBLE);
                            btnCoupon.setVisibility(View.GONE);
                        }
                    }
                } else if (compareFragment != null && compareFragment.isVisible()) {
                    currentUrlInWebView = compareFragment.mWebview.getUrl();
                    if (tempCouponLinkCount == 1) {
                        showCouponsPopupWindowWhenLinkIsValid();
                    } else if (currentUrlInWebView.contains("tavi.ly") || currentUrlInWebView.contains("banggood") ||
                            currentUrlInWebView.contains("gearbest") || currentUrlInWebView.contains("geekbuying")) {
                        if (btnCoupon.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.circle_background_coupon).getConstantState())) {
                            new AsyncTaskPostSplashActivity().execute("url=" + Uri.encode(currentUrlInWebView));
                            progressBarCouponButton.setVisibility(View.VISIBLE);
                            btnCoupon.setVisibility(View.GONE);
                        }
                    }
                } else if (storesNewFragment != null && storesNewFragment.isVisible()) {
                    currentUrlInWebView = storesNewFragment.mWebview.getUrl();
                    if (tempCouponLinkCount == 1) {
                        showCouponsPopupWindowWhenLinkIsValid();
                    } else if (currentUrlInWebView.contains("tavi.ly") || currentUrlInWebView.contains("banggood") ||
                            currentUrlInWebView.contains("gearbest") || currentUrlInWebView.contains("geekbuying")) {
                        if (btnCoupon.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.circle_background_coupon).getConstantState())) {
                            new AsyncTaskPostSplashActivity().execute("url=" + Uri.encode(currentUrlInWebView));
                            progressBarCouponButton.setVisibility(View.VISIBLE);
                            btnCoupon.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        callbackManager = CallbackManager.Factory.create();
        // Bound to this activity and used by AsyncGetTaviLy.onPostExecute when a Facebook app is
        // installed.
        shareDialog = new ShareDialog(SplashActivity.this);

        //define what is done when msb fab1 is clicked
        fab1_help_us.setOnClickListener(new View.OnClickListener() {
            // Sends the visible section's address to AsyncRefreshTaviLy, which loads the short
            // link into the web view of activeFragment.
            @Override
            public void onClick(View v) {

                if (homeFragment != null && homeFragment.isVisible()) {
                    currentUrlInWebView = homeFragment.mWebview.getUrl();
                    new AsyncRefreshTaviLy().execute(currentUrlInWebView);

                } else if (reviewsFragment != null && reviewsFragment.isVisible()) {
                    currentUrlInWebView = reviewsFragment.mWebview.getUrl();
                    new AsyncRefreshTaviLy().execute(currentUrlInWebView);

                } else if (chatFragment != null && chatFragment.isVisible()) {
                    currentUrlInWebView = chatFragment.mWebview.getUrl();
                    new AsyncRefreshTaviLy().execute(currentUrlInWebView);

                } else if (compareFragment != null && compareFragment.isVisible()) {
                    currentUrlInWebView = compareFragment.mWebview.getUrl();
                    new AsyncRefreshTaviLy().execute(currentUrlInWebView);

                } else if (storesNewFragment != null && storesNewFragment.isVisible()) {
                    currentUrlInWebView = storesNewFragment.mWebview.getUrl();
                    new AsyncRefreshTaviLy().execute(currentUrlInWebView);
                }
            }
        });

        //define what is done when msb fab2 is clicked
        fab2_share.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                // The share spinner appears before the request and is hidden when onPostExecute
                // gets the answer.
                pbar.setVisibility(View.VISIBLE);

                // Same section order as the coupon button; the spinner shown above stays up until
                // the share task finishes.
                if (homeFragment != null && homeFragment.isVisible()) {
                    currentUrlInWebView = homeFragment.mWebview.getUrl();
                    new AsyncGetTaviLy().execute(currentUrlInWebView);

                } else if (reviewsFragment != null && reviewsFragment.isVisible()) {
                    currentUrlInWebView = reviewsFragment.mWebview.getUrl();
                    new AsyncGetTaviLy().execute(currentUrlInWebView);

                } else if (chatFragment != null && chatFragment.isVisible()) {
                    currentUrlInWebView = chatFragment.mWebview.getUrl();
                    new AsyncGetTaviLy().execute(currentUrlInWebView);

                } else if (compareFragment != null && compareFragment.isVisible()) {
                    currentUrlInWebView = compareFragment.mWebview.getUrl();
                    new AsyncGetTaviLy().execute(currentUrlInWebView);

                } else if (storesNewFragment != null && storesNewFragment.isVisible()) {
                    currentUrlInWebView = storesNewFragment.mWebview.getUrl();
                    new AsyncGetTaviLy().execute(currentUrlInWebView);
                }
            }
        });

        //define what is done when msb items are clicked
        mMainNav.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    // Each case clears the coupon cache, resets the button to the no-coupon look,
                    // and then either reloads the current section's start page or shows the chosen
                    // section and hides the other four.
                    @SuppressLint("ResourceType")
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Clearing the flag first keeps a coupon answer for one page from being
                        // reused on a new page after switching sections.
                        tempCouponLinkCount = 0;
                        switch (item.getItemId()) {
                            case R.id.nav_home:
                                // The themed getDrawable overload needs API 21; older devices use
                                // the unthemed one with the same drawable.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getApplicationContext().getTheme()));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                } else {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                }
                                // Tapping the already active item reloads its start page; for
                                // example, Home tapped while Home is shown reloads home instead of
                                // switching.
                                if (activeFragment == homeFragment) {
                                    homeFragment.mWebview.loadUrl("https://deals.shop-hub.example/");
                                } else {
                                    // The show and hides go in separate transactions committed in
                                    // this order, and activeFragment is updated after them.
                                    fragmentManager.beginTransaction().show(homeFragment).commit();
                                    fragmentManager.beginTransaction().hide(chatFragment).commit();
                                    fragmentManager.beginTransaction().hide(reviewsFragment).commit();
                                    fragmentManager.beginTransaction().hide(compareFragment).commit();
                                    fragmentManager.beginTransaction().hide(storesNewFragment).commit();
                                    activeFragment = homeFragment;
                                }
                                return true;

                            case R.id.nav_reviews:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getApplicationContext().getTheme()));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                } else {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                }
                                if (activeFragment == reviewsFragment) {
                                    reviewsFragment.mWebview.loadUrl("https://reviews.shop-hub.example/");
                                } else {
                                    fragmentManager.beginTransaction().show(reviewsFragment).commit();
                                    fragmentManager.beginTransaction().hide(homeFragment).commit();
                                    fragmentManager.beginTransaction().hide(chatFragment).commit();
                                    fragmentManager.beginTransaction().hide(compareFragment).commit();
                                    fragmentManager.beginTransaction().hide(storesNewFragment).commit();
                                    activeFragment = reviewsFragment;
                                }
                                return true;

                            case R.id.nav_compare:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getApplicationContext().getTheme()));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                } else {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                }
                                if (activeFragment == compareFragment) {
                                    compareFragment.mWebview.loadUrl("https://www.facebook.com/groups/shop.hub.community/");
                                } else {
                                    fragmentManager.beginTransaction().show(compareFragment).commit();
                                    fragmentManager.beginTransaction().hide(homeFragment).commit();
                                    fragmentManager.beginTransaction().hide(chatFragment).commit();
                                    fragmentManager.beginTransaction().hide(reviewsFragment).commit();
                                    fragmentManager.beginTransaction().hide(storesNewFragment).commit();
                                    activeFragment = compareFragment;
                                }
                                return true;

                            case R.id.nav_chat:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getApplicationContext().getTheme()));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                } else {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                }
                                if (activeFragment == chatFragment) {
                                    chatFragment.mWebview.loadUrl("https://chat.shop-hub.example/");
                                } else {
                                    fragmentManager.beginTransaction().show(chatFragment).commit();
                                    fragmentManager.beginTransaction().hide(homeFragment).commit();
                                    fragmentManager.beginTransaction().hide(reviewsFragment).commit();
                                    fragmentManager.beginTransaction().hide(compareFragment).commit();
                                    fragmentManager.beginTransaction().hide(storesNewFragment).commit();
                                    activeFragment = chatFragment;
                                }
                                return true;

                            case R.id.nav_settings:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getApplicationContext().getTheme()));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                } else {
                                    btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                                    btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                                }
                                if (activeFragment == storesNewFragment) {
                                    storesNewFragment.mWebview.loadUrl("https://reviews.shop-hub.example/the-best/");
                                } else {
                                    fragmentManager.beginTransaction().show(storesNewFragment).commit();
                                    fragmentManager.beginTransaction().hide(homeFragment).commit();
                                    fragmentManager.beginTransaction().hide(chatFragment).commit();
                                    fragmentManager.beginTransaction().hide(reviewsFragment).commit();
                                    fragmentManager.beginTransaction().hide(compareFragment).commit();
                                    activeFragment = storesNewFragment;
                                }
                                return true;

                            // Unknown item ids return false, so the bar does not mark that item as
                            // selected.
                            default:
                                return false;
                        }
                    }
                });

        //add the remaining sections, hidden, once the splash is almost over
        new Handler().postDelayed(new Runnable() {
            // Each section is added and hidden in the same transaction, so it never appears until
            // the navigation bar shows it.
            public void run() {
                // the app may have gone to the background, its state saved, before this runs
                fragmentManager.beginTransaction().add(R.id.main_frame, storesNewFragment, "5").hide(storesNewFragment).commitAllowingStateLoss();
                fragmentManager.beginTransaction().add(R.id.main_frame, compareFragment, "4").hide(compareFragment).commitAllowingStateLoss();
                fragmentManager.beginTransaction().add(R.id.main_frame, chatFragment, "3").hide(chatFragment).commitAllowingStateLoss();
                fragmentManager.beginTransaction().add(R.id.main_frame, reviewsFragment, "2").hide(reviewsFragment).commitAllowingStateLoss();
            }
        }, 4000);
    }

    // Animates the coupon button's background color from colorStart to colorEnd once over 15000
    // ms.
    private void startCouponButtonColorAnimation() {
        colorAnim = ObjectAnimator.ofInt(btnCoupon, "backgroundColor", colorStart, colorEnd);
        colorAnim.setDuration(15000);
        // ArgbEvaluator blends each color channel on its own; at 7500 ms each channel is about
        // halfway between its start and end values.
        colorAnim.setEvaluator(new ArgbEvaluator());
        // With a repeat count of 0 there is one pass, so the REVERSE mode set next never takes
        // effect.
        colorAnim.setRepeatCount(0);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        colorAnim.start();
    }

    // Rebuilds and shows the coupon popup from the cached tempCouponLink, with the same web view
    // setup AsyncTaskPostSplashActivity uses, but it shows the popup without checking the content.
    private void showCouponsPopupWindowWhenLinkIsValid() {

        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.coupon, null);
        // The popup is as wide as the section frame and as tall as the frame less the coupon
        // button's height; the last argument makes it focusable so it receives key events.
        popupWindow = new PopupWindow(container, mainFrame.getWidth(), mainFrame.getHeight() - (btnCoupon.getHeight()), true);
        // Dismissal restores the gift icon and the coupon-circle background, which is the
        // background the coupon click check requires before it sends a new request.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
            }
        });

        couponWebview = container.findViewById(R.id.couponsWebview);
        // The popup's own progress bar (pB5); this local shadows the share spinner field for the
        // rest of the method.
        ProgressBar pbar = container.findViewById(R.id.pB5);
        WebSettings webSettings = couponWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        couponWebview.getSettings().setBuiltInZoomControls(true);
        couponWebview.getSettings().setDisplayZoomControls(false);
        couponWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        couponWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        couponWebview.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // The bar appears when a load is below 100 and the bar is hidden, follows the value,
            // and hides at 100; a load reporting 30 then 100 shows it at 30 and then hides it.
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 100 && pbar.getVisibility() == ProgressBar.GONE) {
                    pbar.setVisibility(ProgressBar.VISIBLE);
                }
                pbar.setProgress(newProgress);
                if (newProgress == 100) {
                    pbar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        // A plain WebViewClient makes links load inside this web view instead of being handed to
        // another app.
        couponWebview.setWebViewClient(new WebViewClient());
        couponWebview.setScrollbarFadingEnabled(true);

        // Hardware layers are used from KitKat on; older versions draw the web view in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            couponWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            couponWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The cached HTML is rendered straight from the string, with no network request for the
        // body.
        couponWebview.loadDataWithBaseURL("", tempCouponLink, "text/html", "UTF-8", "");

        // Shown over the relative layout at offset 0, 0 with no gravity, which puts it at the top
        // left.
        popupWindow.showAtLocation(relativeLayout, Gravity.NO_GRAVITY, 0, 0);
        // The close icon marks the popup as open; the spinner is hidden and the button made
        // visible in case a request had swapped them.
        btnCoupon.setImageResource(R.drawable.baseline_close_black_48dp);
        progressBarCouponButton.setVisibility(View.GONE);
        btnCoupon.setVisibility(View.VISIBLE);

        // Any touch on the popup content dismisses the popup and, if the icon still shows close,
        // puts the gift icon back; returning false lets the touch go on to the view.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                if (btnCoupon.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.baseline_close_black_48dp).getConstantState()) {
                    btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                }
                return false;
            }
        });
    }

    // Pops the fragment back stack first; with an empty stack, a press at 0 s shows the toast, a
    // press at 3 s leaves, and a press at 8 s only shows the toast again.
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            // The flag is set before the toast and reset by a handler 7000 ms later, which gives
            // the window for the second press.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit.", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 7000);
        }
    }

    // Each pause starts a thread that sleeps 420000 ms, which is 7 minutes, and then calls
    // finish(). The field finishTimer keeps only the newest thread.
    @Override
    protected void onPause() {
        // start timer that finishes the activity after 7 minutes in background
        finishTimer = new Thread() {
            @Override
            public void run() {
                // An interrupt while sleeping jumps to the empty catch, so finish() is skipped and
                // the thread ends.
                try {
                    sleep(420000);
                    finish();
                } catch (InterruptedException e) {
                }
            }
        };
        // Started before the superclass pause; a second pause before a resume replaces the field
        // and leaves the older thread running without a reference.
        finishTimer.start();
        super.onPause();
    }

    // The pending timer is interrupted and joined before resuming, so its finish() cannot run
    // after the activity is back in front. finishTimer is cleared so a later resume does nothing.
    @Override
    protected void onResume() {
        // cancel the pending finish timer
        if (finishTimer != null){
            if(finishTimer.isAlive()){
                finishTimer.interrupt();
                try {
                    // join returns soon after the interrupt, because the sleeping thread leaves
                    // through its empty catch.
                    finishTimer.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            finishTimer = null;
        }
        super.onResume();
    }

    // A timer still pending when the activity goes is interrupted, so it does not hold it.
    @Override
    protected void onDestroy() {
        if (finishTimer != null) finishTimer.interrupt();
        super.onDestroy();
    }

    // Shows a full-screen dialog with the activity_main layout over the activity and dismisses it
    // after 4500 ms.
    public void showSplash() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.activity_main);
        // Cancelable, so the back key can close the splash before the timer does.
        dialog.setCancelable(true);
        dialog.show();

        //dismiss the splash after a delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 4500);
    }

    //Tavi.ly async task that shortens the current url and reloads it in the active section
    public class AsyncRefreshTaviLy extends AsyncTask<String, Void, String> {

        /**
         * Posts the form body "key=...&links=<encoded address>" to the shortener, joins the
         * response lines, reads the "links" field, and returns it as a bare link; a URL, network
         * or JSON failure is printed and returns null.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://tavi.ly/shorten_json.php");
                String key = "key=YOUR_TAVILY_API_KEY";
                String link = "&links=" + URLEncoder.encode(params[0], "UTF-8");
                String data = key + link;
                byte[] postData = data.getBytes(StandardCharsets.UTF_8);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the UTF-8 byte count of the body, which is the exact number of
                // bytes written below.
                con.setRequestProperty("Content-Length", String.valueOf(postData.length));
                // Output must be enabled before getOutputStream so the POST can carry a body.
                con.setDoOutput(true);
                con.getOutputStream().write(postData);
                // The reader is closed by try-with-resources on both a normal return and an
                // exception.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        // Each line is trimmed and joined with no separator, so the JSON is parsed
                        // from one string.
                        response.append(responseLine.trim());
                    }
                    System.out.println(response.toString());
                    JSONObject myObj = new JSONObject(response.toString());
                    System.out.println("url- " + myObj.getString("links"));
                    String links = myObj.getString("links");

                    // Drops two characters from each end and then turns each "\/" into "/"; for
                    // the value ["a\/b"], substring(2, 6) gives "a\/b", which then becomes "a/b".
                    String shortLink = links.substring(2, links.length() - 2);
                    shortLink = shortLink.replace("\\/", "/");
                    System.out.println(shortLink);
                    return shortLink;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread and loads the result into the web view of the section
         * activeFragment names, which can differ from the section that was visible at the click.
         */
        @Override
        protected void onPostExecute(String result) {
            if (activeFragment == homeFragment) {
                homeFragment.mWebview.loadUrl(result);
            } else if (activeFragment == reviewsFragment) {
                reviewsFragment.mWebview.loadUrl(result);
            } else if (activeFragment == chatFragment) {
                chatFragment.mWebview.loadUrl(result);
            } else if (activeFragment == compareFragment) {
                compareFragment.mWebview.loadUrl(result);
            } else if (activeFragment == storesNewFragment) {
                storesNewFragment.mWebview.loadUrl(result);
            }
        }
    }

    //Tavi.ly async task for Facebook share
    public class AsyncGetTaviLy extends AsyncTask<String, Void, String> {

        /**
         * Same request, parsing and null-on-failure rules as AsyncRefreshTaviLy.doInBackground;
         * only onPostExecute differs.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://tavi.ly/shorten_json.php");
                String key = "key=YOUR_TAVILY_API_KEY";
                String link = "&links=" + URLEncoder.encode(params[0], "UTF-8");
                String data = key + link;
                byte[] postData = data.getBytes(StandardCharsets.UTF_8);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Content-Length", String.valueOf(postData.length));
                con.setDoOutput(true);
                con.getOutputStream().write(postData);
                try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    System.out.println(response.toString());
                    JSONObject myObj = new JSONObject(response.toString());
                    System.out.println("url- " + myObj.getString("links"));
                    String links = myObj.getString("links");

                    String shortLink = links.substring(2, links.length() - 2);
                    shortLink = shortLink.replace("\\/", "/");
                    System.out.println(shortLink);
                    return shortLink;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The share intent is matched against the installed apps. When an app's package starts
         * with com.facebook.katana, the Facebook share dialog is used; otherwise one chooser is
         * started.
         */
        @Override
        protected void onPostExecute(String result) {
        // The share spinner is hidden before the null check, so a failed lookup also clears it.
        pbar.setVisibility(View.GONE);
        if (result == null) return; // no short link: nothing to share
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Lists the installed activities that accept a text/plain send, and the loop stops at the
        // first package that matches.
        for (final ResolveInfo app : getPackageManager().queryIntentActivities(shareIntent, 0)) {
            if (app.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(result))
                        .build();

                // When the dialog cannot show this content nothing is displayed, and the return
                // below still skips the chooser.
                if (shareDialog.canShow(shareLinkContent)) {
                    shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                }
                return;
            }
        }
        // The chosen app's activity is cleared from this task when the task is reset.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The short link goes in as the shared text, and the chooser lets the user pick any app
        // that handles the send.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, result);
        startActivity(Intent.createChooser(shareIntent, "Share Using"));
        }
    }

    ///Coupon check from website
    public class AsyncTaskPostSplashActivity extends AsyncTask<String, Void, String> {
        /**
         * Sends a GET to the coupon-check endpoint and returns the whole response body with its
         * line breaks removed, or null on a URL or network failure.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                String sUrl = params[0];
                // params[0] already carries the "url=" prefix and the encoded page address, so it
                // is appended as the query string.
                URL url = new URL("https://api.shop-hub.example/product_groups/checkLinkDealChrome?" + sUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                // The response is read with the platform default charset, unlike the shortener
                // tasks, which read UTF-8.
                BufferedReader bfr = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer stringBuffer = new StringBuffer();
                String line;
                while ((line = bfr.readLine()) != null) {
                    stringBuffer.append(line);
                }
                // The reader is closed only on the success path, before the body is returned.
                bfr.close();
                return stringBuffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Builds a new coupon popup for every answer, but shows it and fills the cache only for a
         * non-empty one; the spinner and button swap back in both cases.
         */
        @Override
        protected void onPostExecute(String couponLink) {

            /////////////////////////add popup after click of coupon button////////////////////////////////
            layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.coupon, null);
            // Same size and focus rules as the cached popup: the frame's width, and its height
            // less the coupon button's height.
            popupWindow = new PopupWindow(container, mainFrame.getWidth(), mainFrame.getHeight() - (btnCoupon.getHeight()), true);
            // Restores the gift icon and the coupon-circle background, so the next click can send
            // a new request.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                    btnCoupon.setBackgroundResource(R.drawable.circle_background_coupon);
                }
            });

            couponWebview = container.findViewById(R.id.couponsWebview);
            // The popup's own progress bar, which shadows the activity's share spinner inside this
            // method.
            ProgressBar pbar = container.findViewById(R.id.pB5);
            WebSettings webSettings = couponWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            couponWebview.getSettings().setBuiltInZoomControls(true);
            couponWebview.getSettings().setDisplayZoomControls(false);
            couponWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            couponWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSettings.setUseWideViewPort(true);
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            couponWebview.setWebChromeClient(new WebChromeClient() {
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }

                // The bar shows while a load is below 100 and hides when it reaches 100.
                public void onProgressChanged(WebView view, int newProgress) {
                    if (newProgress < 100 && pbar.getVisibility() == ProgressBar.GONE) {
                        pbar.setVisibility(ProgressBar.VISIBLE);
                    }
                    pbar.setProgress(newProgress);
                    if (newProgress == 100) {
                        pbar.setVisibility(ProgressBar.GONE);
                    }
                }
            });
            couponWebview.setWebViewClient(new WebViewClient());
            couponWebview.setScrollbarFadingEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                couponWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                couponWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // The answer body is rendered as HTML directly from the string before the method
            // decides whether to show the popup.
            couponWebview.loadDataWithBaseURL("", couponLink, "text/html", "UTF-8", "");

            // The popup is shown only for a non-null, non-empty answer. That answer is kept in
            // tempCouponLink, and tempCouponLinkCount is set to 1, so a later click reuses it
            // through showCouponsPopupWindowWhenLinkIsValid. The button comes back either way.
            if (couponLink != null && !couponLink.equals("")) {
                tempCouponLink = couponLink;
                tempCouponLinkCount = 1;
                popupWindow.showAtLocation(relativeLayout, Gravity.NO_GRAVITY, 0, 0);
                btnCoupon.setImageResource(R.drawable.baseline_close_black_48dp);
            }
            // Runs whether or not a popup was shown, so the button comes back after an empty or
            // failed answer.
            progressBarCouponButton.setVisibility(View.GONE);
            btnCoupon.setVisibility(View.VISIBLE);

            // A touch on the content dismisses the latest popup and turns the close icon back into
            // the gift icon; returning false lets the view handle the touch as well.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popupWindow.dismiss();
                    if (btnCoupon.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.baseline_close_black_48dp).getConstantState()) {
                        btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                    }
                    return false;
                }
            });
        }
    }
}
