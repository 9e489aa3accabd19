/*
 * Drives LockUtilModule through its JS-facing methods on a simulated phone and checks what reaches
 * its two callbacks and its result code. Each test gets a fresh Phone, whose application context
 * backs the module's UniSDKInstance, and a fresh module. The dh tests advertise one lock and move
 * time with pass, which hands scan results to running scans every 10 ms and runs the main looper,
 * so the expected counts follow from the ScanTime given. The lifang tests place a LifangLock that
 * answers connections and wait with until instead of a fixed time.
 */
package talvilia.io.client.bluelock_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LifangLock;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class LockUtilModuleTest {
    private static final String LOCK_ID = "0A1B2C3D4E5F60718F";
    private static final String PASSWORD = "00112233445566778899AABBCCDDEEFF";
    /**
     * heartBeat receives each lock report as a JSONObject; openLockBack receives each open answer.
     */
    private final Recorder heartBeat = new Recorder();
    private final Recorder openLockBack = new Recorder();
    private Phone phone;
    private LockUtilModule module;

    @Before
    public void setUp() {
        phone = new Phone();
        module = new LockUtilModule();
        // Set before any module call, as the host does, so the module can reach the application
        // context.
        module.mUniSDKInstance = new UniSDKInstance(phone.app);
    }

    private void initDh(String scanTime, String continuityScan) {
        // Puts one lock in range; each 10 ms step of pass reports it to every running scan.
        phone.advertise("D8:5D:97:95:D6:13", "ONE", -63, new byte[]{2, 1, 6});
        module.initKeepAlive(JSON.parseObject("{\"type\":\"dh\",\"ScanTime\":\"" + scanTime
                + "\",\"ContinuityScan\":\"" + continuityScan + "\"}"), heartBeat, openLockBack);
    }

    private JSONObject scanOnce(String scanTime) throws InterruptedException {
        initDh(scanTime, "false");
        module.startScan();
        // One 10 ms step is enough for the lock to be heard once.
        phone.pass(10);
        return (JSONObject) heartBeat.payloads.get(0);
    }

    private String result() {
        return module.getResultCode().getString("result");
    }

    @Test
    public void dhScanReportsEachLockAndEndsWithItsCode() throws Exception {
        JSONObject lock = scanOnce("200");
        // The id is the address without colons, less its first four hex digits: D85D9795D613
        // becomes 9795D613.
        assertEquals("9795D613", lock.getString("deviceId"));
        assertEquals("ONE", lock.getString("deviceName"));
        assertEquals("D8:5D:97:95:D6:13", lock.getString("deviceAddr"));
        assertEquals(-63, lock.getIntValue("rssi"));
        // Only the key's presence is checked, not its value.
        assertTrue(lock.containsKey("devicePwd"));
        // Still empty at 10 ms: the 200 ms scan has not ended, so no end code has been reported
        // yet.
        assertEquals("", result());
        phone.pass(300);
        // By 310 ms the scan has ended with code 0.
        assertEquals("0", result());
        phone.pass(300);
        // No second report, because with ContinuityScan false the scan is not run again.
        assertEquals(1, heartBeat.size());
    }

    @Test
    public void dhContinuityScanRestartsUntilStopped() throws Exception {
        initDh("100", "true");
        module.startScan();
        phone.pass(250);
        // Scans start near 0, 100 and 200 ms, and scanDevice clears the locks already seen, so the
        // same lock is reported once per scan.
        assertEquals(3, heartBeat.size());
        module.stopScan();
        phone.pass(300);
        // No report after stopScan, so the pending restart must be cancelled as well.
        assertEquals(3, heartBeat.size());
    }

    @Test
    public void dhScanOptionsNeedBothKeys() throws Exception {
        phone.advertise("D8:5D:97:95:D6:13", "ONE", -63, new byte[]{2, 1, 6});
        module.initKeepAlive(JSON.parseObject("{\"type\":\"dh\",\"ScanTime\":\"100\"}"), heartBeat, openLockBack);
        module.startScan();
        phone.pass(1000);
        // Without ContinuityScan the 100 ms ScanTime is not used: the scan is still running at
        // 1000 ms and has ended by 2100 ms.
        assertEquals("", result());
        phone.pass(1100);
        assertEquals("0", result());
    }

    @Test
    public void dhScanWithBluetoothOffEndsWithItsCode() throws Exception {
        shadowOf(phone.adapter).setEnabled(false);
        initDh("100", "false");
        module.startScan();
        phone.pass(200);
        // With the adapter off no scan starts, yet the end is still reported after ScanTime, with
        // code 1.
        assertEquals(0, heartBeat.size());
        assertEquals("1", result());
    }

    @Test
    public void resultCodeForUnknownOrMissingType() {
        module.initKeepAlive(null, heartBeat, openLockBack);
        // A null option object gives -99; an unknown type gives -98.
        assertEquals("-99", result());
        module.initKeepAlive(JSON.parseObject("{\"type\":\"other\"}"), heartBeat, openLockBack);
        assertEquals("-98", result());
    }

    @Test
    public void dhOpenAnswersFromTheLastScan() throws Exception {
        JSONObject lock = scanOnce("100");
        lock.put("devicePwd", "123456");
        module.openLock(lock);
        // The answer is expected during openLock itself, so no time is passed before reading it.
        assertEquals("{\"code\":0}", openLockBack.last());
        lock.put("devicePwd", "");
        module.openLock(lock);
        // An empty password gives 3 for a lock the scan saw.
        assertEquals("{\"code\":3}", openLockBack.last());
        lock.put("deviceId", "11223344");
        lock.put("devicePwd", "123456");
        module.openLock(lock);
        // An id the last scan did not see gives 2, which is checked before the password.
        assertEquals("{\"code\":2}", openLockBack.last());
    }

    @Test
    public void dhClearStopsTheScan() throws Exception {
        initDh("100", "true");
        module.startScan();
        phone.pass(50);
        module.clear();
        phone.pass(300);
        // clear must cancel both the restart and the pending scan end: no second report and no end
        // code.
        assertEquals(1, heartBeat.size());
        assertEquals("", result());
    }

    private void initLifang(String id) throws Exception {
        new LifangLock(phone, "C0:11:22:33:44:55", "RF-LOCK", id, PASSWORD, -60, true);
        module.initKeepAlive(JSON.parseObject("{\"type\":\"lifang\"}"), heartBeat, openLockBack);
        // until runs pass in 10 ms steps for up to 15 s and returns false if no lock was reported
        // by then.
        assertTrue(phone.until(() -> heartBeat.size() > 0));
    }

    @Test
    public void lifangScanReportsEachLock() throws Exception {
        initLifang(LOCK_ID);
        JSONObject lock = (JSONObject) heartBeat.payloads.get(0);
        assertEquals(LOCK_ID, lock.getString("deviceId"));
        assertEquals("RF-LOCK", lock.getString("deviceName"));
        assertEquals("C0:11:22:33:44:55", lock.getString("deviceAddr"));
    }

    @Test
    public void lifangOpenTellsRightFromWrongPassword() throws Exception {
        initLifang(LOCK_ID);
        module.openLock(JSON.parseObject("{\"deviceId\":\"" + LOCK_ID + "\",\"devicePwd\":\"" + PASSWORD + "\"}"));
        assertTrue(phone.until(() -> openLockBack.size() == 1));
        assertEquals("{\"code\":0}", openLockBack.last());
        // Changing each '0' to '1' keeps the length but makes the password wrong, which the lock
        // answers with 1.
        module.openLock(JSON.parseObject("{\"deviceId\":\"" + LOCK_ID + "\",\"devicePwd\":\"" + PASSWORD.replace('0', '1') + "\"}"));
        assertTrue(phone.until(() -> openLockBack.size() == 2));
        assertEquals("{\"code\":1}", openLockBack.last());
    }

    @Test
    public void lifangClearStopsScanningAndUnbinds() throws Exception {
        initLifang(LOCK_ID);
        module.clear();
        // Waits until no scan is active, then expects exactly one unbound service connection, the
        // BleService binding that the phone serves.
        assertTrue(phone.until(() -> shadowOf(phone.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty()));
        assertTrue(shadowOf(phone.app).getUnboundServiceConnections().size() == 1);
    }
}
