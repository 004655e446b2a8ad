/*
 * Answers broadcast requests from another component. The constructor registers a receiver for the
 * request action, and that receiver either replies that it is running or passes a
 * device-admin-wait signal to the callback. Replies go out as a separate broadcast on the response
 * action. Calling onDeviceAdminWait removes the receiver, and after that no request is answered.
 */
package com.alledex.uclassclientloginetoosforhuawei.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alledex.uclassclientloginetoosforhuawei.Constants;

public class HelperBroadcaster {
    private static final String TAG = "HelperBroadcaster";

    private Context context;
    private HelperCallback callback;

    public HelperBroadcaster(Context context, HelperCallback callback) {
        this.context = context;
        this.callback = callback;
        // Registering here works because the receiver field initializer runs before the
        // constructor body, so receiver is already non-null.
        register();
    }

    private void sendResponse(String name, String value) {
        Intent intent = new Intent(Constants.RESPONSE_ACTION);
        intent.putExtra(name, value);
        context.sendBroadcast(intent);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(Constants.REQUEST_ACTION)) {
                // is running?
                String isRunning = intent.getStringExtra(Constants.IS_RUNNING_KEY);
                // Only the presence of the extra matters, so any value, even an empty string, gets
                // the reply "true". This check also wins over the wait key when a request carries
                // both extras.
                if (isRunning != null) {
                    sendResponse(Constants.IS_RUNNING_KEY, "true");
                    return;
                }

                isRunning = intent.getStringExtra(Constants.DEVICE_ADMIN_WAIT_KEY);
                if (isRunning != null && callback != null) {
                    callback.onDeviceAdminWait();
                    return;
                }
            }
        }
    };

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.REQUEST_ACTION);
        context.registerReceiver(receiver, filter);
    }

    private void unregister() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // second call, and the exception is swallowed here.
            context.unregisterReceiver(receiver);
        } catch (Exception ex) {

        }
        receiver = null;
    }

    public void onDeviceAdminWait() {
        unregister();
    }
}
