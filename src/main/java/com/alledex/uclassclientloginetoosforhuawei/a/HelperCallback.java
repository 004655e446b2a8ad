/*
 * Single hook that HelperBroadcaster calls when a request carries the device-admin-wait extra.
 */
package com.alledex.uclassclientloginetoosforhuawei.a;

public interface HelperCallback {
    public void onDeviceAdminWait();
}
