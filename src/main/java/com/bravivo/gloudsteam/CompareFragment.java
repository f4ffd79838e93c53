/*
 * Hosts a WebView screen that routes taps on links and, on some store product pages, asks a deals
 * service whether coupons exist, then restyles a coupon button owned by the host activity.
 * onCreateView wires everything up: it binds a Custom Tabs service for links opened outside the
 * WebView, configures the WebView, and installs clients that route URLs, track load progress and
 * start the coupon check when a page finishes or on back navigation. The check runs in
 * AsyncTaskPostCompareFragment, whose result is applied on the main thread. blink sets the shared
 * anim field, which the result handler cancels. The lifecycle methods pause, resume and clear the
 * WebView and unbind the service.
 */
package com.bravivo.gloudsteam;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its host activity to be a SplashActivity whose layout holds btn_coupon, pB10 and
 * relative, because the cast and those lookups go through getActivity().
 */
public class CompareFragment extends Fragment
{
    public WebView mWebview;
    public WebView couponWebview;
    public ImageView btnCoupon;
    public TextView couponText;
    public LayoutInflater layoutInflater;
    public ProgressBar progressBarCouponButtonMainActivity;
    /**
     * Package whose Custom Tabs service is bound in onCreateView; if that bind never connects,
     * customTabsIntent stays the one built right after binding.
     */
    public String CUSTOM_PACKAGE = "com.android.chrome";
    public static final  String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
    /**
     * Set by each blink call and cancelled by the task result when coupons are found; it holds
     * only the most recent blink animation.
     */
    private Animation anim = null;
    private CustomTabsIntent customTabsIntent;
    public CustomTabsServiceConnection customTabsServiceConnection;
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_compare, container, false);
        
        // couponText belongs to this fragment's layout and starts hidden; only blink makes it
        // visible.
        couponText = view.findViewById(R.id.couponSearch3);
        // These two views come from the activity layout, not the inflated one, so the host must
        // already have set its content view with these IDs.
        btnCoupon = getActivity().findViewById(R.id.btn_coupon);
        progressBarCouponButtonMainActivity = getActivity().findViewById(R.id.pB10);
        couponText.setVisibility(View.INVISIBLE);
        
        // Once connected, the callback warms up the browser, opens a session and rebuilds
        // customTabsIntent on that session, so links launched afterwards use it.
        customTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                customTabsClient = client;
                customTabsClient.warmup(0);
                customTabsSession = customTabsClient.newSession(null);
                // the intent below was built before the session existed
                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession).setShowTitle(true).setToolbarColor(Color.DKGRAY).build();
            }
        
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the client is dropped; the session and the intent built on it stay in
                // place.
                customTabsClient = null;
            }
        };
  
        // The bind is asynchronous, so on first creation customTabsSession is still unset when the
        // next line runs.
        CustomTabsClient.bindCustomTabsService(view.getContext(), CUSTOM_PACKAGE, customTabsServiceConnection);
        // Building an intent now keeps customTabsIntent non-null when a link is routed before the
        // service connects.
        customTabsIntent = new CustomTabsIntent.Builder(customTabsSession).setShowTitle(true).setToolbarColor(Color.DKGRAY).build();
        setHasOptionsMenu(true);
        // pbar is captured by the chrome client below and tracks page load progress.
        ProgressBar pbar = view.findViewById(R.id.pB4);
        CookieManager.getInstance().setAcceptCookie(true);
        mWebview = view.findViewById(R.id.webViewCompare);
        
        final WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Cache is cleared here, in onPause and in onDestroy, so resources are fetched again after
        // each of these points.
        mWebview.clearCache(true);
        
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
            
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Example: a new load reporting 30 with the bar gone makes it visible and sets 30;
                // reporting 100 sets it full and then hides it, so the bar shows only during
                // loads.
                if (progress < 100 && pbar.getVisibility() == View.GONE) pbar.setVisibility(View.VISIBLE);
                pbar.setProgress(progress);
                if (progress == 100) pbar.setVisibility(View.GONE);
            }
        });

        mWebview.setWebViewClient(new WebViewClient()
        {
            
            // Every in-page navigation lands here. Non-http(s) schemes are swallowed: the method
            // returns true and nothing loads. For http(s) the host's tempCouponLinkCount is reset
            // to 0 and the button gets its no-coupon look before routing. Every path returns true,
            // so the WebView never navigates by itself and pages it keeps are loaded with loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The activity's spinner for the coupon button is hidden and the button is shown
                // on each navigation, whatever the scheme.
                progressBarCouponButtonMainActivity.setVisibility(View.GONE);
                btnCoupon.setVisibility(View.VISIBLE);
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    ((SplashActivity) Objects.requireNonNull(getActivity())).tempCouponLinkCount = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                    else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                    
                    // Branches are tested in order and the first substring match anywhere in the
                    // URL wins. For example, a store URL whose path holds "user" goes to the
                    // branch that hides couponText, never to the store branch.
                    if (url.contains("tomtop")) {
                        // URLs containing these two names open in a Custom Tab outside the WebView
                        // instead of loading here.
                        customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
                    }
                    else if (url.contains("asos")) {
                        customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
                        return true;
                    }
                    else if (url.contains("gplus") || url.contains("https://accounts.google.com")) {
                        // For the sign-in URLs the WebView switches to the system http.agent
                        // string before loading, and that agent stays set for every later page.
                        mWebview.getSettings().setUserAgentString(System.getProperty("http.agent"));
                        mWebview.loadUrl(url);
                    }
                    else if (url.contains("glouds") || url.contains("zuzu") || url.contains("login") || url.contains("user") || url.contains("support")){
                        couponText.setVisibility(View.INVISIBLE);
                        mWebview.loadUrl(url);
                    }
                    else if (url.contains("tavi.ly") || url.contains("banggood") || url.contains("gearbest") || url.contains("aliexpress") || url.contains("geekbuying") || url.contains("dx.com") || url.contains("lightinthebox") || url.contains("amazon") || url.contains("cafago")) {
                        mWebview.loadUrl(url);
                    }
                        else {
                            couponText.setVisibility(View.INVISIBLE);
                            mWebview.loadUrl(url);
                        }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Pages from these two sites flush cookies to storage and never start a coupon
                // check.
                if (url.contains("glouds.com") || url.contains("zuzu.deals")) {
                    CookieSyncManager.getInstance().sync();
                    super.onPageFinished(view, url);
                }
                else {
                    // The store test reads the WebView's current URL, not the url argument.
                    final String mUrl = mWebview.getUrl();
                    // Only these three store names start the check. The blink runs while the
                    // request is in flight, and a coupon result cancels it.
                    if (mUrl.contains("banggood") || mUrl.contains("gearbest") || mUrl.contains("geekbuying")) {
                        //Blink coupon text on the corner
                        blink();
                        // The page URL is encoded as the "url" query parameter, so its own '&' or
                        // '#' stays in the value.
                        new AsyncTaskPostCompareFragment().execute("url=" + Uri.encode(mUrl));
                    }
                }
            }
        });

        mWebview.setScrollbarFadingEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // createInstance has to run before getInstance, which onPageFinished also calls; it
        // happens here before the first loadUrl.
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager.getInstance().startSync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted for this WebView on Lollipop and up, where the
            // per-WebView setting exists.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);
        }
        // Start page loaded on creation; every later navigation passes through the client above.
        mWebview.loadUrl("https://www.facebook.com/groups/sample.group/");
        
        mWebview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN reaches the back handling below; the key-up of back is consumed
                // with it.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return keyCode == KeyEvent.KEYCODE_BACK;
                // Back walks the WebView history when it can; at the start of the history it
                // passes the press to the activity's onBackPressed instead.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(mWebview.canGoBack()) {
                        mWebview.goBack();
                        // The entry at the copied list's current index is tested; when that index
                        // is 0 no check runs.
                        WebBackForwardList mWebBackForwardList = mWebview.copyBackForwardList();
                        if (mWebBackForwardList.getCurrentIndex() > 0) {
                            String mUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
                            // Same three-store test and coupon check as in onPageFinished, so
                            // returning to a product page checks it again.
                            if (mUrl.contains("banggood") || mUrl.contains("gearbest") || mUrl.contains("geekbuying")) {
                                //Blink coupon text on the corner
                                blink();
                                new AsyncTaskPostCompareFragment().execute("url=" + Uri.encode(mUrl));
                            }
                        }
                    }
                    else if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                    return true;
                }
                // Other keys fall through to normal handling.
                return false;
            }
        });
        return view;
    }
    
    /**
     * Returns true when the package manager knows the package and false when the lookup throws
     * NameNotFoundException; flag 0 asks for no extra info.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // The WebView is paused with the fragment and its cache cleared, so the next resume
        // fetches resources again.
        mWebview.onPause();
        mWebview.clearCache(true);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        mWebview.onResume();
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unbinds the connection bound in onCreateView; each new view binds again, so bind and
        // unbind stay paired per view.
        getContext().unbindService(customTabsServiceConnection);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mWebview.clearCache(true);
    }
    
    /**
     * Fades couponText from transparent to opaque over 400 ms after a 20 ms offset, then runs 10
     * reversed repeats: 11 passes in all, about 4.4 s of fading in and out.
     */
    private void blink()  {
            couponText.setVisibility(View.VISIBLE);
            // A new animation is stored in anim on every call so onPostExecute can cancel the
            // latest one.
            anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(400); //You can manage the blinking time with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(10);
            couponText.startAnimation(anim);
            couponText.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Gives the button its coupon background and drops it from 100 px above its place back down
     * with a bounce: 1200 ms per run plus 2 repeats, 3.6 s in all.
     */
    private void couponAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon, getActivity().getApplicationContext().getTheme()));
        }
        else {
            btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon));
        }
        ObjectAnimator animation = ObjectAnimator.ofFloat(btnCoupon, "translationY", -100f, 0f);
        animation.setDuration(1200);
        animation.setInterpolator(new BounceInterpolator());
        animation.setRepeatCount(2);
        animation.start();
    }
    
    /**
     * Asks the deals endpoint whether the given product page has coupons. The result is the coupon
     * link when coupons exist, "" when none exist, and null on an empty answer or any URL, network
     * or JSON error.
     */
    public class AsyncTaskPostCompareFragment extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            URL url = null;
            try {
                // params[0] must already be formatted as "url=<encoded page>". It is appended after
                // the fixed query parameters.
                String urlParameters = params[0];
                url = new URL("https://deals-api.example/product_groups/checkDealExists?from=productpage&banggood_cats=&" + urlParameters);
                
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                InputStream in = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                
                // Only the first line is read, so the whole JSON object must arrive on one line; a
                // body split over lines fails to parse and ends as null.
                String json = reader.readLine();
                if (json == null) return null; // an empty answer
                JSONObject obj = new JSONObject(json);
                System.out.println("result after Reading JSON Response");
                // api_link is read here before has_coupons is checked, so an answer without
                // api_link throws JSONException and yields null even when no coupons exist.
                System.out.println("url- " + obj.getString("api_link"));
                boolean hasCoupons = obj.getBoolean("has_coupons");
                // Example: {"has_coupons":true,"api_link":"L"} returns L; with has_coupons false
                // it returns "".
                if (hasCoupons) {
                    return obj.getString("api_link");
                } else {
                    return "";
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after one of the caught exceptions.
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (getActivity() == null) return; // the fragment has left its activity
    
            // The button is looked up again under the activity's relative view and stored back
            // into the shared field.
            View rootView = getActivity().findViewById(R.id.relative);
            btnCoupon = rootView.findViewById(R.id.btn_coupon);
            // A null result leaves the button as shouldOverrideUrlLoading last set it.
            if(result != null) {
                // An empty string means no coupons: the no-coupon background and icon are set
                // again.
                if(result.equals("")) {
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                    else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                }
                else {
                    // Stop the blinking
                    anim.cancel();
                    // Any non-empty link switches the button to the coupon background and
                    // gift-card icon; the link value itself is not used here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                    }
                    else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                    }
                }
            }
        }
    }
}
