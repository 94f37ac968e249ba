/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.common.util;

import android.content.Context;

public class ImageLoaderUtil {
    /** The stand-in's WebView loads its own images: nothing to set up. */
    public static void initImageLoaderL(Context context) {
    }
}
