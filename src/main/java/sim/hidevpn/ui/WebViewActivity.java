/*
 * Shows one web page inside the toolbar frame. The URL and title come from the extras set by
 * start. The WebView stays hidden behind a progress view until the first page finishes loading. On
 * recreation, the WebView's saved state is restored instead of loading the URL again.
 */
package sim.hidevpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sim.hidevpn.R;

public class WebViewActivity extends BaseToolbarActivity {

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.webView);
        // Hidden until onPageFinished, so no half-loaded page is shown.
        webView.setVisibility(View.GONE);

        final View progressView = findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // The parameter hides the field, so the field is reached through
                // WebViewActivity.this; both point to the same view here.
                WebViewActivity.this.webView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
        });

        Intent intent = getIntent();

        // A restored instance gets its page back from the saved state
        String url = intent.getStringExtra("url");
        if (url != null && savedInstanceState == null) {
            webView.loadUrl(url);
        }

        String title = intent.getStringExtra("title");
        if (title != null) {
            // Without a title extra, the activity keeps its default title.
            setTitle(title);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveState stores the WebView's back/forward list in the bundle, and
        // onRestoreInstanceState passes that bundle back to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }
}
