/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
    enum SysEventType { onActivityResult, onKeyDown, onKeyUp, onKeyLongPress, onCreateOptionMenu }
}
