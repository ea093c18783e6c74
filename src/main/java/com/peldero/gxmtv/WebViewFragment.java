/*
 * Hosts one web page: newInstance puts the URL in the fragment arguments, onViewCreated sets up
 * the web view from the inflated layout and loads that URL, and onDestroyView destroys the web
 * view. The field holds a web view only between onViewCreated and onDestroyView and is null at
 * other times.
 */
package com.peldero.gxmtv;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Shows one web page in the X5 web view, which falls back to the system WebView where the X5 core
 * is absent.
 */
public class WebViewFragment extends Fragment {

    private static final String ARG_URL = "url";

    private WebView webView;

    /**
     * The URL goes into the arguments bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.item_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are switched on so that pages which run scripts or use web
        // storage work.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links open inside the page instead of handing off to a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        // A missing arguments bundle or an empty URL leaves the web view blank, with no load call.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The web view is destroyed before super so its resources are released together with
            // the view, and clearing the field stops any later code from reaching a destroyed web
            // view.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
