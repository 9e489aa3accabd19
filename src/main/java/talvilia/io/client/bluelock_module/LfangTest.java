/*
 * Drives one kind of Bluetooth lock through BleService. init binds the service, and when the
 * connection arrives it takes the RfBleKey, resets and initializes it, and registers listeners.
 * Those listeners pass open results to the CallBack and log discovered device MACs as hex.
 * openLock, stopScan, getBlueList and clear all use that RfBleKey, so they need the binding to
 * have connected first. The two static helpers convert between MAC byte arrays and uppercase hex
 * strings.
 */
package talvilia.io.client.bluelock_module;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.com.milevia.rfBleService.BleDevContext;
import cn.com.milevia.rfBleService.BleService;
import cn.com.milevia.rfBleService.OnCompletedListener;

import java.util.ArrayList;

public class LfangTest {
    private ServiceConnection lifangServerConn;
    private BleService mService;
    private BleService.RfBleKey rfBleKey;
    /**
     * Receives every open-door result code; setCallBack must be called before a result arrives,
     * because OnCompleted calls it without a null check.
     */
    private CallBack callBack;

    /**
     * bindService returns at once, and rfBleKey is only set later in onServiceConnected, so
     * callers must wait for the connection before using the other methods.
     */
    public void init(Context context) {
        lifangServerConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast relies on BleService returning a BleService.LocalBinder from its
                // binding.
                LfangTest.this.mService = ((BleService.LocalBinder) service).getService();
                rfBleKey = mService.getRfBleKey();
                rfBleKey.resetBluetoothState();
                rfBleKey.init(null);
                rfBleKey.setOnCompletedListener(new OnCompletedListener() {
                    @Override
                    public void OnCompleted(byte[] bdmac, int result) {
                        // The result is passed on before the switch, so the callback sees every
                        // code, including ones the switch only logs or ignores.
                        callBack.onCall(result);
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
                        //发现了新设备
                        Log.i("xxxxxx:", bytesToString(devCxt.mac));
                    }

                    @Override
                    public void onUpdateBleDev(BleDevContext devCxt) {
                        //设备列表信息有更新
                        Log.i("xxxxxx1:", bytesToString(devCxt.mac));
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        context.bindService(new Intent(context, BleService.class), lifangServerConn,
                Context.BIND_AUTO_CREATE);
    }

    public void openLock(){
        // Opens the first discovered device, whichever it is; with no discovered devices,
        // list.get(0) throws IndexOutOfBoundsException. The password is fixed in the code rather
        // than passed in.
        ArrayList<BleDevContext> list = rfBleKey.getDiscoveredDevices();
        rfBleKey.openDoor(list.get(0).mac, 5, "DOOR_PASSWORD_PLACEHOLDER");
    }

    public void stopScan(){
        //停止扫描
        rfBleKey.resetBluetoothState();
    }

    /**
     * Describes only the first discovered device; macStr is the bytesToString form, e.g. bytes
     * {0x0A, 0xFF} give "0AFF".
     */
    public String getBlueList(){
        if (rfBleKey.getDiscoveredDevices().size()>0){
            BleDevContext device = rfBleKey.getDiscoveredDevices().get(0);
            return "name:"+device.name+",mac:"+device.mac+",address:"+device.address+",time:"+device.time
            +",macStr:"+bytesToString(device.mac);
        }else {
            return "size:null";
        }

    }

    public void clear(Context context){
        // Unbinds the service first, then frees the RfBleKey taken from it.
        context.unbindService(lifangServerConn);
        //关闭service
        rfBleKey.free();

    }
    //根据byte数组，生成十六进制字符串
    private static String bytesToString(byte[] b) {
        StringBuilder buffer = new StringBuilder();
        int i;
        for (byte aB : b) {
            // Masking with 0xFF turns a signed byte into 0..255, so byte -1 becomes 255 and prints
            // as "ff" rather than a negative value.
            i = aB & 0xFF;
            String hex = Integer.toHexString(i);
            if (hex.length() < 2) {
                // 0 + hex is string concatenation that pads single digits: 10 gives "a", then
                // "0a".
                hex = 0 + hex;
            }
            buffer.append(hex);
        }
        // Uppercasing turns the example above into "0A".
        return buffer.toString().toUpperCase();
    }

    //十六进制字符串转字节数组
    private static byte[] stringToBytes(String s) {
        // Only strings of exactly 18 characters are accepted, which decode to 9 bytes; any other
        // length returns null.
        if(s.length() != 18){
            return null;
        }
         byte[] buf = new byte[s.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            String substring = s.substring(i * 2, i * 2 + 2);
            // Values above 127 are shifted down by 256 to the same bit pattern: "FF" is 255, and
            // 255 - 255 - 1 = -1.
            if(Integer.valueOf(substring,16)>127){
                buf[i] = (byte) (Integer.valueOf(substring,16) - 255 - 1);
            }else{
                // Values 0..127 parse directly, e.g. "7F" gives 127; non-hex characters make the
                // parse throw NumberFormatException.
                buf[i] = Byte.valueOf(substring, 16);
            }

        }
        return buf;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }


    public interface CallBack{
        void onCall(int result);
    }
}
