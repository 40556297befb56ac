/*
 * Stops VibratorService when a broadcast with the END_VIBRATION action arrives; any other action
 * does nothing.
 */
package com.beldetix.endlessvibrator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VibratorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Calling equals on the constant also handles a null action.
        if ("com.beldetix.endlessvibrator.END_VIBRATION".equals(intent.getAction())) {
            Intent stopIntent = new Intent(context, VibratorService.class);
            context.stopService(stopIntent);
        }
    }
}
