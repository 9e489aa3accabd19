/*
 * Exposes Bluetooth door-lock control to uni-app JavaScript for two lock families, chosen by the
 * "type" option. "dh" goes through the BlueLockPub library, and "lifang" binds BleService and uses
 * its RfBleKey. initKeepAlive has to run first, since it sets blueType and the objects for each
 * family that clear, openLock, startScan and stopScan read. Scanned devices and open results flow
 * back through the two JS callbacks given to initKeepAlive, which stay alive for repeated calls.
 * scanResult holds a status string that getResultCode returns.
 */
package talvilia.io.client.bluelock_module;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.com.milevia.rfBleService.BleDevContext;
import cn.com.milevia.rfBleService.BleService;
import cn.com.milevia.rfBleService.OnCompletedListener;

import com.alibaba.fastjson.JSONObject;
import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class LockUtilModule extends UniModule {
    /**
     * Set only once the lifang service connects; it is null before that and after clear.
     */
    private BleService.RfBleKey rfBleKey;
    /**
     * Compared with equals against the "type" option, so matching is case-sensitive.
     */
    private final String DA_HAO = "dh";
    private final String LI_FANG = "lifang";
    private BlueLockPub blueLockPub;
    private List<LEDevice> scanList; // 扫描结果
    /**
     * Passed to every dh scanDevice call; the ScanTime option in initKeepAlive replaces it.
     */
    private int scanTime = 2000;//默认扫描时间
    /**
     * When true, each dh scan-end callback immediately starts another scan of scanTime.
     */
    private boolean continuityScan = false; //是否需要连续扫描
    /**
     * Non-null only while a lifang binding is held; initKeepAlive and clear use it to unbind.
     */
    private ServiceConnection lifangServerConn;
    private BleService mService;
    /**
     * Starts empty and is set to "-99" (no type), "-98" (unknown type) or the dh scan-end code.
     */
    private String scanResult = ""; // 结果码
    /**
     * Kept between calls: clear and openLock branch on it, and an initKeepAlive call with null
     * options keeps the previous value.
     */
    private String blueType; // 蓝牙类型 dh 或 lifang


    /**
     * 蓝牙  不同类型对应不同的工具类进行支持
     */
    @UniJSMethod(uiThread = false)
    public void initKeepAlive(JSONObject options, final UniJSCallback heartBeatCallBack, final UniJSCallback openLockBack) {
        // With null options, blueType is left unchanged, so a repeat call reuses the earlier type
        // and a first call ends in the "-99" branch.
        if (options != null) {
            blueType = options.getString("type");
            Log.i("xxxxxx1:", "init bluetooth");
        }else{
            Log.i("xxxxxx1:", "init bluetooth data is empty");
        }
        if (blueType != null) {
            Log.i("xxxxxx1:", "blueType is "+blueType);
            if (blueType.equals(DA_HAO)) {
                scanList = new ArrayList<LEDevice>();
                // 初始化工具类
                blueLockPub = BlueLockPub.bleLockInit(mUniSDKInstance.getContext());
                //设置蓝牙回调
                BlueLockPubCallBackBase lockCallBack = new BlueLockPubCallBackBase() {
                    /**
                     * 扫描蓝牙设备回调方法
                     * @param device 扫描相关信息
                     */
                    @Override
                    public void scanDeviceCallBack(LEDevice device, int resultCode, int devnum) {
                        // 过程回调
                        if (resultCode == 0) {
                            // 将扫描结果回调
                            JSONObject jsonObject = new JSONObject();
                            // Only calls with resultCode 0 reach here. The keys match those
                            // openLock reads for dh, so JavaScript can pass a received object
                            // straight back to open that lock.
                            jsonObject.put("id", device.getId());
                            jsonObject.put("deviceName", device.getDeviceName());
                            jsonObject.put("deviceType", device.getDeviceType());
                            jsonObject.put("deviceId", device.getDeviceId());
                            jsonObject.put("deviceAddr", device.getDeviceAddr());
                            jsonObject.put("deviceAlias", device.getDeviceAlias());
                            jsonObject.put("devicePwd", device.getDevicePsw());
                            jsonObject.put("userId", device.getUserId());
                            jsonObject.put("params", device.getParams());

                            jsonObject.put("visibility", device.getVisibility());
                            jsonObject.put("rssi", device.getRssi());
                            jsonObject.put("rssiLevel", device.getRssiLevel());
                            jsonObject.put("bondState", device.getBondState());
                            // invokeAndKeepAlive leaves the JS callback usable, so one
                            // registration receives every device from every scan.
                            heartBeatCallBack.invokeAndKeepAlive(jsonObject);
                        }
                    }

                    /**
                     * 扫描结束回调方法
                     * @param resultCode 结果
                     */
                    @Override
                    public void scanDeviceEndCallBack(int resultCode) {
                        // 结果回调
                        scanResult = resultCode + "";
                        // Starting the next scan from the end callback chains scans back to back
                        // while continuityScan is true.
                        if (continuityScan) {
                            blueLockPub.scanDevice(scanTime);
                        }
                    }

                    /**
                     * 蓝牙解锁/关锁回调
                     */
                    @Override
                    public void openCloseDeviceCallBack(int cmd, int type, String... args) {
                        JSONObject jsonObject = new JSONObject();
                        // Only cmd is passed on as "code"; type and args are dropped.
                        jsonObject.put("code", cmd);
                        openLockBack.invokeAndKeepAlive(jsonObject);
                    }
                };
                //解锁结果和扫描结果都走此回调
                blueLockPub.addResultCallBack(lockCallBack);
                if (options!=null){
                    // Both options must be non-empty before either is applied. A non-numeric
                    // ScanTime makes parseInt throw, and ContinuityScan is true only for "true" in
                    // any letter case.
                    if (!TextUtils.isEmpty(options.getString("ScanTime"))&&!TextUtils.isEmpty(options.getString("ContinuityScan"))){
                        scanTime = Integer.parseInt(options.getString("ScanTime"));
                        continuityScan = Boolean.parseBoolean(options.getString("ContinuityScan"));
                    }
                }
            } else if (blueType.equals(LI_FANG)) {
                // After clear this field is null, so a later init does not unbind a second time.
                if (lifangServerConn != null) {
                    // a repeated init releases the binding that the one before it took
                    mUniSDKInstance.getContext().unbindService(lifangServerConn);
                }
                lifangServerConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // The cast relies on BleService returning a BleService.LocalBinder from
                        // its binding.
                        mService = ((BleService.LocalBinder)service).getService();
                        // rfBleKey stays null until this callback runs, because bindService
                        // returns before the connection arrives; lifang openLock therefore needs
                        // this to have happened.
                        rfBleKey = mService.getRfBleKey();
                        rfBleKey.resetBluetoothState();
                        rfBleKey.init(null);
                        rfBleKey.setOnCompletedListener(new OnCompletedListener() {
                            @Override
                            public void OnCompleted(byte[] macAddress, int result) {
                                // 开锁结果回调
                                JSONObject jsonObject = new JSONObject();
                                // Every result code, including ones the switch only logs or
                                // ignores, goes to openLockBack as "code".
                                jsonObject.put("code", result);
                                openLockBack.invokeAndKeepAlive(jsonObject);
                                switch (result) {
                                    case 0:
                                        //开锁成功
                                        Log.i("xxxxxx", "成功");
                                        break;
                                    case 1:
                                        //密码错误
                                        Log.i("xxxxxx", "密码错误");
                                        break;
                                    case 2:
                                        //蓝牙异常断开
                                        Log.i("xxxxxx", "蓝牙异常断开");
                                        break;
                                    case 3:
                                        //操作超时
                                        Log.i("xxxxxx", "重试超时");
                                        break;
                                    default:
                                        //其他
                                        break;
                                }

                            }
                        });


                        rfBleKey.setOnBleDevListChangeListener(new BleService.OnBleDevListChangeListener() {
                            @Override
                            public void onNewBleDev(BleDevContext devCxt) {
                                // 扫描结果回调
                                JSONObject jsonObject = new JSONObject();
                                // deviceId is the MAC in uppercase hex; for a 9-byte MAC, that is
                                // the 18-character form stringToBytes accepts in openLock.
                                jsonObject.put("deviceId", bytesToString(devCxt.mac));
                                jsonObject.put("deviceName", devCxt.name);
                                jsonObject.put("deviceAddr", devCxt.address);
                                heartBeatCallBack.invokeAndKeepAlive(jsonObject);
                            }
                            // Updates are not passed to JavaScript; only onNewBleDev sends
                            // devices.
                            @Override
                            public void onUpdateBleDev(BleDevContext devCxt) {
                                //设备列表信息有更新
                            }
                        });
                        }
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        mService = null;
                    }
                };
                // BIND_AUTO_CREATE creates the service if needed; the connection callbacks above
                // run later, not during this call.
                Intent intent = new Intent(mUniSDKInstance.getContext(), BleService.class);
                mUniSDKInstance.getContext().bindService(intent, lifangServerConn,
                        Context.BIND_AUTO_CREATE);
            } else {
                // 不支持的智能锁类型
                scanResult = "-98";
            }


        } else {
            // 未获取到类型
            scanResult = "-99";
            Log.i("xxxxxx1:", "无法获取蓝牙类型");
        }
    }

    /**
     * 释放蓝牙资源
     */
    @UniJSMethod(uiThread = false)
    public void clear() {
        // blueType is read here, so clear needs initKeepAlive to have set a type first; any other
        // type value does nothing.
        if (blueType.equals(DA_HAO)) {
            blueLockPub.stopScanDevice();
            // With blueLockPub null, later startScan and stopScan calls do nothing.
            blueLockPub = null;
            scanList.clear();
        } else if (blueType.equals(LI_FANG)) {
            //关闭service
            mUniSDKInstance.getContext().unbindService(lifangServerConn);
            // Clearing the connection keeps the next lifang initKeepAlive from unbinding it again.
            lifangServerConn = null;
            // The key is freed after unbinding, and both references are then nulled, so rfBleKey
            // stays null until a new connection.
            rfBleKey.free();
            mService = null;
            rfBleKey = null;
        }
    }

    /**
     * 开始扫描
     */
    @UniJSMethod(uiThread = false)
    public void startScan() {
        // Only the dh branch creates blueLockPub, so for lifang this does nothing.
        if (blueLockPub != null) {
            blueLockPub.scanDevice(scanTime);
        }
    }

    /**
     * 停止扫描
     */
    @UniJSMethod(uiThread = false)
    public void stopScan() {
        // Does nothing unless dh was initialized and not yet cleared.
        if (blueLockPub != null) {
            blueLockPub.stopScanDevice();
        }
    }

    /**
     * 获取结果码
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getResultCode(){
        // scanResult is wrapped under "result" as a string, e.g. {"result":"-98"} after an unknown
        // type.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("result",scanResult);
        return jsonObject;
    }

    /**
     * 开启门锁
     */
    @UniJSMethod(uiThread = false)
    public void openLock(JSONObject options){
        // Branches on the blueType that initKeepAlive set; any other type value does nothing here.
        if (blueType.equals(DA_HAO)) {
            LEDevice lockDevice = new LEDevice();
            lockDevice.setDevicePsw(options.getString("devicePwd"));
            lockDevice.setDeviceId(options.getString("deviceId"));
            lockDevice.setDeviceAddr(options.getString("deviceAddr"));
            lockDevice.setId(options.getString("id"));
            // rssiLevel, visibility, bondState and rssi are read as strings and parsed, so each
            // must be present and numeric, or parseInt throws NumberFormatException.
            lockDevice.setRssiLevel(Integer.parseInt(options.getString("rssiLevel")));
            lockDevice.setDeviceName(options.getString("deviceName"));
            lockDevice.setDeviceAlias(options.getString("deviceAlias"));
            lockDevice.setVisibility(Integer.parseInt(options.getString("visibility")));
            lockDevice.setBondState(Integer.parseInt(options.getString("bondState")));
            lockDevice.setRssi(Integer.parseInt(options.getString("rssi")));
            lockDevice.setDeviceType(options.getString("deviceType"));
            // The device id and password go both inside lockDevice and as separate arguments.
            blueLockPub.oneKeyOpenDevice(lockDevice, lockDevice.getDeviceId(), lockDevice.getDevicePsw());
        } else if (blueType.equals(LI_FANG)) {
            //开始开锁
            byte[] deviceId = stringToBytes(options.getString("deviceId"));
            String devicePwd = options.getString("devicePwd");
            // deviceId is null unless the "deviceId" option had exactly 18 characters, and
            // openDoor receives it as it is.
            rfBleKey.openDoor(deviceId, 5, devicePwd);
        }
    }


    //根据byte数组，生成十六进制字符串
    private static String bytesToString(byte[] b) {
        StringBuilder buffer = new StringBuilder();
        int i;
        for (byte aB : b) {
            // Masking maps byte -128 to 128, which prints as "80".
            i = aB & 0xFF;
            String hex = Integer.toHexString(i);
            if (hex.length() < 2) {
                // Pads one-digit values, e.g. 5 gives "05".
                hex = 0 + hex;
            }
            buffer.append(hex);
        }
        return buffer.toString().toUpperCase();
    }

    //十六进制字符串转字节数组
    private static byte[] stringToBytes(String s) {
        // 18 characters decode to 9 bytes; every other length yields null.
        if(s.length() != 18){
            return null;
        }
        byte[] buf = new byte[s.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            String substring = s.substring(i * 2, i * 2 + 2);
            // Above 127, the value moves down by 256 to keep the bit pattern: "80" is 128, and 128
            // - 255 - 1 = -128.
            if(Integer.valueOf(substring,16)>127){
                buf[i] = (byte) (Integer.valueOf(substring,16) - 255 - 1);
            }else{
                // Byte.valueOf accepts values only up to 127, which is why larger values take the
                // other branch.
                buf[i] = Byte.valueOf(substring, 16);
            }

        }
        return buf;
    }
}
