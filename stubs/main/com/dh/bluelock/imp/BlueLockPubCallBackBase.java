// Stand-in for the DH lock SDK (not served by any registry): the result callback that the app
// extends; each method does nothing until overridden.
package com.dh.bluelock.imp;

import com.dh.bluelock.object.LEDevice;

public class BlueLockPubCallBackBase {
    /** A lock found by the scan, with result code 0, and how many the scan has found so far. */
    public void scanDeviceCallBack(LEDevice device, int resultCode, int devnum) {
    }

    /** The scan has ended: 0, or the reason it could not run. */
    public void scanDeviceEndCallBack(int resultCode) {
    }

    /** The answer to an open request: its result code, the kind of request and the lock's id. */
    public void openCloseDeviceCallBack(int cmd, int type, String... args) {
    }

    public void connectDeviceCallBack(int resultCode, int status) {
    }

    public void disconnectDeviceCallBack(int resultCode, int status) {
    }
}
