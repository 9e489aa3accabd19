// Stand-in for the DH lock SDK (not served by any registry): its public face; BlueLockPubImp does
// the work.
package com.dh.bluelock.pub;

import android.content.Context;

import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.imp.BlueLockPubImp;
import com.dh.bluelock.object.LEDevice;

public abstract class BlueLockPub {
    public static BlueLockPubImp bleLockInit(Context context) {
        return new BlueLockPubImp(context);
    }

    public abstract int bleInit(Context context);

    public abstract void addResultCallBack(BlueLockPubCallBackBase callBack);

    public abstract void removeResultCallBack(BlueLockPubCallBackBase callBack);

    public abstract void scanDevice(int scanTime);

    public abstract void stopScanDevice();

    public abstract void oneKeyOpenDevice(LEDevice device, String deviceId, String password);
}
