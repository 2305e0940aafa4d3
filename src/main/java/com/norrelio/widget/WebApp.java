package com.norrelio.widget;

import android.content.Context;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.norrelio.compat.os.BuildCompat;
import com.norrelio.util.AdapiUrlSubstitutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shows web content described by a JSON content object: "data" is the URL, "extras" the
 * adapi:* options (zoom, viewport, overview mode, certificate errors, reload on network connect,
 * hardware acceleration). Null content shows a blank page.
 */
public class WebApp extends FrameLayout {

    private static final String TAG = "WebApp";

    /**
     * "adapi:<host>:v2/<path>" is a resource of the device's own web server; an empty host means
     * this device, e.g. "adapi::v2/app/solutions" gives "http://127.0.0.1:8080/v2/app/solutions".
     */
    public static final Pattern adapiUrlPattern = Pattern.compile("^adapi:([^:/?#]*):(v[0-9]+/.*)$");

    public final WebView webView;
    public JSONObject content;
    public JSONObject extras;
    public boolean loadFailed;
    public boolean zOrderOverlay;
    public View customView;

    public WebApp(Context context) {
        this(context, null);
    }

    public WebApp(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        try {
            settings.setUserAgentString(settings.getUserAgentString() + " " +
                    BuildCompat.ADAPI.getUserAgent(context, 0));
        } catch (Exception e) {
            Log.w(TAG, "unable to set user agent", e);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed page counts; a failed image or script leaves the page usable.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (option("adapi:ignoreCertificateErrors", false)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Full-screen video is shown over the page, in the same window.
                onHideCustomView();
                customView = view;
                applyZOrder(view);
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                if (customView != null) {
                    removeView(customView);
                    customView = null;
                }
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final boolean option(String name, boolean def) {
        JSONObject extras = this.extras;
        return extras != null ? extras.optBoolean(name, def) : def;
    }

    /**
     * Loads the content. Content equal to the current one loads it again.
     */
    public final void setContent(JSONObject content) {
        this.content = content;
        extras = content != null ? content.optJSONObject("extras") : null;
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(option("adapi:supportZoom", false));
        settings.setBuiltInZoomControls(option("adapi:supportZoom", false));
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(option("adapi:supportViewport", true));
        settings.setLoadWithOverviewMode(option("adapi:loadWithOverviewMode", false));
        webView.setLayerType(option("adapi:disableWebViewHardwareAcceleration", false) ?
                View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
        load();
    }

    public final void load() {
        loadFailed = false;
        String url = content != null ? content.optString("data", null) : null;
        if (url == null) {
            webView.loadUrl("about:blank");
            return;
        }
        try {
            url = AdapiUrlSubstitutor.substitute(getContext(), url);
        } catch (Exception e) {
            Log.w(TAG, "unable to substitute " + url, e);
        }
        Matcher matcher = adapiUrlPattern.matcher(url);
        if (matcher.matches()) {
            String host = matcher.group(1).isEmpty() ? "127.0.0.1" : matcher.group(1);
            url = "http://" + host + ":8080/" + matcher.group(2);
        }
        webView.loadUrl(url);
    }

    /**
     * The default network is connected again: a page that failed is loaded again, and with
     * adapi:reloadOnNetworkConnect any page is.
     */
    public final void onNetworkConnected() {
        if (content != null && (loadFailed || option("adapi:reloadOnNetworkConnect", false))) {
            load();
        }
    }

    /**
     * In an overlay window, video surfaces go above the window instead of behind it, where the
     * windows below would cover them.
     */
    public final void setZOrderOverlay(boolean overlay) {
        zOrderOverlay = overlay;
        if (customView != null) {
            applyZOrder(customView);
        }
    }

    public final void applyZOrder(View view) {
        if (view instanceof SurfaceView) {
            ((SurfaceView) view).setZOrderMediaOverlay(zOrderOverlay);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyZOrder(group.getChildAt(i));
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }

    public final void destroy() {
        removeAllViews();
        customView = null;
        webView.destroy();
    }
}
