/*
 * Shows a reviews site in an embedded WebView inside a fragment and, on product pages of three
 * shops, asks a deal service whether coupons exist, then restyles a coupon button that lives in
 * the host activity. onCreateView configures the WebView and binds a custom-tabs browser service.
 * It also installs a chrome client for the progress bar, a view client that routes links, and a
 * key listener for back. Finished page loads and back presses that match those shops both call
 * blink() and then start an AsyncTaskPostReviewsFragment, whose onPostExecute restyles the button.
 * The fragment needs a SplashActivity host whose layout holds the btn_coupon, pB10 and relative
 * views.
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

public class ReviewsFragment extends Fragment {
    /**
     * Package passed to bindCustomTabsService; the connection callback that builds the session
     * fires only once a service from this package binds.
     */
    public String CUSTOM_PACKAGE = "com.android.chrome";


    public WebView mWebview,couponWebview;
    public ProgressBar progressBarCouponButtonMainActivity;





    public LayoutInflater layoutInflater;
    public CustomTabsServiceConnection customTabsServiceConnection;

    public ImageView btnCoupon;
    public TextView couponTextReviews;

    public static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) "
                    + "AppleWebKit/535.19 (KHTML, like Gecko) "
                    + "Chrome/18.0.1025.166 Mobile Safari/535.19";
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    private CustomTabsIntent customTabsIntent;
    /**
     * Assigned by blink() and cancelled in onPostExecute when a coupon link arrives; it stays null
     * until blink() first runs.
     */
    private Animation anim=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reviews, container, false);
        couponTextReviews = view.findViewById(R.id.couponSearch1);


        // These two views come from the activity layout, not the fragment's, so the fragment must
        // be attached when this runs; the fragment only toggles and restyles them.
        btnCoupon = getActivity().findViewById(R.id.btn_coupon);
        progressBarCouponButtonMainActivity = getActivity().findViewById(R.id.pB10);
        couponTextReviews.setVisibility(View.INVISIBLE);


        //--------------------Native browser----------------------//
        customTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClientService) {
                // The session is created only once the Chrome service connects, and the intent
                // is then built again with it. The `warmup(0L)` call preloads the browser process.
                customTabsClient = customTabsClientService;
                customTabsClient.warmup(0L);
                customTabsSession = customTabsClient.newSession(null);
                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession).setShowTitle(true).setToolbarColor(Color.DKGRAY).build();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the client is cleared; the session and intent built from it keep their last
                // values.
                customTabsClient = null;
            }
        };

        //Binding to the Service
        CustomTabsClient.bindCustomTabsService(view.getContext(), CUSTOM_PACKAGE, customTabsServiceConnection);


        //Intent for launching the service
        customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                .setShowTitle(true)
                .setToolbarColor(Color.DKGRAY)
                .build();

        setHasOptionsMenu(true);



        final ProgressBar pbar = view.findViewById(R.id.pB2);
        // Cookies are switched on before the first load so the site's session survives between
        // pages.
        CookieManager.getInstance().setAcceptCookie(true);

        mWebview = view.findViewById(R.id.webViewReviews);
        final WebSettings webSettings = mWebview.getSettings();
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
        // The cache is also cleared in onPause and onDestroy, so pages are fetched again after
        // each pause.
        mWebview.clearCache(true);

        //progress  bar handler
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // The bar is shown only while it is hidden and loading is unfinished. For example, 40
            // while hidden shows it and sets 40, and 100 sets 100 and then hides it.
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100 && pbar.getVisibility() == View.GONE) {
                    pbar.setVisibility(View.VISIBLE);
                }
                pbar.setProgress(progress);
                if (progress == 100) {
                    pbar.setVisibility(View.GONE);
                }
            }
        });

        // Some shops open in a custom tab, all other links stay in the WebView
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every intercepted navigation hides the activity's progress bar and shows the
                // coupon button. For http and https links the activity's link counter is reset to
                // zero and the button gets the no-coupon look before any routing; only a later
                // deal lookup can switch it back.
                progressBarCouponButtonMainActivity.setVisibility(ProgressBar.GONE);
                btnCoupon.setVisibility(ImageView.VISIBLE);
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    ((SplashActivity) Objects.requireNonNull(getActivity())).tempCouponLinkCount = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    } else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                    // Matching is by substring anywhere in the URL, so a shop name inside a query
                    // parameter also matches, and the first matching branch wins, from top to
                    // bottom. These two shops open in the custom tab instead of the WebView.
                    if (url.contains("tomtop") ) {
                        customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
                        return true;
                    } else if (url.contains("asos") ) {
                        customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
                        return true;

                    }else if (url.contains("https://accounts.google.com")) {
                        // Sign-in pages load with the system's http.agent string instead of the
                        // WebView default; the setting is not reset, so later pages keep that
                        // agent too.
                        mWebview.getSettings().setUserAgentString(System.getProperty("http.agent"));
                        mWebview.loadUrl(url);

                        return true;

                    }
                    else if (url.contains("cloudstore") || url.contains("dealhub")
                            || url.contains("login") || url.contains("user")
                            || url.contains("support") ) {

                        // Hub, login, user and support pages load in place and hide the coupon
                        // text.
                        couponTextReviews.setVisibility(View.INVISIBLE);
                        mWebview.loadUrl(url);
                        return true;


                    }  else if(url.contains("tavi.ly")
                            || url.contains("banggood")
                            || url.contains("gearbest")  || url.contains("aliexpress")
                            || url.contains("geekbuying") || url.contains("dx.com")
                            || url.contains("lightinthebox") || url.contains("amazon")
                            || url.contains("cafago")) {


                        // Unlike the hub branch and the final branch, this one leaves
                        // couponTextReviews as it is and only loads the page in the WebView.
                        mWebview.loadUrl(url);
                        return true;


                    }else {
                        couponTextReviews.setVisibility(View.INVISIBLE);
                        mWebview.loadUrl(url);
                        return true;
                    }
                }
                // Schemes other than http and https end here; returning true means the WebView
                // loads nothing for them.
                return true;
            }

            public void onPageFinished(WebView view, String url){
                // On the two hub hosts, cookies are pushed to storage once a page finishes, which
                // keeps the login.
                if (url.contains("cloudstore.example") || url.contains("deals.dealhub.example")){
                    CookieSyncManager.getInstance().sync();
                    super.onPageFinished(view, url);

                }else {
                    // Reads the WebView's current URL rather than the url argument; a match on one
                    // of three shop names starts the blink and the deal lookup.
                    String currentUrl = mWebview.getUrl();
                    if (currentUrl.contains("banggood") ||
                            currentUrl.contains("gearbest") ||
                            currentUrl.contains("geekbuying")) {

                        blink();
                        new AsyncTaskPostReviewsFragment().execute("url=" + Uri.encode(currentUrl));
                    }

                }
            }
        });

        mWebview.setScrollbarFadingEnabled(true);
        // Hardware layers from KitKat on, software layers below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else{
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //---------------------- Cookies, including third-party ones --------------------
        CookieSyncManager.createInstance(getContext());
        // The sync manager must exist before onPageFinished calls its sync().
        CookieSyncManager.getInstance().startSync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies need this per-WebView call from Lollipop on.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview,true);
        }

        // Start page loaded once when the view is created.
        mWebview.loadUrl("https://reviews.dealhub.example/");

        mWebview.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // The key-up of back is consumed here, so the back key acts once per press
                // instead of twice.
                if(event.getAction() != KeyEvent.ACTION_DOWN)
                    return keyCode == KeyEvent.KEYCODE_BACK;

                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if(mWebview.canGoBack()){
                        mWebview.goBack();
                        // After goBack() the copied list's entry at getCurrentIndex() is checked;
                        // at index 0 the shop check and lookup are skipped.
                        WebBackForwardList mWebBackForwardList = mWebview.copyBackForwardList();
                        if (mWebBackForwardList.getCurrentIndex() > 0) {
                            int itemIndex = mWebBackForwardList.getCurrentIndex();
                            String url = mWebBackForwardList.getItemAtIndex(itemIndex).getUrl();
                            if (url.contains("banggood") ||
                                    url.contains("gearbest") ||
                                    url.contains("geekbuying")) {

                                blink();
                                new AsyncTaskPostReviewsFragment().execute("url=" + Uri.encode(url));

                            }

                        }
                    }else{
                        if (getActivity() != null) {
                            // With no history left, back is handed to the activity, if the
                            // fragment still has one.
                            getActivity().onBackPressed();
                        }
                    }
                    return true;
                }
                return false;
            }
        });


        return view;
    }



    /**
     * Returns true when getPackageInfo finds the package and false on NameNotFoundException; flags
     * 0 asks for no extra package details.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's own work along with the fragment.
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
        // Pairs with the bindCustomTabsService call in onCreateView, so the service binding lasts
        // as long as the view.
        getContext().unbindService(customTabsServiceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebview.clearCache(true);
    }



    /**
     * Makes couponTextReviews visible, starts a reversing fade-in on it, then sets it invisible
     * again. At 400 ms per pass with repeat count 10 there are 11 passes, about 4.4 s after a 20
     * ms offset.
     */
    private void blink(){
        couponTextReviews.setVisibility(View.VISIBLE);
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(10);
        couponTextReviews.startAnimation(anim);
        couponTextReviews.setVisibility(View.INVISIBLE);

    }

    /**
     * Gives the button the coupon background and drops it from 100 px above into place with a
     * bounce; repeat count 2 means three 1.2 s drops.
     */
    private void couponAnimation() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon, getActivity().getApplicationContext().getTheme()));
        }else {
            btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon));

        }

        ObjectAnimator animation=ObjectAnimator.ofFloat(btnCoupon, "translationY", -100f, 0f);
        animation.setDuration(1200);
        animation.setInterpolator(new BounceInterpolator());
        animation.setRepeatCount(2);
        animation.start();


    }

    /**
     * This runs the deal lookup off the UI thread, takes "url=<encoded page url>" as its single
     * parameter, and updates the coupon button with the outcome.
     */
    public class AsyncTaskPostReviewsFragment extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            InputStream is;
            String result = null;
            try {

                // Only params[0] is read; both call sites pass "url=" plus the encoded page URL.
                String urlParameters = params[0];
                // The parameter is concatenated as it is into the query, so it must already be in
                // key=value form, with the value encoded.
                URL url = new URL("https://api.dealhub.example/product_groups/checkDealExists?from=productpage&banggood_cats=&" + urlParameters);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                is = urlConnection.getInputStream();

                InputStreamReader streamReader = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(streamReader);

                // The response is a single line of JSON
                // Only the first line is parsed. A multi-line body would reach `JSONObject`
                // truncated and end in the `JSONException` branch with a null result.
                String response = reader.readLine();
                // readLine() returns null when the body has no content, so nothing is parsed.
                if (response == null) return null; // an empty answer
                JSONObject json = new JSONObject(response);
                System.out.println("result after Reading JSON Response");

                // getString and getBoolean throw JSONException when a key is missing, which also
                // leaves the result null.
                String tempApiLink = json.getString("api_link");
                System.out.println("url- " + tempApiLink);
                boolean hasCoupons = json.getBoolean("has_coupons");
                // For example, {"api_link":"x","has_coupons":true} gives "x", and the same body
                // with false gives "".
                if (hasCoupons) {
                    result = tempApiLink;

                } else {
                    result = "";
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            } catch (JSONException e) {

                e.printStackTrace();
            }

            // The result is null on an empty answer or after any network, URL or JSON exception,
            // "" when "has_coupons" is false, and the "api_link" value when it is true.
            // `onPostExecute` treats these three cases differently, so the sentinel values must
            // stay distinct.
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            if (getActivity() == null) return; // the fragment has left its activity


            // The button is fetched again from the activity's relative layout on each result,
            // which replaces the field set in onCreateView.
            View relativeLayout = getActivity().findViewById(R.id.relative);
            btnCoupon = relativeLayout.findViewById(R.id.btn_coupon);
            // A null result leaves the button as it is.
            if (result != null) {
                // An empty string means the service answered with no coupons.
                if (result.equals("")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    } else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                } else {
                    // anim is never null here in the shown flow, because both execute sites call
                    // blink() just before starting the task.
                    anim.cancel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                    } else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_giftcard);
                    }
                }
            }
        }
    }

}
