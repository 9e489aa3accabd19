// Stand-in for the phone (a device, not rebuilt), under Robolectric: it gives the app the Bluetooth
// LE feature, an enabled adapter and the Bluetooth permissions, serves BleService to bindService
// through the service's own binder, and puts advertising locks in range: every 10 ms its radio hears
// each of them, for each scan that is running.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.com.milevia.rfBleService.BleService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    public final BleService service;
    private final List<ScanResult> inRange = new ArrayList<>();

    public Phone() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Intent intent = new Intent(app, BleService.class);
        service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(intent));
    }

    /** A device in range that advertises these raw bytes. */
    public BluetoothDevice advertise(String address, String name, int rssi, byte[] record) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        inRange.add(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime()));
        return device;
    }

    /** Lets ms pass, for the main looper's clock and for the app's own threads alike. */
    public void pass(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += 10) {
            try {
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    for (ScanResult result : inRange) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            } catch (ConcurrentModificationException e) {
                // the app's scan thread started or stopped a scan just now: the radio hears them next time
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets time pass until the condition holds, for 15 s at the most. */
    public boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            pass(10);
        }
        return condition.getAsBoolean();
    }
}
