/*
 * Turns Knox license status broadcasts into feedback for the user. Activation results go to
 * MainActivity's static handler: success as empty message 0, and known errors as message 74 with
 * the localized text under "data". Deactivation results are shown as toasts instead. Unknown error
 * codes in either branch are formatted with the code and the status extra, then toasted. Every
 * handled outcome is also logged.
 */
package com.alledex.uclassclientloginetoosforhuawei.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alledex.uclassclientloginetoosforhuawei.MainActivity;
import com.alledex.uclassclientloginetoosforhuawei.R;

public class KnoxLicenseReceiver extends BroadcastReceiver {
    public static final String TAG = "KnoxLicenseReceiver";

    /**
     * Fallback when the error code extra is missing. -1 matches no case, so it lands in the
     * default branch and is reported as unknown code "-1".
     */
    private int defaultErrorCode = -1;

    private void showToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Uses the same what value 74 and "data" key as LicenseCheckThread.postStatus. When
     * MainActivity.handler is null, the message is dropped and no feedback is given.
     */
    private void sendMessageToMain(String msg) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", msg);
        message.what = 74;
        message.setData(bundle);
        if (MainActivity.handler != null) {
            MainActivity.handler.sendMessage(message);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = null;
        if (intent == null) {
            // A null intent or a null action is reported with a toast rather than ignored
            // silently.
            showToast(context, R.string.no_intent);
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            showToast(context, R.string.no_intent_action);
            return;
        }
        // Any other action is ignored without feedback.
        if (!action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            return;
        }

        // A missing result type gives -1, which matches neither branch, so msg stays null and
        // nothing is logged.
        int resultType = intent.getIntExtra(
            "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", -1
        );
        if (resultType == 800) { // activation result
            int errorCode = intent.getIntExtra(
                "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode
            );
            int msgResId = 0;
            switch (errorCode) {
                case 0:
                    msg = context.getString(R.string.kpe_activated_succesfully);
                    Log.d(TAG, msg);
                    // Success is not toasted; only the main handler is told. The method then
                    // returns before the trailing log.
                    if (MainActivity.handler != null) {
                        MainActivity.handler.sendEmptyMessage(0);
                    }
                    return;
                case 102:
                    msgResId = R.string.err_kpe_unknown;
                    break;
                case 101:
                    msgResId = R.string.err_kpe_null_params;
                    break;
                case 201:
                    msgResId = R.string.err_kpe_licence_invalid_license;
                    break;
                case 203:
                    msgResId = R.string.err_kpe_licence_terminated;
                    break;
                case 204:
                    msgResId = R.string.err_kpe_invalid_package_name;
                    break;
                case 205:
                    msgResId = R.string.err_kpe_not_current_date;
                    break;
                case 301:
                    msgResId = R.string.err_kpe_internal;
                    break;
                case 401:
                    msgResId = R.string.err_kpe_internal_server;
                    break;
                case 502:
                    msgResId = R.string.err_kpe_network_general;
                    break;
                case 501:
                    msgResId = R.string.err_kpe_network_disconnected;
                    break;
                case 601:
                    msgResId = R.string.err_kpe_user_disagrees_license_agreement;
                    break;
                default: {
                    String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                    // The format gets the code as text and the status extra, which is null when
                    // absent. For example, code 999 with no status passes "999" and null.
                    msg = context.getResources().getString(R.string.err_kpe_code_unknown, new Object[]{ Integer.toString(errorCode), status });
                    showToast(context, msg);
                    Log.d(TAG, msg);
                    return;
                }
            }

            // Known activation errors are not toasted; the text only reaches the main handler. msg
            // is then filled again for the log at the end.
            sendMessageToMain(context.getString(msgResId));
            msg = context.getString(msgResId);
        }
        else if (resultType == 802) { // deactivation result
            int errorCode = intent.getIntExtra(
                "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode
            );
            int msgResId = 0;
            switch (errorCode) {
                case 0:
                    msg = context.getString(R.string.kpe_deactivated_succesfully);
                    // Unlike activation success, deactivation success is toasted and nothing is
                    // sent to the main handler.
                    showToast(context, R.string.kpe_deactivated_succesfully);
                    Log.d(TAG, msg);
                    return;
                case 102:
                    msgResId = R.string.err_kpe_unknown;
                    break;
                case 101:
                    msgResId = R.string.err_kpe_null_params;
                    break;
                case 201:
                    msgResId = R.string.err_kpe_licence_invalid_license;
                    break;
                case 203:
                    msgResId = R.string.err_kpe_licence_terminated;
                    break;
                case 204:
                    msgResId = R.string.err_kpe_invalid_package_name;
                    break;
                case 205:
                    msgResId = R.string.err_kpe_not_current_date;
                    break;
                case 301:
                    msgResId = R.string.err_kpe_internal;
                    break;
                case 401:
                    msgResId = R.string.err_kpe_internal_server;
                    break;
                case 502:
                    msgResId = R.string.err_kpe_network_general;
                    break;
                case 501:
                    msgResId = R.string.err_kpe_network_disconnected;
                    break;
                case 601:
                    msgResId = R.string.err_kpe_user_disagrees_license_agreement;
                    break;
                default: {
                    String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                    // Uses the same unknown-code formatting as the activation branch.
                    msg = context.getResources().getString(R.string.err_kpe_code_unknown, new Object[]{ Integer.toString(errorCode), status });
                    showToast(context, msg);
                    Log.d(TAG, msg);
                    return;
                }
            }

            // Known deactivation errors go to a toast instead of the main handler. The codes map
            // to the same string resources as for activation.
            showToast(context, msgResId);
            msg = context.getString(msgResId);
        }

        // Reached only by the known-error paths of both branches, because success and unknown
        // codes have already returned.
        if (msg != null)
            Log.d(TAG, msg);
    }

}
