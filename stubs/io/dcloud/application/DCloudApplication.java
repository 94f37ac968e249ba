/* Stand-in for DCloud's 5+ engine, which no registry serves: a plain host that lets FivePlusActivity run. */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
