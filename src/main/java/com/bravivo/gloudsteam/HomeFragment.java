/*
 * Shows a deal site in a WebView and decides, per clicked link, whether it opens in a Chrome
 * Custom Tab or loads in the WebView itself. When a page from certain shops finishes loading, or
 * Back returns to one, it starts a blinking hint and an AsyncTask that asks a deal service about
 * coupons. The task's answer switches the activity's coupon button between its coupon and
 * no-coupon look. The WebView callbacks, the Back handler and the task share btnCoupon,
 * couponText, anim and customTabsIntent, and blink() must run before a task is started so that
 * anim is set when a coupon answer arrives.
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

public class HomeFragment extends Fragment  {
    public WebView mWebview;
    public WebView couponWebview;
    public TextView couponText;
    public ImageView btnCoupon;
    public ProgressBar progressBarCouponButtonMainActivity;
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";

    public LayoutInflater layoutInflater;
    /**
     * Package whose Custom Tabs service is bound in onCreateView and unbound in onDestroyView.
     */
    public String CUSTOM_PACKAGE = "com.android.chrome";
    public CustomTabsServiceConnection customTabsServiceConnection;
    private CustomTabsSession customTabsSession;
    private CustomTabsClient customTabsClient;
    private CustomTabsIntent customTabsIntent;
    /**
     * Set by blink() and cancelled in onPostExecute when a coupon is found; null until the first
     * blink.
     */
    private Animation anim = null;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home,
                container, false);
        couponText = view.findViewById(R.id.couponSearch);
        // btnCoupon is located in the activity, not in this fragment
        btnCoupon = getActivity().findViewById(R.id.btn_coupon);
        // Lives in the activity layout; it is hidden on every link the WebView intercepts.
        progressBarCouponButtonMainActivity = getActivity().findViewById(R.id.pB10);
        // The coupon hint stays hidden until blink() shows it.
        couponText.setVisibility(View.INVISIBLE);

        // The client and session are filled in only when the service connects, which happens
        // asynchronously after bindCustomTabsService returns; the intent is then built again with
        // that session.
        customTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                customTabsClient = client;
                // Asks the browser to start its process ahead of time so the first tab opens
                // faster; 0L passes no flags.
                customTabsClient.warmup(0L);
                // A null callback means the session reports no navigation events back.
                customTabsSession = customTabsClient.newSession(null);
                customTabsIntent = new CustomTabsIntent.Builder(customTabsSession).setShowTitle(true).setToolbarColor(Color.DKGRAY).build();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the client is dropped; the session and the last built intent stay in place.
                customTabsClient = null;
            }
        };
        CustomTabsClient.bindCustomTabsService(view.getContext(), CUSTOM_PACKAGE, customTabsServiceConnection);
        // customTabsSession is read here right after binding, before onCustomTabsServiceConnected
        // can have run, so this first intent has no session until the service connects.
        customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                .setShowTitle(true)
                .setToolbarColor(Color.DKGRAY)
                .build();

        setHasOptionsMenu(true);



        // Final so the chrome client below can update this bar.
        final ProgressBar pbar = view.findViewById(R.id.pB1);
        mWebview = view.findViewById(R.id.webViewHome);
        WebSettings webSetting = mWebview.getSettings();
        webSetting.setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSetting.setDomStorageEnabled(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setUseWideViewPort(true);
        webSetting.setSaveFormData(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // The true argument also removes cached files on disk, not only the in-memory cache.
        mWebview.clearCache(true);


        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // Progress runs from 0 to 100; for example, 40 with the bar hidden makes it visible
            // and sets 40, and 100 sets the value then hides it again.
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100 && pbar.getVisibility() == ProgressBar.GONE) {
                    pbar.setVisibility(ProgressBar.VISIBLE);

                }
                pbar.setProgress(progress);
                if (progress == 100) {
                    pbar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each intercepted link resets the activity's spinner, the button, the link count
                // and the no-coupon look before routing.
                progressBarCouponButtonMainActivity.setVisibility(View.GONE);
                btnCoupon.setVisibility(View.VISIBLE);
                // A link with any other scheme is neither loaded nor handed on, because the method
                // still returns true below.
                if (url.startsWith("http:") || url.startsWith("https:")) {

                    ((SplashActivity) Objects.requireNonNull(getActivity())).tempCouponLinkCount = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    } else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }

                    if (url.contains("tomtop")) {
                        // Opens the link with whatever intent exists now, which carries a session
                        // only once the service has connected.
                        customTabsIntent.launchUrl(view.getContext(),
                                Uri.parse(url));
                    } else if (url.contains("asos")) {
                        customTabsIntent.launchUrl(view.getContext(),
                                Uri.parse(url));
                    } else if (url.contains("gplus") || url.contains("https://accounts.google.com")) {
                        // The device's default user agent stays on the WebView for all later
                        // loads, not just this sign-in page.
                        mWebview.getSettings().setUserAgentString(System.getProperty("http.agent"));
                        mWebview.loadUrl(url);
                    } else if (url.contains("glouds") || url.contains("zuzu") || url.contains("login") || url.contains("user") || url.contains("support")) {
                        couponText.setVisibility(View.INVISIBLE);
                        mWebview.loadUrl(url);
                    } else if (url.contains("tavi.ly") || url.contains("banggood") || url.contains("gearbest") || url.contains("aliexpress") || url.contains("geekbuying")|| url.contains("dx.com") || url.contains("lightinthebox") || url.contains("amazon") || url.contains("cafago")) {
                        // Unlike the other branches, the hint's visibility is left as it was.
                        mWebview.loadUrl(url);

                    } else {
                        couponText.setVisibility(View.INVISIBLE);
                        mWebview.loadUrl(url);
                    }
                }

                // True tells the WebView not to load the link itself; every load here goes through
                // loadUrl explicitly.
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // On the deal site's own pages cookies are synced; other pages may start a coupon
                // query instead.
                if (url.contains("zuzu.reviews") || url.contains("zuzu.deals")) {
                    CookieSyncManager.getInstance().sync();
                    super.onPageFinished(view, url);
                } else {
                    // on other shop pages, check for available coupons
                    String currentUrl = mWebview.getUrl();
                    // The check reads the WebView's current URL rather than the url parameter.
                    if (currentUrl.contains("banggood") || currentUrl.contains("gearbest") || currentUrl.contains("geekbuying")) {
                        blink();
                        new AsyncTaskPostHomeFragment().execute("url=" + Uri.encode(currentUrl));
                    }
                }
            }
        });
        mWebview.setScrollbarFadingEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The sync manager must be created before getInstance is called here and in
        // onPageFinished.
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager.getInstance().startSync(); // start the synchronization of cookies

        // get user cookies:
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Lets pages in this WebView set and send cookies for other domains, such as an
            // outside sign-in page.
            cookieManager.setAcceptThirdPartyCookies(mWebview, true);
        }

        // loading web pages:
        mWebview.loadUrl("https://zuzu.deals/");

        mWebview.setOnKeyListener(new View.OnKeyListener() {


            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are acted on; the key-up of Back is reported as handled so
                // it does not reach the activity as well.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return keyCode == KeyEvent.KEYCODE_BACK;

                // Back first resets the coupon button, then moves back in history or leaves the
                // page.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    } else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                    if (mWebview.canGoBack()) {
                        mWebview.goBack();
                        WebBackForwardList mWebBackForwardList = mWebview.copyBackForwardList();
                        // An index of 0 is the first history entry, for which no coupon query is
                        // started.
                        if (mWebBackForwardList.getCurrentIndex() > 0) {
                            String url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
                            if (url.contains("banggood") || url.contains("gearbest") || url.contains("geekbuying")) { // limit the postHandle request for specific urls
                                blink();
                                new AsyncTaskPostHomeFragment().execute("url=" + Uri.encode(url));
                            }
                        }
                    } else {
                        // With no history left, Back goes to the activity; the null check covers a
                        // fragment already detached.
                        if (getActivity() != null)
                            getActivity().onBackPressed();// otherwise perform the default behavior

                    }
                    // Back is consumed here in both cases, so the WebView does not also act on it.
                    return true;
                }

                // Other keys return false so the WebView handles them as usual.
                return false;
            }
        });
        return view;
    }
    /**
     * Reports whether the package manager knows the package, turning NameNotFoundException into
     * false instead of throwing.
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
        // Pauses the WebView's processing while the fragment is not shown and clears its cache
        // each time.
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
        // Releases the connection bound in onCreateView so the fragment does not keep the service
        // bound.
        getContext().unbindService(customTabsServiceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebview.clearCache(true);
    }

    /**
     * Asks the deal service whether the given page has coupons. The parameter must already be in
     * the form "url=<encoded page url>", because it is appended to the query as it is.
     */
    public class AsyncTaskPostHomeFragment extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection;
            try {
                // Only the first parameter is used; further ones are ignored.
                String urlString = params[0];
                String finalURL = "https://zuzu.zone/product_groups/checkDealExists?from=productpage&banggood_cats=&" + urlString;
                URL url = new URL(finalURL);
                //open connection object from url
                urlConnection = (HttpURLConnection) url.openConnection();
                //get method
                urlConnection.setRequestMethod("GET");
                InputStream in = urlConnection.getInputStream();
                //read from the stream
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                // Only the first line is read, so the JSON answer must arrive on a single line.
                String result = reader.readLine();
                if (result == null) return null; // an empty answer
                JSONObject json_data = new JSONObject(result);
                System.out.println("result after Reading JSON Response");
                // api_link is read before has_coupons is checked, so an answer without api_link
                // throws JSONException and yields null even when it has no coupons.
                System.out.println("url- " + json_data.getString("api_link"));

                // Returns the api_link on a coupon, an empty string when there is none, and null
                // on an empty answer or any network or JSON error.
                if (json_data.getBoolean("has_coupons")) {
                    return json_data.getString("api_link");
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
            return null;
        }


        /**
         * Runs on the main thread; an empty string sets the no-coupon look, a link sets the coupon
         * look, and null leaves the button as it is.
         */
        protected void onPostExecute(String result) {
            if (getActivity() == null) return; // the fragment has left its activity
            // the coupon button lives in the activity layout
            View v = getActivity().findViewById(R.id.relative);
            // The button is looked up again through the activity's container view rather than
            // reusing the field set in onCreateView.
            btnCoupon = v.findViewById(R.id.btn_coupon);

            if (result != null) {
                if (result.equals("")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon, getActivity().getApplicationContext().getTheme()));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    } else {
                        btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_no_coupon));
                        btnCoupon.setImageResource(R.drawable.baseline_card_no_giftcard);
                    }
                } else {
                    // Stops the blinking hint started by blink() before this task ran.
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


    /**
     * Fades the hint from 0 to 1 alpha in 400 ms and back; 10 repeats give 11 passes, about 4.4 s
     * after a 20 ms offset.
     */
    private void blink() {
        couponText.setVisibility(View.VISIBLE);
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);

        anim.setStartOffset(20);

        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(10);

        couponText.startAnimation(anim);
        // The parent still draws a child that has a running animation, so the hint shows only
        // while it blinks and disappears afterwards.
        couponText.setVisibility(View.INVISIBLE);
    }

    /**
     * Gives the coupon button its coupon background and drops it from 100 px above back to rest
     * with a bounce.
     */
    private void couponAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon, getActivity().getApplicationContext().getTheme()));
        } else {
            btnCoupon.setBackground(getResources().getDrawable(R.drawable.circle_background_coupon));
        }
        ObjectAnimator animatorCouponImage = ObjectAnimator.ofFloat(btnCoupon, "translationY", -100f, 0f);
        animatorCouponImage.setDuration(1200);
        animatorCouponImage.setInterpolator(new BounceInterpolator());
        // A repeat count of 2 plays the drop three times, 3.6 s in all.
        animatorCouponImage.setRepeatCount(2); //Repeat twice
        animatorCouponImage.start();
    }

}
