/*
 * Opens a case page in a WebView, adding the auth token, the device name and a language code to
 * the CASE_URL intent extra. A loader view covers the WebView while each page loads. Both the
 * toolbar's navigation icon and the Back key step back through WebView history before closing the
 * screen. Without the extra, onCreate returns after the toolbar setup and leaves webView and
 * loader null, so navigation simply finishes.
 */
package com.hp.apmagent.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.hp.apmagent.R;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.widget.HPLoader;
import com.hp.deviceinfo.DeviceInfo;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.Logger;

import java.util.Locale;

public class CaseActivity extends BaseActivity {
    HPLoader loader;
    private WebView webView;

    String caseUrl;
    private Context appContext;
    private SecurePreferences securePreferences;
    private static final String TAG = CaseActivity.class.getSimpleName();


    private void setupToolbar() {

        Toolbar titleToolbar;
        Toolbar toolbar;
        titleToolbar = (Toolbar) findViewById(R.id.app_bar_title);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        titleToolbar.setLogo(R.drawable.lh_logo_wide);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColorDark));
        toolbar.setTitle(getString(R.string.cases));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null && webView.canGoBack())
                    webView.goBack();
                else
                    finish();
            }
        });
    }

    /**
     * pt keeps the full locale string, such as pt_BR or pt_PT. Any zh locale maps to zh_CN, and
     * other languages send only the language code, e.g. en for en_US.
     */
    private String getLanguageCode() {
        String strlocale;
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
            strlocale = Locale.getDefault().toString();
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
            strlocale= "zh_CN";
        } else {
            strlocale = Locale.getDefault().getLanguage();
        }

        return strlocale;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case);
        setupToolbar();
        appContext = getApplicationContext();
        if (null == getIntent().getStringExtra("CASE_URL")) {
            return;
        }
        caseUrl = getIntent().getStringExtra("CASE_URL");
        securePreferences = SecurePreferences.getInstance(appContext);
        webView = (WebView) findViewById(R.id.raiseCase);
        loader = (HPLoader) findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        final String authToken = LighthouseUtils.getAuthToken(this);
        // Example: base B, token T, device name D and an English locale give
        // B?token=T&device_name=D&lang=en.
        caseUrl = caseUrl + "?token=" + authToken + "&device_name=" + DeviceInfo.getInstance(appContext).getDeviceName() + "&lang=" + getLanguageCode();
        // The auth token is masked so it never reaches the log
        Logger.info(TAG, caseUrl.replace("token=" + authToken, "token=***"));
        // Cache and history are cleared before the first load, so no earlier pages remain for the
        // back handlers to return to.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Installed before loadUrl, so the first page's start and finish events already toggle the
        // loader.
        webView.setWebViewClient(new LoaderWebViewClient());

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setDomStorageEnabled(true);

        webView.loadUrl(caseUrl);

        webView.requestFocus();
    }

    private class LoaderWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished load hides the loader and reveals the WebView; onPageStarted below
            // does the reverse for each new navigation.
            loader.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loader.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }
}
