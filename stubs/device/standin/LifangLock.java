// Stand-in for a lifang door lock (a device, not rebuilt), under Robolectric's Bluetooth shadows: it
// advertises the FDE6 service with its 9-byte id, offers the FDE7 write and FDE8 indication
// characteristics, and answers BleService's frames. It checks each session block with the key
// derivation of GattCharacteristic, so a wrong password gets 1; a password write sets its password.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import cn.com.milevia.rfBleService.BleService;
import cn.com.milevia.rfBleService.GattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class LifangLock {
    private static final UUID SERVICE = UUID.fromString("0000fde6-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fde7-0000-1000-8000-00805f9b34fb");
    private static final UUID INDICATE = UUID.fromString("0000fde8-0000-1000-8000-00805f9b34fb");
    /** The transport key of a password write: BleService's placeholder, all zero. */
    private static final byte[] TRANSPORT_KEY = new byte[16];

    private final String address;
    private final byte[] id;
    private byte[] password;
    private byte[] appRandom = new byte[4];
    private final byte[] randomA = new byte[4];
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    /** With answering false the lock is in range but never takes a connection. */
    public LifangLock(Phone phone, String address, String name, String id, String password, int rssi,
            boolean answering) {
        this.address = address;
        this.id = hex(id);
        this.password = hex(password);
        byte[] record = new byte[20];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xE6, (byte) 0xFD, 12, (byte) 0xFF, 0x4C, 0x46};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(this.id, 0, record, head.length, 9);
        phone.advertise(address, name, rssi, record);
        if (answering) {
            shadowOf(phone.adapter.getRemoteDevice(address)).setGattConnectionInterceptor(this::connected);
        }
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(INDICATE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        indicate.addDescriptor(new BluetoothGattDescriptor(BleService.DESC_CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(indicate);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(indicate);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue();
                app.onCharacteristicWrite(gatt, characteristic, status);
                byte[] answer = received(value);
                if (answer != null) {
                    indicate.setValue(answer);
                    app.onCharacteristicChanged(gatt, indicate, answer);
                }
            }
        });
        frame.reset();
        shadow.notifyConnection(address);
    }

    /** Gathers the written pieces of a frame; a whole frame gets its answer. */
    private byte[] received(byte[] value) {
        if (frame.size() == 0 && (value.length < 5 || value[0] != (byte) 0xFE || value[1] != 0x01)) {
            return null;
        }
        frame.write(value, 0, value.length);
        byte[] f = frame.toByteArray();
        if (f.length < (f[2] & 0xFF)) {
            return null;
        }
        frame.reset();
        switch (f[3]) {
            case 0x68:
                appRandom = Arrays.copyOfRange(f, 5, 9);
                new Random().nextBytes(randomA);
                return new byte[]{(byte) 0xFE, 0x01, 10, (byte) 0xcc, f[4], 0, randomA[0], randomA[1], randomA[2],
                        randomA[3]};
            case 0x69:
                // a guest key for another lock (type 0) carries random A after its 6-byte target
                return answer(0xcd, f[4], check(Arrays.copyOfRange(f, 8, 24), f[5] == 0 ? 10 : 0));
            case 0x6c:
                return answer(0xd0, f[4], check(Arrays.copyOfRange(f, 5, 21), 0));
            case 0x6d:
                return answer(0xd1, f[4], check(Arrays.copyOfRange(f, 5, 21), 0));
            case 0x6b:
                password = decrypt(Arrays.copyOfRange(f, 11, 27), TRANSPORT_KEY);
                return answer(0xcf, f[4], 0);
            default:
                return null;
        }
    }

    private static byte[] answer(int command, byte sequence, int status) {
        return new byte[]{(byte) 0xFE, 0x01, 6, (byte) command, sequence, (byte) status};
    }

    /** 0 when the block, decrypted with the session key, holds this session's random A at offset. */
    private int check(byte[] block, int offset) {
        byte[] key = GattCharacteristic.mixRandom(GattCharacteristic.deriveKey(password, id), appRandom);
        byte[] plain = decrypt(block, key);
        return Arrays.equals(Arrays.copyOfRange(plain, offset, offset + 4), randomA) ? 0 : 1;
    }

    private static byte[] decrypt(byte[] block, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
