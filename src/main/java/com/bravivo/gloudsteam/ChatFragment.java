/*
 * Shows a chat web page in a WebView and, when the user reaches certain shop pages, asks a deal
 * endpoint whether that page has coupons, then recolours a coupon button that lives in the host
 * activity. onCreateView binds a Custom Tabs service, configures the WebView and installs three
 * callbacks: a chrome client driving a progress bar, a view client that routes clicked links and
 * starts lookups on finished shop pages, and a key listener that walks the WebView history on
 * back. Each lookup runs in AsyncTaskPostChatFragment, whose result sets the button's background
 * and icon, while blink flashes a hint text. The button and a progress bar are found through the
 * activity, so the activity's layout must hold them before this view is created.
 */
package com.bravivo.gloudsteam;

import android.animation.ObjectAnimator;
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
 * A simple {@link Fragment} subclass.
 */
public class ChatFragment extends Fragment {

    /**
     * Holds the most recent blink animation and is null until blink first runs; every lookup is
     * started right after blink, so onPostExecute can cancel it when a coupon is found.
     */
    private Animation anim = null;
    public LayoutInflater layoutInflater;
    public WebView couponWebview;
    public WebView mWebview;
    public TextView couponText;
    public ImageView btnCoupon;
    public ProgressBar progressBarCouponButtonMainActivity;
    /**
     * Used to open tomtop and asos links; it is rebuilt with a session once the Custom Tabs
     * service connects.
     */
    private CustomTabsIntent customTabsIntent;
    private CustomTabsSession customTabsSession;
    private CustomTabsClient customTabsClient;
    public CustomTabsServiceConnection customTabsServiceConnection;
    /**
     * Package of the browser whose Custom Tabs service is bound in onCreateView.
     */
    public String CUSTOM_PACKAGE = "com.android.chrome";
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";

    public ChatFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // couponText comes from this fragment's layout, while the coupon button and its progress
        // bar come from the activity's view tree.
        couponText = view.findViewById(R.id.couponSearch2);
        btnCoupon = getActivity().findViewById(R.id.btn_coupon);
        progressBarCouponButtonMainActivity = getActivity().findViewById(R.id.pB10);
        // The hint stays hidden until blink shows it for a shop page.
        couponText.setVisibility(View.INVISIBLE);

        customTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                customTabsClient = client;
                // Warms up the browser, then creates a session and replaces the session-less
                // intent with one tied to it, so later launches go through this session.
                customTabsClient.warmup(0L);
                customTabsSession = customTabsClient.newSession(null);
                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession).setShowTitle(true).setToolbarColor(Color.DKGRAY).build();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the client is cleared; the session and intent built earlier stay in place.
                customTabsClient = null;
            }
        };
        // onDestroyView unbinds with this same connection object, so the field must not be
        // replaced in between.
        CustomTabsClient.bindCustomTabsService(view.getContext(), CUSTOM_PACKAGE,customTabsServiceConnection);
        // customTabsSession is normally still null here, because binding connects asynchronously,
        // so this intent is built without a session and built again in the callback.
        customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                .setShowTitle(true)
                .setToolbarColor(Color.DKGRAY)
                .build();

        setHasOptionsMenu(true);

        // Final because the chrome client below captures it.
        final ProgressBar pbar = view.findViewById(R.id.pB3);
        CookieManager.getInstance().setAcceptCookie(true);
        mWebview = view.findViewById(R.id.webViewChat);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Passing true clears the disk cache files as well as the memory cache.
        mWebview.clearCache(true);
        mWebview.setWebChromeClient(new WebChromeClient() {

            // Defers to the default handling of JavaScript alerts.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Example: progress 30 with the bar gone shows the bar and sets it to 30; progress
                // 100 sets 100 and hides it, and the next load below 100 shows it again.
                if (newProgress < 100 && pbar.getVisibility() == ProgressBar.GONE) {
                    pbar.setVisibility(ProgressBar.VISIBLE);
                }
                pbar.setProgress(newProgress);
                if (newProgress == 100) {
                    pbar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link click first resets the activity's coupon button: its spinner is
                // hidden and the button shown.
                progressBarCouponButtonMainActivity.setVisibility(View.GONE);
                btnCoupon.setVisibility(View.VISIBLE);

                // Only http and https links are handled; any other scheme is dropped, because the
                // method returns true without loading anything.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    ((SplashActivity) Objects.requireNonNull(getActivity())).tempCouponLinkCount =0;
                    // From Lollipop on, the drawable is resolved against the application theme;
                    // older versions use the untheemed overload.
                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().
                                getDrawable(R.drawable.circle_background_no_coupon,
                                        getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                    else{
                        btnCoupon.setBackground(getResources().
                                getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }

                    // The checks run in order and the first match wins: tomtop and asos open in a
                    // Custom Tab, Google sign-in links switch the WebView to the device's default
                    // user agent, and everything else loads in the WebView.
                    if (url.contains("tomtop")) {

                        customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));

                    }
                    else if (url.contains("asos")){
                        customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
                    }
                    else if (url.contains("gplus") || url.contains("https://accounts.google.com"))
                    {
                        // The changed user agent stays on the WebView for all later loads.
                        mWebview.getSettings().setUserAgentString(System.getProperty("http.agent"));
                        mWebview.loadUrl(url);
                    }
                    else if (!url.contains("glouds") && !url.contains("dealhub") && !url.contains("login") && !url.contains("user") && !url.contains("support")){

                        // shop links stay in the webview and keep the coupon hint
                        if (url.contains("tavi.ly") || url.contains("banggood") || url.contains("gearbest") ||
                           url.contains("aliexpress") || url.contains("geekbuying") || url.contains("dx.com") ||
                           url.contains("lightinthebox") || url.contains("amazon") || url.contains("cafago")) {
                            mWebview.loadUrl(url);
                        }

                        else {
                            // Non-shop links hide the coupon hint before loading.
                            couponText.setVisibility(View.INVISIBLE);
                            mWebview.loadUrl(url);
                        }
                    }
                    else{
                        couponText.setVisibility(View.INVISIBLE);
                        mWebview.loadUrl(url);
                    }
                }
                // Returning true stops the WebView loading the URL itself, so each load above
                // happens only through an explicit loadUrl.
                return true;

            }
            @Override
            public void onPageFinished(WebView view, final String url) {
                // On these two hosts cookies are flushed to storage and no coupon lookup runs.
                if(url.contains("reviews.dealhub.example") || url.contains("deals.dealhub.example")) {
                    CookieSyncManager.getInstance().sync();
                    super.onPageFinished(view, url);
                }
                else{
                    // Checks the WebView's current URL rather than the url argument passed to this
                    // callback.
                    String currentURL = mWebview.getUrl();
                    if (currentURL.contains("banggood") || currentURL.contains("gearbest")  || currentURL.contains("geekbuying")){
                        // Starts the hint animation first so that anim exists before the lookup
                        // result arrives.
                        blink();
                        // Lookup key is the full page URL, encoded and prefixed with "url=",
                        // appended as a query parameter to the deal check endpoint.
                        new AsyncTaskPostChatFragment().execute("url=" + Uri.encode(currentURL));
                    }
                }

            }

        });
        mWebview.setScrollbarFadingEnabled(true);

        // KitKat and later render the WebView on a hardware layer, older versions on a software
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        } else {
            // older android version, disable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // createInstance must run before getInstance; the sync call in onPageFinished relies on
        // this having happened, and pages finish only after the initial load started below.
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager.getInstance().startSync();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Lets pages in this WebView set and read third-party cookies, which Lollipop does not
            // allow by default.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview,true);
        }

        // Starting page of the chat; every later navigation passes through the WebViewClient
        // above.
        final String url = "https://chat.dealhub.example/";
        mWebview.loadUrl(url);

        mWebview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key-up of back is swallowed, so it never reaches other handlers.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return keyCode == KeyEvent.KEYCODE_BACK;

                // Back goes one step back in WebView history when possible, otherwise it is handed
                // to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mWebview.canGoBack()) {
                        mWebview.goBack();

                        // Reads the entry at the list's current index; index 0, the first page in
                        // history, is skipped, and a shop page found here starts the same lookup
                        // as onPageFinished.
                        WebBackForwardList mWebBackForwardList = mWebview
                                .copyBackForwardList();
                        if (mWebBackForwardList.getCurrentIndex() > 0) {
                            String currPosition = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
                            if (currPosition.contains("banggood") || currPosition.contains("gearbest")||  currPosition.contains("geekbuying")){
                                blink();
                                new AsyncTaskPostChatFragment().execute("url=" + Uri.encode(currPosition));
                            }
                        }
                    } else {
                        if (getActivity() != null)
                            getActivity().onBackPressed();
                    }
                    // Back is always consumed once handled; every other key returns false and
                    // reaches other handlers.
                    return true;
                }

                return false;

            }
        });

        return view;
    }

    /**
     * Reports whether packageName is installed: getPackageInfo throws NameNotFoundException when
     * the package is absent.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Pauses WebView processing and empties its cache whenever the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        mWebview.onPause();
        mWebview.clearCache(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebview.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with bindCustomTabsService in onCreateView.
        getContext().unbindService(customTabsServiceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebview.clearCache(true);
    }

    /**
     * Shows couponText, then fades it in from alpha 0 to 1 over 400 ms, reversing direction on
     * each of 10 repeats, 11 passes in all; the view is marked invisible right after the animation
     * starts.
     */
    private void blink(){
        couponText.setVisibility(View.VISIBLE);
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(10);
        couponText.startAnimation(anim);
        couponText.setVisibility(View.INVISIBLE);
    }

    /**
     * Gives the coupon button its coupon background and bounces it from 100 px above its place
     * back down over 1200 ms, repeated twice for three bounces.
     */
    private void couponAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon, getActivity().getApplicationContext().getTheme()));
        }
        else {//dont need to set thme android<21
            btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon));

        }
        ObjectAnimator objectAnimatorTranslationY = ObjectAnimator.ofFloat(btnCoupon, "translationY", -100f, 0f);
        objectAnimatorTranslationY.setDuration(1200);
        objectAnimatorTranslationY.setInterpolator(new BounceInterpolator ());
        objectAnimatorTranslationY.setRepeatCount(2);
        objectAnimatorTranslationY.start();
    }

    /**
     * Looks up whether the page passed in has coupons and updates the activity's coupon button on
     * the UI thread.
     */
    public class AsyncTaskPostChatFragment extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                // Expects exactly one argument, already in "key=value" form with the value encoded.
                String urlParameters  = strings[0];
                URL url = new URL("https://api.dealhub.example/product_groups/checkDealExists?from=productpage&banggood_cats=&"+urlParameters);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream responseStream = urlConnection.getInputStream();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(responseStream));
                // Only the first line of the response is parsed, so the JSON must arrive on one
                // line.
                String line = streamReader.readLine();
                if (line == null) return null; // an empty answer
                JSONObject jsonObject = new JSONObject(line);
                System.out.println ("result after Reading JSON Response");
                // getString throws JSONException when api_link is absent, even if has_coupons is
                // false, and the task then returns null.
                System.out.println ("url- "+jsonObject.getString("api_link"));
                boolean hasCoupon = jsonObject.getBoolean("has_coupons");

                // Returns the api_link when coupons exist and an empty string when none do; an
                // empty answer or any network or JSON error returns null.
                return hasCoupon? jsonObject.getString("api_link") : "";
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(final String s) {
            // getActivity() is null if the fragment detached while the request ran; the answer is
            // then dropped.
            if (getActivity() == null) return;
            // Fetches the button again from the activity's relative view, replacing the reference
            // found in onCreateView.
            View rootView = getActivity().findViewById(R.id.relative);
            btnCoupon = rootView.findViewById(R.id.btn_coupon);

            // A null result leaves the button as it is; an empty string means no coupons and shows
            // the no-coupon look.
            if ( s!= null) {
                if (s.equals("")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().
                                getDrawable(R.drawable.circle_background_no_coupon,
                                        getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    } else {
                        btnCoupon.setBackground(getResources().
                                getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }

                } else {
                    // A coupon was found, so the hint animation is stopped and the button switches
                    // to the gift card icon.
                    anim.cancel();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().
                                getDrawable(R.drawable.circle_background_coupon,
                                        getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                    } else {
                        btnCoupon.setBackground(getResources().
                                getDrawable(R.drawable.circle_background_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                    }
                }
            }
        }

    }
}
