/*
 * Handles the notification's STOP broadcast: it logs the received context and calls disconnect
 * only when that context is a MainActivity.
 */
package com.mj.leapvpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mj.leapvpn.ui.MainActivity;

public class StopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("onReceive:::: " + context);
        if(context instanceof  MainActivity){
            System.out.println("onReceive");
            ((MainActivity) context).disconnect();

        }

    }
}
