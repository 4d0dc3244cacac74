/*
 * Android delivers each incoming information-sharing broadcast here, and every intent is passed
 * unchanged, with its context, to InfoShare.OnReceive.
 */
package com.mimelio.services.infoshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InfoShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        InfoShare.OnReceive(context, intent);
    }
}
