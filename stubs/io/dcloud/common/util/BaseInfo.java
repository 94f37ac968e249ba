/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.common.util;

public class BaseInfo {
    /** -111111 until the host copies the window's status bar colour in. */
    public static int mDeStatusBarBackground = -111111;
}
