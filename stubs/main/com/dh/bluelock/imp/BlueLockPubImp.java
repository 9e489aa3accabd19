// Stand-in for the DH lock SDK (not served by any registry), a small working replacement: it scans
// through Android's Bluetooth LE scanner and builds an LEDevice from each result. The lock device
// and its opening protocol are not rebuilt: oneKeyOpenDevice answers from what the last scan saw.
package com.dh.bluelock.imp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlueLockPubImp extends BlueLockPub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BLUETOOTH_OFF = 1;
    private static final int RESULT_NOT_SEEN = 2;
    private static final int RESULT_NO_PASSWORD = 3;
    private static final int TYPE_OPEN = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BlueLockPubCallBackBase> callBacks = new CopyOnWriteArrayList<BlueLockPubCallBackBase>();
    /** The locks of the last scan, by device id. */
    private final Map<String, LEDevice> seen = new LinkedHashMap<String, LEDevice>();
    private BluetoothLeScanner scanner;
    private int endCode;

    private final Runnable endScan = new Runnable() {
        @Override
        public void run() {
            stopScanDevice();
            for (BlueLockPubCallBackBase callBack : callBacks) {
                callBack.scanDeviceEndCallBack(endCode);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice bluetoothDevice = result.getDevice();
            String deviceId = bluetoothDevice.getAddress().replace(":", "").substring(4);
            if (seen.containsKey(deviceId)) {
                return;
            }
            LEDevice device = new LEDevice();
            device.setDeviceId(deviceId);
            device.setDeviceName(bluetoothDevice.getName());
            device.setDeviceAddr(bluetoothDevice.getAddress());
            device.setRssi(result.getRssi());
            device.setBondState(bluetoothDevice.getBondState());
            seen.put(deviceId, device);
            for (BlueLockPubCallBackBase callBack : callBacks) {
                callBack.scanDeviceCallBack(device, RESULT_OK, seen.size());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            endCode = RESULT_BLUETOOTH_OFF;
        }
    };

    public BlueLockPubImp(Context context) {
        this.context = context;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    @Override
    public int bleInit(Context context) {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled() ? RESULT_OK : RESULT_BLUETOOTH_OFF;
    }

    @Override
    public void addResultCallBack(BlueLockPubCallBackBase callBack) {
        callBacks.add(callBack);
    }

    @Override
    public void removeResultCallBack(BlueLockPubCallBackBase callBack) {
        callBacks.remove(callBack);
    }

    /** Scans for scanTime ms, then reports the end code; with Bluetooth off the code says so. */
    @Override
    public void scanDevice(int scanTime) {
        stopScanDevice();
        seen.clear();
        endCode = bleInit(context);
        if (endCode == RESULT_OK) {
            scanner = adapter().getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
        handler.postDelayed(endScan, scanTime);
    }

    @Override
    public void stopScanDevice() {
        handler.removeCallbacks(endScan);
        if (scanner != null && bleInit(context) == RESULT_OK) {
            scanner.stopScan(scanCallback);
        }
        scanner = null;
    }

    @Override
    public void oneKeyOpenDevice(LEDevice device, String deviceId, String password) {
        int code = RESULT_OK;
        if (!seen.containsKey(deviceId)) {
            code = RESULT_NOT_SEEN;
        } else if (TextUtils.isEmpty(password)) {
            code = RESULT_NO_PASSWORD;
        }
        for (BlueLockPubCallBackBase callBack : callBacks) {
            callBack.openCloseDeviceCallBack(code, TYPE_OPEN, deviceId);
        }
    }
}
