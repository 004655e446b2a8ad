/*
 * Device-admin receiver that adds nothing beyond DeviceAdminReceiver itself.
 */
package com.alledex.uclassclientloginetoosforhuawei.knox;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdmin extends DeviceAdminReceiver {
}
