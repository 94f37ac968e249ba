/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.common.DHInterface;

public interface ICore {
    interface ICoreStatusListener {
        void onCoreReady(ICore core);

        void onCoreInitEnd(ICore core);

        boolean onCoreStop();
    }
}
