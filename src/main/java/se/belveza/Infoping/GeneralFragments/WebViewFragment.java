/*
 * Shows the page from the "url" argument in an embedded WebView with JavaScript turned on. It
 * keeps http and https links inside the view and hands any other scheme, tel: included, to an
 * outside app through ACTION_VIEW.
 */
package se.belveza.Infoping.GeneralFragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragment;

public class WebViewFragment extends InfopingFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_webview, container, false);

        WebView webView = view.findViewById(R.id.webview_fragment_webview);
        // Without a WebChromeClient, the WebView ignores page requests such as JavaScript alert
        // dialogs.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Web links stay in the WebView, everything else goes to an external app
                if (!url.startsWith("tel:") && (url.startsWith("http:") || url.startsWith("https:")))
                {
                    return false;
                }
                // Returning true keeps the WebView from loading the URL itself. If no app handles
                // the scheme, the link does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {}
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Requires the caller to supply arguments holding a "url" string before the fragment is
        // shown.
        webView.loadUrl(getArguments().getString("url"));

        return view;
    }
}
