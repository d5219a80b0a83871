package love.imagemagic.app.screens;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page whose URL comes in the "url_for_open" extra.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url_for_open"));
    }
}
