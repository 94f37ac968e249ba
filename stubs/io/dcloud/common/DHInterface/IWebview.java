/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.common.DHInterface;

public interface IWebview {
    IApp obtainApp();

    void evalJS(String js);
}
