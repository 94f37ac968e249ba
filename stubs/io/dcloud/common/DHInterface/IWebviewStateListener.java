/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {
    /** pType -1 hands over the web app's IWebview as pArgs. */
    Object onCallBack(int pType, Object pArgs);
}
