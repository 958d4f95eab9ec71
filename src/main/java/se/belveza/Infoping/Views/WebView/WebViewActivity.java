/*
 * Loads the URL passed in the intent into an embedded web view with JavaScript enabled, and sets
 * the screen title to each page's title once it finishes loading. Links that are not http or
 * https, and tel: links, are handed to other apps instead of being loaded in the view.
 */
package se.belveza.Infoping.Views.WebView;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingActivity;

public class WebViewActivity extends InfopingActivity {

    private TextView titleView;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        titleView = (TextView) findViewById(R.id.web_view_activity_title);
        webView = (WebView) findViewById(R.id.web_view_activity_web_view);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Web links stay in the web view, everything else is handed to the system (a
                // scheme no app handles does nothing)
                if (url.startsWith("tel:") || !(url.startsWith("http:") || url.startsWith("https:"))){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {}
                    // Returning true stops the web view from loading the URL itself, and returning
                    // false lets it load the page in place.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The title is updated after every finished load, so it follows the navigation.
                titleView.setText(view.getTitle());
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The page address comes from the "url" extra set by the caller.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }




    public void closeButtonPressed(View view) {
        finish();
    }
}
