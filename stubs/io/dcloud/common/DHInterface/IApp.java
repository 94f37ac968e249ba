/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.common.DHInterface;

public interface IApp {
    IWebAppRootView obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    interface IAppStatusListener {
        void onStart();

        boolean onStop();

        void onPause(IApp oIWebview, IApp nNewPauseTag);

        String onStoped(boolean stopped, String value);
    }
}
