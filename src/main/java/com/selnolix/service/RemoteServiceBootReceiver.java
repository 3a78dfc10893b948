/*
 * Starts MultiService once the device has finished booting.
 */
package com.selnolix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemoteServiceBootReceiver extends BroadcastReceiver {

    static final String ACTION = "android.intent.action.BOOT_COMPLETED";
    static final String TAG = "BootReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot completed");

        // Broadcasts with any other action are only logged.
        if (intent.getAction().equals(ACTION)) {
            // An explicit class picks the target, and the action is set as well for MultiService
            // to read.
            Intent myintent = new Intent(context,MultiService.class);
            myintent.setAction("com.selnolix.multiservice");
            context.startService(myintent);
        }
    }
}
