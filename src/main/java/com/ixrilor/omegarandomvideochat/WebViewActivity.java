/*
 * Shows one web page in a WebView with JavaScript on, under a close button, with a loading dialog
 * until the page finishes or fails. The URL comes from the url intent extra on first launch and
 * from saved state after recreation, so a recreated screen reloads the same page.
 */
package com.ixrilor.omegarandomvideochat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class WebViewActivity extends AppCompatActivity {
    private Context context;

    private WebView webView;
    private Button closeButton;

    private String url;
    SweetAlertDialog loadingDialog;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Configuration override = new Configuration(base.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // No extras gives an empty URL, while extras without a url key give null.
            url = extras == null ? "" : extras.getString("url");
        }
        else {
            // Read back as a Serializable because onSaveInstanceState stores it with
            // putSerializable.
            url = (String) savedInstanceState.getSerializable("url");
        }

        context = this;
        new AppController(getApplicationContext());

        webView = findViewById(R.id.webview);
        closeButton = findViewById(R.id.close_button);

        // Set texts
        ((TextView)findViewById(R.id.title_textview)).setText(AppController.localize(""));

        // WebView conf
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.this.finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String assetUrl) {
                AppController.dismissDialog(loadingDialog);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                AppController.dismissDialog(loadingDialog);
                Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                AppController.dismissDialog(loadingDialog);
                // This newer callback also fires for failing subresources such as images, so each
                // of those dismisses the dialog and shows a toast too. The forwarded call
                // dismisses a second time.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });


        // loadUrl returns before the page loads, and the client's callbacks run later on the main
        // thread, so loadingDialog is assigned before they dismiss it.
        webView.loadUrl(url);

        loadingDialog = AppController.showLoadingDialog(context);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("url", url);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
