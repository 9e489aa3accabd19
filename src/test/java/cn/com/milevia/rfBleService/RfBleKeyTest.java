/*
 * Exercises BleService.RfBleKey end to end on Robolectric. Each test takes the key from a fresh
 * Phone's service, puts LifangLock devices in range, and drives init, openDoor, setDevPassword,
 * ctrlTK, ctrlHT, free or resetBluetoothState. Both completion listeners push codes into one
 * synchronized list, and completed() takes the oldest, so results are checked in arrival order. A
 * call's own return says whether the operation started; the listener code says how it ended.
 */
package cn.com.milevia.rfBleService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.LifangLock.hex;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.LifangLock;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class RfBleKeyTest {
    /**
     * 18 hex digits give the 9-byte lock mac, and 32 give the 16-byte password.
     */
    private static final String ID = "0A1B2C3D4E5F60718F";
    private static final String PASSWORD = "00112233445566778899AABBCCDDEEFF";
    private final byte[] mac = hex(ID);
    private final List<Integer> results = Collections.synchronizedList(new ArrayList<>());
    private Phone phone;
    private BleService.RfBleKey key;

    @Before
    public void setUp() {
        phone = new Phone();
        key = phone.service.getRfBleKey();
        key.setOnCompletedListener((macAddress, result) -> results.add(result));
        key.setOnPasswordWriteListener((macAddress, result) -> results.add(result));
    }

    /**
     * answering false puts in range a lock that the timeout test expects never to reply. init with
     * a null list must succeed, and the one lock must be listed before any operation starts.
     */
    private void start(boolean answering) throws Exception {
        new LifangLock(phone, "C0:11:22:33:44:55", "RF-LOCK", ID, PASSWORD, -60, answering);
        assertTrue(key.init(null));
        assertTrue(phone.until(() -> key.getDiscoveredDevices().size() == 1));
    }

    /**
     * Fails the test if phone.until sees no result, and removes the oldest result so each call
     * checks its own.
     */
    private int completed() throws Exception {
        assertTrue(phone.until(() -> !results.isEmpty()));
        return results.remove(0);
    }

    /**
     * Counts the scans active on the shadowed BluetoothLeScanner, which shows whether scanning is
     * running or has restarted.
     */
    private int scans() {
        return shadowOf(phone.adapter.getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void initListsAllowedLocksHeardInTheLastTenSeconds() throws Exception {
        // Two locks at -60, one at -97 and a non-lock advertiser are in range. Only the two -60
        // locks reach onNewBleDev, in that order, so the weak and foreign devices are filtered
        // before the listener.
        new LifangLock(phone, "C0:11:22:33:44:55", "RF-LOCK", ID, PASSWORD, -60, true);
        new LifangLock(phone, "C0:11:22:33:44:66", "RF-LOCK", "112233445566778899", PASSWORD, -60, true);
        new LifangLock(phone, "C0:11:22:33:44:77", "RF-LOCK", "998877665544332211", PASSWORD, -97, true);
        phone.advertise("C0:11:22:33:44:88", "WATCH", -40, new byte[]{2, 1, 6, 3, (byte) 0xFF, 0x4C, 0x46});
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        key.setOnBleDevListChangeListener(new BleService.OnBleDevListChangeListener() {
            @Override
            public void onNewBleDev(BleDevContext context) {
                heard.add(context.address);
            }

            @Override
            public void onUpdateBleDev(BleDevContext context) {
            }
        });
        // The allow list holds only the first lock's mac, so getDiscoveredDevices lists one lock
        // although the listener heard two.
        key.init(new ArrayList<>(Collections.singletonList(mac)));
        assertTrue(phone.until(() -> heard.size() == 2));
        // Extra time lets any late third report arrive before the exact comparison.
        phone.pass(100);
        assertEquals(Arrays.asList("C0:11:22:33:44:55", "C0:11:22:33:44:66"), heard);
        List<BleDevContext> discovered = new ArrayList<>(key.getDiscoveredDevices());
        assertEquals(1, discovered.size());
        assertTrue(Arrays.equals(mac, discovered.get(0).mac));
        // Aging the entry by 10001 puts it just past ten seconds, and it drops from the list with
        // no new scan event.
        discovered.get(0).time -= 10001;
        assertTrue(key.getDiscoveredDevices().isEmpty());
    }

    @Test
    public void openDoorInEachFormOpensTheLock() throws Exception {
        start(true);
        // All three openDoor forms (limit 5, no limit, and a 6-byte target address) start with 0
        // and complete with 0.
        assertEquals(0, key.openDoor(mac, 5, PASSWORD));
        assertEquals(0, completed());
        assertEquals(0, key.openDoor(mac, PASSWORD));
        assertEquals(0, completed());
        assertEquals(0, key.openDoor(mac, "AABBCCDDEEFF", PASSWORD));
        assertEquals(0, completed());
    }

    @Test
    public void startConnectRefusesAtOnce() throws Exception {
        // Start codes traced: 1 before init, 1 for the 2-byte password, 1 for the 2-byte target, 3
        // for a mac never discovered, 0 for a valid call, and 2 while that call runs. The first
        // call still completes with 0.
        assertEquals(1, key.openDoor(mac, PASSWORD));
        start(true);
        assertEquals(1, key.openDoor(mac, "0011"));
        assertEquals(1, key.openDoor(mac, "AABB", PASSWORD));
        assertEquals(3, key.openDoor(hex("112233445566778899"), PASSWORD));
        assertEquals(0, key.openDoor(mac, PASSWORD));
        assertEquals(2, key.openDoor(mac, PASSWORD));
        assertEquals(0, completed());
    }

    @Test
    public void silentLockTimesOut() throws Exception {
        start(false);
        // The lock never answers, so the operation ends with 3 instead of hanging.
        assertEquals(0, key.openDoor(mac, PASSWORD));
        assertEquals(3, completed());
    }

    @Test
    public void setDevPasswordWritesTheLocksNewPassword() throws Exception {
        start(true);
        String newPassword = "FFEEDDCCBBAA99887766554433221100";
        // Once the new password is written, opening with the old one completes with 1 and with the
        // new one completes with 0.
        assertEquals(0, key.setDevPassword(mac, newPassword));
        assertEquals(0, completed());
        assertEquals(0, key.openDoor(mac, 5, PASSWORD));
        assertEquals(1, completed());
        assertEquals(0, key.openDoor(mac, 5, newPassword));
        assertEquals(0, completed());
    }

    @Test
    public void ctrlTKAndCtrlHTReachTheLock() throws Exception {
        start(true);
        assertEquals(0, key.ctrlTK(mac, "AABBCCDDEEFF", PASSWORD, 10));
        assertEquals(0, completed());
        assertEquals(0, key.ctrlHT(mac, "AABBCCDDEEFF", PASSWORD, HTAction.UP));
        assertEquals(0, completed());
        // A password with every 0 turned into 1 makes ctrlHT complete with 1.
        assertEquals(0, key.ctrlHT(mac, "AABBCCDDEEFF", PASSWORD.replace('0', '1'), HTAction.DOWN));
        assertEquals(1, completed());
    }

    @Test
    public void scanRestartsAfterAnOperationButNotOnOppoOrVivo() throws Exception {
        start(true);
        assertEquals(0, key.openDoor(mac, PASSWORD));
        assertEquals(0, completed());
        // After a finished operation a second active scan appears, showing the scan was started
        // again.
        assertTrue(phone.until(() -> scans() == 2));
        String maker = Build.MANUFACTURER;
        // With Build.MANUFACTURER set to an excluded maker, phone.pass(200) leaves the count at 2,
        // so no restart happens. The finally block restores the real maker for the other tests.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
        try {
            assertEquals(0, key.openDoor(mac, PASSWORD));
            assertEquals(0, completed());
            phone.pass(200);
            assertEquals(2, scans());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void freeForgetsLocksAndStopsScanning() throws Exception {
        start(true);
        // free empties the list at once and scanning stops; openDoor then returns 1, as before
        // init.
        key.free();
        assertTrue(key.getDiscoveredDevices().isEmpty());
        assertTrue(phone.until(() -> scans() == 0));
        assertEquals(1, key.openDoor(mac, PASSWORD));
    }

    @Test
    public void resetBluetoothStateTurnsOffWhatScanningTurnedOn() throws Exception {
        // With the adapter off at the start, init's scan turns it on, and resetBluetoothState
        // turns it off again.
        shadowOf(phone.adapter).setEnabled(false);
        start(true);
        assertTrue(phone.adapter.isEnabled());
        key.resetBluetoothState();
        assertFalse(phone.adapter.isEnabled());
    }
}
