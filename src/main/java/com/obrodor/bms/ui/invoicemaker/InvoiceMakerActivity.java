/*
 * Loads the server's invoice maker page into a WebView with JavaScript enabled. The first load
 * sends the session token as the Authorization header, and the progress bar is hidden once a page
 * finishes. The back button walks the WebView's history before it closes the screen.
 */
package com.obrodor.bms.ui.invoicemaker;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the server's invoice maker page in a WebView. The page itself holds the form and the
 * invoice, so this screen only loads it and handles going back.
 */
public class InvoiceMakerActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_maker);
        getWindow().setStatusBarColor(0xFF1A237E);

        SessionManager session = new SessionManager(this);
        webView = findViewById(R.id.webViewInvoice);
        progressBar = findViewById(R.id.progressBarInvoice);

        webView.getSettings().setJavaScriptEnabled(true);
        // The spinner is hidden on every finished page, and nothing here shows it again for later
        // navigation inside the page.
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // The token header goes with this first page load only.
        Map<String,String> h = new HashMap<>(); h.put("Authorization", session.getToken());
        // backendUrl lets the bms.backend property send this page to another origin, the same way
        // it redirects the Volley requests.
        webView.loadUrl(AppController.backendUrl("https://invoicehost.example/api/invoice_maker.php"), h);

        findViewById(R.id.btnBackInvoice).setOnClickListener(v -> {
            // Back first pages within the WebView, and the screen finishes only when no history is
            // left.
            if (webView.canGoBack()) webView.goBack();
            else finish();
        });
    }
}
