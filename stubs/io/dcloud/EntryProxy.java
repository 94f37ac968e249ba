/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.internal.sdk.WebApp;

/** The host's entry: brings the core up and hands the activity's events to the running web app. */
public class EntryProxy {
    private final ICore.ICoreStatusListener listener;

    private EntryProxy(ICore.ICoreStatusListener listener) {
        this.listener = listener;
    }

    public static EntryProxy init(Activity activity, ICore.ICoreStatusListener listener) {
        return new EntryProxy(listener);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode,
                         IOnCreateSplashView splashView) {
        ICore core = new ICore() {
        };
        listener.onCoreReady(core);
        listener.onCoreInitEnd(core);
    }

    /** Key events, the options menu and activity results: the stand-in's pages consume none. */
    public Object onActivityExecute(Activity activity, ISysEventListener.SysEventType type, Object args) {
        return Boolean.FALSE;
    }

    public void onPause(Activity activity) {
        if (WebApp.current != null) {
            WebApp.current.webView.onPause();
        }
    }

    public void onResume(Activity activity) {
        if (WebApp.current != null) {
            WebApp.current.webView.onResume();
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onConfigurationChanged(Activity activity, int orientation) {
    }

    public void onStop(Activity activity) {
        if (WebApp.current != null) {
            WebApp.current.stop();
        }
        listener.onCoreStop();
    }
}
