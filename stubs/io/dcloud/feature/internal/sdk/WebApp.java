/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.feature.internal.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;

/** A running web app: one WebView that is its main view and its only webview. */
public class WebApp implements IApp, IWebview, IWebAppRootView {
    /** The web app that the engine runs now. */
    public static WebApp current;

    public final WebView webView;
    private IAppStatusListener statusListener;

    WebApp(Context context, String url) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        current = this;
    }

    @Override
    public IApp obtainApp() {
        return this;
    }

    @Override
    public IWebAppRootView obtainWebAppRootView() {
        return this;
    }

    @Override
    public View obtainMainView() {
        return webView;
    }

    @Override
    public void setIAppStatusListener(IAppStatusListener listener) {
        statusListener = listener;
    }

    /** Runs js in the WebView, on the main thread as WebView requires. */
    @Override
    public void evalJS(String js) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js, null);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(js, null));
        }
    }

    public void stop() {
        if (statusListener != null) {
            statusListener.onStop();
        }
        webView.destroy();
        current = null;
    }
}
