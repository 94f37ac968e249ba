/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebviewStateListener;

public class SDK {
    public enum IntegratedMode { WEBAPP }

    /** The stand-in's core needs no setup and has no optional features to load. */
    public static void initSDK(ICore pCore) {
    }

    public static void requestAllFeature() {
    }

    /** Opens appBasePath/www/index.html in a WebView and hands it to listener as type -1. */
    public static IApp startWebApp(Activity activity, String appBasePath, String args,
                                   IWebviewStateListener listener, IOnCreateSplashView splashView) {
        WebApp app = new WebApp(activity, "file://" + appBasePath + "/www/index.html");
        listener.onCallBack(-1, app);
        if (splashView != null) {
            new Handler(Looper.getMainLooper()).post(splashView::onCloseSplash);
        }
        return app;
    }
}
