package com.cytevik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;

public class ChargeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_charge);
        super.loadParams();

        Map<String, String> params = newParams();

        // URL作成
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("service.example");
        builder.path("/app/settlement/select.php");

        // Every entry becomes its own query parameter, in the map's iteration order. Uri.Builder
        // percent-encodes both keys and values, so values need no escaping here.
        Set<String> keys = params.keySet();
        for (String key: keys) {
            builder.appendQueryParameter(key, params.get(key));
        }

        // Stays null if the built string cannot be parsed as a java.net.URI. In that case the
        // check below skips loadUrl and the WebView stays blank.
        URI url = null;
        try {
            url = new URI(builder.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        WebView webView = (WebView)findViewById(R.id.webView);
        // SSLエラー時はページを開かず、ユーザーに知らせる
        ChargeActivity activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Each way out of this dialog calls handler.cancel(), so the page with the bad
                // certificate is never shown. This holds for OK, "no" and Back.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("SSL証明書が正しくないため、このページは開けません");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // Acts only on key-up, so one Back press cancels once. Key-down and other
                        // keys return false and fall through to the dialog's default handling.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                handler.cancel();
                                dialog.dismiss();
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Needs an exact string match, including the trailing slash. Returning true stops
                // the WebView from trying to load this scheme itself.
                if (url.equals("applink://close/")) {
                    // 画面を閉じる
                    finish();
                    return true;
                }
                // False lets the WebView load every other URL in place.
                return false;
            }
        });
        if (url != null) {
            webView.loadUrl(url.toString());
        }

        // JavaScriptの許可
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
    }
}
