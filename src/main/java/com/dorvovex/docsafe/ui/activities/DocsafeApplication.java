/*
 * Application subclass whose static block only turns off RoboGuice annotation databases when the
 * class loads.
 */
package com.dorvovex.docsafe.ui.activities;

import android.app.Application;

import roboguice.RoboGuice;

public final class DocsafeApplication extends Application {

    static {
        RoboGuice.setUseAnnotationDatabases(false);
    }

}
