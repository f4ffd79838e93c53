package com.bravivo.gloudsteam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * The fifth section (nav_settings): the stores page, browsed in its own WebView.
 */
public class StoresNewFragment extends Fragment {
    /**
     * Launcher.webView reads this field by its name through reflection, and it sees only public
     * fields, so it has to stay public and keep this name.
     */
    public WebView mWebview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stores_new, container, false);
        mWebview = view.findViewById(R.id.webViewStores);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links stay in this WebView; other schemes are not loaded.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    mWebview.loadUrl(url);
                }
                // True for every link, so the WebView never follows one on its own. The http and
                // https load above is the only way a link opens here.
                return true;
            }
        });
        mWebview.loadUrl("https://reviews.shop-hub.example/the-best/");
        return view;
    }
}
