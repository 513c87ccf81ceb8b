/*
 * Reacts to a received broadcast by logging its action and asking the injected RobotTasks to
 * schedule the offline sync. The injected field is filled before handleReceive runs.
 */
package com.dorvovex.docsafe.ui.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

import unnamed.RobotTasks;

public final class BootReceiver extends RoboBroadcastReceiver
{
    @Inject
    private RobotTasks offlineService;

    @Override
    protected final void handleReceive(Context context, Intent intent)
    {
        Ln.i("Received '%s' event, checking offline service start...", intent.getAction());
        offlineService.scheduleOfflineSync();
    }
}
