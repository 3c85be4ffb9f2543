/*
 * Shows the backend's forgot-password page in a WebView. A progress bar appears when a page starts
 * loading, follows the load percentage and hides when loading ends. The saved language is applied
 * to the base context and to the app-wide AppCompat locales before the layout is inflated. The
 * close button only finishes the screen.
 */
package com.jaldanix.vtunnel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

/** The backend's password-reset page, shown in a WebView. */
public class ForgotPasswordActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(@NonNull Context base) {
        super.attachBaseContext(AppLocale.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(AppLocale.language(this)));
        super.onCreate(savedInstanceState);
        // A resource of 0 turns off the window's enter and exit animations.
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.activity_forgot_password);
        ProgressBar progress = findViewById(R.id.web_progress);
        WebView web = findViewById(R.id.web_view);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        // The page uses the same base address as the API, so the vtunnel.api property redirects it
        // too.
        web.loadUrl(ApiClient.baseUrl() + "/forgot-password");
    }
}
