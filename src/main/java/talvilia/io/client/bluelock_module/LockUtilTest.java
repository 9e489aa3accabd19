/*
 * Exposes a Bluetooth lock SDK to uni-app JavaScript: JS calls one of the init methods to get the
 * SDK entry point and register a listener, then startScan, stopScan and the getters, and finally
 * clear. The init forms differ in where scan results go. initKeepAlive and initKeepAliveUI push
 * each found device to the JS callback as a JSON object, while init and initUI append devices to
 * scanList for the getters to read. Methods ending in UI run on the UI thread and show a toast
 * first. scanLock and openLock are plain Java entry points that scan with a fixed timeout and open
 * one fixed lock, reporting only to the log.
 */
package talvilia.io.client.bluelock_module;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.imp.BlueLockPubImp;
import com.dh.bluelock.libtest.common.DMSPub;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockUtilTest extends UniModule {
    private Context mContext;
    private DMSPub dmsPub;
    private BlueLockPub blueLockPub;
    private BlueLockPubImp blueLockPubImp;
    private BlueLockPubCallBackBase blueLockPubCallBack;

    /**
     * Passed unchanged to scanDevice by startScan and startScanUI; it stays 2000 until an init
     * call with non-null options overwrites it.
     */
    private int scanTime = 2000;
    private boolean continuityScan = true;

    /**
     * Filled only by BlueLockPubCallBack, so it stays empty under the keep-alive init forms; each
     * init form replaces it with a fresh list and clear empties it.
     */
    private List<LEDevice> scanList = new ArrayList<LEDevice>();
    /**
     * Result code of the last scan end, kept as a string, so code 0 becomes "0"; it is empty until
     * the first scan-end report, and no init call resets it.
     */
    private String scanResult = "";

    /**
     * Each successful scan report becomes a JSON object with the device's thirteen fields and is
     * sent through invokeAndKeepAlive, so the one JS callback fires once per device; failed
     * reports are dropped without notice.
     */
    @UniJSMethod(uiThread = false)
    public void initKeepAlive(JSONObject options, UniJSCallback callback){
        scanList = new ArrayList<LEDevice>();

        // Detaches the previous init's listener from the current instance before a new one is
        // fetched, so listeners from earlier init calls are not left attached there.
        if (blueLockPubCallBack != null) blueLockPub.removeResultCallBack(blueLockPubCallBack);
        blueLockPub = BlueLockPub.bleLockInit(context());
        blueLockPubImp = BlueLockPub.bleLockInit(context());

        // The listener is stored in blueLockPubCallBack as it is added, so the next init or clear
        // can detach this same object.
        blueLockPub.addResultCallBack(blueLockPubCallBack = new BlueLockPubCallBackBase() {

            @Override
            public void scanDeviceCallBack(LEDevice device, int resultCode, int devnum) {
                if (resultCode == 0) {
                    JSONObject deviceJO = new JSONObject();
                    deviceJO.put("id", device.getId());
                    deviceJO.put("deviceName", device.getDeviceName());
                    deviceJO.put("deviceType", device.getDeviceType());
                    deviceJO.put("deviceId", device.getDeviceId());
                    deviceJO.put("deviceAddr", device.getDeviceAddr());
                    deviceJO.put("deviceAlias", device.getDeviceAlias());
                    deviceJO.put("devicePsw", device.getDevicePsw());
                    deviceJO.put("userId", device.getUserId());
                    deviceJO.put("params", device.getParams());
                    deviceJO.put("visibility", device.getVisibility());
                    deviceJO.put("rssi", device.getRssi());
                    deviceJO.put("rssiLevel", device.getRssiLevel());
                    deviceJO.put("bondState", device.getBondState());

                    callback.invokeAndKeepAlive(deviceJO);
                }
            }

            @Override
            public void scanDeviceEndCallBack(int resultCode) {
                scanResult = resultCode + "";
            }

            @Override
            public void openCloseDeviceCallBack(int cmd, int type, String... args) {

            }


        });

        if (options != null) {
            // If ScanTime is missing, parseInt throws NumberFormatException after the listener is
            // already registered; a missing ContinuityScan, or any value other than "true", gives
            // false. For example, ScanTime "3000" sets scanTime to 3000.
            scanTime = Integer.parseInt(options.getString("ScanTime"));
            continuityScan = Boolean.parseBoolean(options.getString("ContinuityScan"));
        }
    }

    /**
     * Works like initKeepAlive, but also shows a toast on entry, on each failed scan report with
     * its code, and at scan end.
     */
    @UniJSMethod(uiThread = true)
    public void initKeepAliveUI(JSONObject options, UniJSCallback callback){
        showHint("init scan");

        scanList = new ArrayList<LEDevice>();
        if (blueLockPubCallBack != null) blueLockPub.removeResultCallBack(blueLockPubCallBack);
        blueLockPub = BlueLockPub.bleLockInit(context());
        blueLockPubImp = BlueLockPub.bleLockInit(context());

        blueLockPub.addResultCallBack(blueLockPubCallBack = new BlueLockPubCallBackBase() {

            @Override
            public void scanDeviceCallBack(LEDevice device, int resultCode, int devnum) {
                if (resultCode == 0) {
                    JSONObject deviceJO = new JSONObject();
                    deviceJO.put("id", device.getId());
                    deviceJO.put("deviceName", device.getDeviceName());
                    deviceJO.put("deviceType", device.getDeviceType());
                    deviceJO.put("deviceId", device.getDeviceId());
                    deviceJO.put("deviceAddr", device.getDeviceAddr());
                    deviceJO.put("deviceAlias", device.getDeviceAlias());
                    deviceJO.put("devicePsw", device.getDevicePsw());
                    deviceJO.put("userId", device.getUserId());
                    deviceJO.put("params", device.getParams());
                    deviceJO.put("visibility", device.getVisibility());
                    deviceJO.put("rssi", device.getRssi());
                    deviceJO.put("rssiLevel", device.getRssiLevel());
                    deviceJO.put("bondState", device.getBondState());

                    callback.invokeAndKeepAlive(deviceJO);
                }
                else {
                    showHint("Scan callback FAILED: " + resultCode);
                }
            }

            @Override
            public void scanDeviceEndCallBack(int resultCode) {
                showHint("scan end");
                scanResult = resultCode + "";
            }

            @Override
            public void openCloseDeviceCallBack(int cmd, int type, String... args) {

            }


        });

        if (options != null) {
            scanTime = Integer.parseInt(options.getString("ScanTime"));
            continuityScan = Boolean.parseBoolean(options.getString("ContinuityScan"));
        }
    }
    /**
     * Registers BlueLockPubCallBack, so found devices collect in scanList instead of going to JS;
     * callers read them after the scan with getScanResult or getScanResultToString.
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options){

        scanList = new ArrayList<LEDevice>();
        if (blueLockPubCallBack != null) blueLockPub.removeResultCallBack(blueLockPubCallBack);
        blueLockPub = BlueLockPub.bleLockInit(context());
        blueLockPubImp = BlueLockPub.bleLockInit(context());

        blueLockPubCallBack = new BlueLockPubCallBack();
        blueLockPub.addResultCallBack(blueLockPubCallBack);

        if (options != null) {
            scanTime = Integer.parseInt(options.getString("ScanTime"));
            continuityScan = Boolean.parseBoolean(options.getString("ContinuityScan"));
        }

    }
    /**
     * UI-thread twin of init that first shows a toast.
     */
    @UniJSMethod(uiThread = true)
    public void initUI(JSONObject options){

        showHint("init scan");

        scanList = new ArrayList<LEDevice>();
        if (blueLockPubCallBack != null) blueLockPub.removeResultCallBack(blueLockPubCallBack);
        blueLockPub = BlueLockPub.bleLockInit(context());
        blueLockPubImp = BlueLockPub.bleLockInit(context());

        blueLockPubCallBack = new BlueLockPubCallBack();
        blueLockPub.addResultCallBack(blueLockPubCallBack);

        if (options != null) {
            scanTime = Integer.parseInt(options.getString("ScanTime"));
            continuityScan = Boolean.parseBoolean(options.getString("ContinuityScan"));
        }

    }

    @UniJSMethod(uiThread = false)
    public void clear(){

        // Needs an earlier init or scanLock call, because blueLockPub is dereferenced before any
        // null check.
        blueLockPub.stopScanDevice();

        if (blueLockPubCallBack != null){
            // The listener of the last init call, of whichever form; an init call removes the
            // one before it in the same way.
            blueLockPub.removeResultCallBack(blueLockPubCallBack);
        }


        dmsPub = null;
        // Once these references are dropped, startScan, stopScan and clear itself need a fresh
        // init call before they work again.
        blueLockPub = null;
        blueLockPubImp = null;
        blueLockPubCallBack = null;
        // The list object is emptied, not replaced, so a list that getScanResult returned earlier
        // also becomes empty.
        scanList.clear();
    }

    /**
     * Same as clear after its toast, except that dmsPub is left as it is.
     */
    @UniJSMethod(uiThread = true)
    public void clearUI(){

        showHint("clear data");

        blueLockPub.stopScanDevice();

        if (blueLockPubCallBack != null){
            blueLockPub.removeResultCallBack(blueLockPubCallBack);
        }

        blueLockPub = null;
        blueLockPubImp = null;
        blueLockPubCallBack = null;
        scanList.clear();
    }

    /**
     * Starts a scan with the scanTime from the last init options; results reach whichever listener
     * that init registered.
     */
    @UniJSMethod(uiThread = false)
    public void startScan(){
        blueLockPub.scanDevice(scanTime);
    }

    @UniJSMethod(uiThread = true)
    public void startScanUI(){
        showHint("start scan");
        blueLockPub.scanDevice(scanTime);
    }

    @UniJSMethod(uiThread = true)
    public List<LEDevice> getScanResultUI(){
        showHint("get scan result");
        return scanList;
    }

    /**
     * Returns scanList itself rather than a copy, so later scan reports and clear change what the
     * caller holds.
     */
    @UniJSMethod(uiThread = false)
    public List<LEDevice> getScanResult(){
        return scanList;
    }

    @UniJSMethod(uiThread = true)
    public String getScanResultToStringUI(){
        showHint("stop scan");
        return scanList.toString();
    }

    /**
     * Uses List.toString, which gives "[]" when no device was found and otherwise each LEDevice's
     * toString joined as "[a, b]".
     */
    @UniJSMethod(uiThread = false)
    public String getScanResultToString(){
        return scanList.toString();
    }


    @UniJSMethod(uiThread = false)
    public void stopScan(){
        blueLockPub.stopScanDevice();
    }

    @UniJSMethod(uiThread = true)
    public void stopScanUI(){
        showHint("stop scan");
        blueLockPub.stopScanDevice();
    }

    /**
     * Wraps scanResult as {"result": code}; a scan that ended with code 0 gives {"result":"0"},
     * and before any scan end it gives {"result":""}.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getResultCode(){
        JSONObject res = new JSONObject();
        res.put("result", scanResult);

        return res;
    }

    @UniJSMethod(uiThread = true)
    public JSONObject getResultCodeUI(){
        showHint("scan result code is " + scanResult);

        JSONObject res = new JSONObject();
        res.put("result", scanResult);

        return res;
    }

    public void scanLock(Context context)
    {
        // This is the only place mContext is assigned. The init methods and showHint read it
        // through context(), which falls back to the host's context when JS calls them first.
        this.mContext = context;

        blueLockPub = BlueLockPub.bleLockInit(context);
        // A nonzero result from bleInit is only logged, and the scan below still starts.
        int result = blueLockPub.bleInit(mContext);

        if (0 != result)
        {
            Log.e("bleInit failed: ", "bleInit" + result);
        }

        // The scan starts before the listener below is added. That listener is not stored in
        // blueLockPubCallBack, so clear and the init methods never remove it.
        blueLockPub.scanDevice(3000);
        blueLockPub.addResultCallBack(new BlueLockPubCallBackBase() {

            @Override
            public void scanDeviceCallBack(LEDevice leDevice, int resultCode, int devnum) {
                super.scanDeviceCallBack(leDevice, resultCode, devnum);

                Log.i("xxxxxscanDeviceCallBack", leDevice.toString());

                // Keeps the reported device whose ID equals this fixed ID; a later match
                // overwrites an earlier one.
                if (leDevice.getDeviceId().equals("E8B14186"))
                {
                    currentDevice = leDevice;
                }
            }

            @Override
            public void openCloseDeviceCallBack(int cmd, int type, String... args) {
                Log.i("xxxopenCloseDeviceCallBack", "i=" + cmd + ",i1=" + type + ",strings=" + Arrays.toString(args));
            }

            @Override
            public void connectDeviceCallBack(int resultCode, int status) {
                Log.i("xxxconnectDeviceCallBack", "Connect Device End: " + resultCode + " status: " + status);
            }

            @Override
            public void disconnectDeviceCallBack(int resultCode, int status) {
                Log.i("xxxdisconnectDeviceCallBack", "Disconnect Device End: status: " + status);
            }
        });
    }

    /**
     * Written only by scanLock's listener and null until a matching device is reported.
     */
    private LEDevice currentDevice;

    public void openLock()
    {
        // Opens a fixed test lock described by hard-coded device data
        LEDevice lockNeedTest = new LEDevice();

        lockNeedTest.setDevicePsw("YOUR_DEVICE_PASSWORD");
        lockNeedTest.setDeviceId("9795D613");
        lockNeedTest.setDeviceAddr("D8:5D:97:95:D6:13");
        lockNeedTest.setId("");
        lockNeedTest.setRssiLevel(0);
        lockNeedTest.setDeviceName("ONE");
        lockNeedTest.setDeviceAlias("");
        lockNeedTest.setVisibility(0);
        lockNeedTest.setBondState(10);
        lockNeedTest.setRssi(-63);
        lockNeedTest.setDeviceType("05");

        // Sends the hard-coded ID and password along with the device. It needs blueLockPub from
        // scanLock or an init call, and the outcome arrives through openCloseDeviceCallBack, which
        // only scanLock's listener logs.
        blueLockPub.oneKeyOpenDevice(lockNeedTest, lockNeedTest.getDeviceId(), lockNeedTest.getDevicePsw());
        Log.i("xxxxxoneKeyOpenDevice", lockNeedTest.getDeviceId());
    }

    /**
     * Inner (non-static) class, so it can write the module's scanList and scanResult; init and
     * initUI install it.
     */
    private class BlueLockPubCallBack extends BlueLockPubCallBackBase{

        @Override
        public void scanDeviceCallBack(LEDevice device, int resultCode, int devnum) {
            if (resultCode == 0) {
                // Appended without a check for repeats, so a device that is reported twice appears
                // twice.
                scanList.add(device);
            }

        }

        @Override
        public void scanDeviceEndCallBack(int resultCode) {
            scanResult = resultCode + "";
        }

        @Override
        public void openCloseDeviceCallBack(int cmd, int type, String... args) {
        }
    }

    private Context context() {
        return mContext != null ? mContext : mUniSDKInstance.getContext();
    }

    /**
     * Shows a short toast through context(); the UI methods and initKeepAliveUI's listener call
     * it.
     */
    private void showHint(String hint) {
        Toast.makeText(context(), hint, Toast.LENGTH_SHORT).show();
    }
}
