/*
 * Handles a broadcast by starting a new thread that asks the credential manager from getInstance
 * to request credentials; a credentials failure is only printed.
 */
package com.hp.apmagent.analytics.receiver;

import a.j.a.BaseReceiver;

import android.content.Context;
import android.content.Intent;

import b.b.a.c.Logger;
import b.b.a.c.CredentialsException;

import com.hp.apmagent.e.CredentialManager;

public class GetCredentialsReceiver extends BaseReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.debug("GetCredentialsReceiver", "GetCredentialsReceiver try to get Credentials");
        // onReceive returns without waiting, so the request runs off the receiver's thread and its
        // outcome is never reported back.
        new Thread() {
            @Override
            public void run() {
                try {
                    CredentialManager.getInstance(context).requestCredentials();
                } catch (CredentialsException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
