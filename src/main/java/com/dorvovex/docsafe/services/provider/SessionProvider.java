/*
 * Holds one lazily built SafeModel and decides its source. With no session token, getSession loads
 * the RobotConnection keyed by the safe id alias from RobotDatabaseHelper and builds the model
 * from it; otherwise it builds it from UserPreferences. The model stays cached until invalidate
 * clears both token and model, so storing a token alone does not switch an existing model.
 */
package com.dorvovex.docsafe.services.provider;

import android.app.Application;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorvovex.docsafe.services.preferences.UserPreferences;

import roboguice.RoboGuice;
import roboguice.util.Ln;

import unnamed.RobotConnection;
import unnamed.SafeModel;

@Singleton
public final class SessionProvider {

    @Inject
    private Application application;
    @Inject
    private UserPreferences userPreferences;

    private SafeModel session;

    public SafeModel getSession() {
        if (session == null) {
            if (isTokenEmpty()) {
                // The helper is fetched from the application injector at call time rather than
                // injected as a field.
                RobotDatabaseHelper db = RoboGuice.getOrCreateBaseApplicationInjector(application).getInstance(RobotDatabaseHelper.class);
                RobotConnection connection = db.findById(userPreferences.getSafeIdAlias(), RobotConnection.class);
                session = new SafeModel(connection, application);
            }
            else {
                session = new SafeModel(userPreferences, application);
            }
        }
        return session;
    }

    public void invalidate() {
        Ln.i("Invalidating session...");
        userPreferences.setSessionToken(null);
        session = null;
    }

    public boolean isTokenEmpty() {
        return TextUtils.isEmpty(userPreferences.getSessionToken());
    }

    /**
     * A session without a token runs on the robot's offline data, which is read only.
     */
    public boolean isReadOnly() {
        return isTokenEmpty();
    }
}
