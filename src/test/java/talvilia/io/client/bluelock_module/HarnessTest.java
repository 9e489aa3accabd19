/*
 * Runs the harness modules LockUtilTest and LfangTest against a Phone that advertises one device
 * at D8:5D:97:95:D6:13 from setUp. Assertions read Robolectric's captured logs and toasts, plus
 * callback payloads gathered by Recorder, so only what each harness reports is checked. The device
 * id checked throughout, 9795D613, is the last four bytes of that address.
 */
package talvilia.io.client.bluelock_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.LifangLock;
import standin.Phone;

/** The harness classes LockUtilTest (dh) and LfangTest (lifang). */
@RunWith(RobolectricTestRunner.class)
public class HarnessTest {
    /**
     * Both options are strings. The tests pass 150 after startScan, more than ScanTime 100, before
     * reading results.
     */
    private final JSONObject options = JSON.parseObject("{\"ScanTime\":\"100\",\"ContinuityScan\":\"false\"}");
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
        phone.advertise("D8:5D:97:95:D6:13", "ONE", -63, new byte[]{2, 1, 6});
    }

    /**
     * Returns the newest message logged under the tag, and throws if nothing was logged under it.
     */
    private String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void lockUtilTestScansOpensListsAndClears() throws Exception {
        LockUtilTest harness = new LockUtilTest();
        // scanLock is given the app context directly, before any init, and the device shows up in
        // the scan log after 10.
        harness.scanLock(phone.app);
        phone.pass(10);
        assertTrue(lastLog("xxxxxscanDeviceCallBack").contains("9795D613"));
        harness.openLock();
        // The open result is checked against its exact logged form, including the one id in the
        // list.
        assertEquals("i=0,i1=1,strings=[9795D613]", lastLog("xxxopenCloseDeviceCallBack"));

        // After init and startScan one result with that deviceId is listed and the result code is
        // "0"; clear then empties the list.
        harness.init(options);
        harness.startScan();
        phone.pass(150);
        assertEquals(1, harness.getScanResult().size());
        assertTrue(harness.getScanResultToString().contains("deviceId=9795D613"));
        assertEquals("0", harness.getResultCode().getString("result"));
        harness.stopScan();
        harness.clear();
        assertTrue(harness.getScanResult().isEmpty());

        Recorder callback = new Recorder();
        // In keep-alive mode the callback receives JSON payloads, the first carrying the deviceId,
        // after only 10.
        harness.initKeepAlive(options, callback);
        harness.startScan();
        phone.pass(10);
        assertEquals("9795D613", ((JSONObject) callback.payloads.get(0)).getString("deviceId"));
    }

    @Test
    public void lockUtilTestUiFormsShowTheirToasts() throws Exception {
        LockUtilTest harness = new LockUtilTest();
        harness.scanLock(phone.app);
        // Each UI form shows its own toast, checked right after the call.
        harness.initUI(options);
        assertEquals("init scan", ShadowToast.getTextOfLatestToast());
        harness.startScanUI();
        assertEquals("start scan", ShadowToast.getTextOfLatestToast());
        phone.pass(150);
        harness.getScanResultUI();
        assertEquals("get scan result", ShadowToast.getTextOfLatestToast());
        assertTrue(harness.getScanResultToStringUI().contains("deviceId=9795D613"));
        // After getScanResultToStringUI the latest toast is "stop scan", so that form also stops
        // the scan.
        assertEquals("stop scan", ShadowToast.getTextOfLatestToast());
        assertEquals("0", harness.getResultCodeUI().getString("result"));
        assertEquals("scan result code is 0", ShadowToast.getTextOfLatestToast());
        harness.stopScanUI();
        assertEquals("stop scan", ShadowToast.getTextOfLatestToast());
        harness.clearUI();
        assertEquals("clear data", ShadowToast.getTextOfLatestToast());
        Recorder callback = new Recorder();
        harness.initKeepAliveUI(options, callback);
        harness.startScanUI();
        phone.pass(150);
        // The keep-alive callback runs once in the 150 that pass, and the latest toast becomes
        // "scan end".
        assertEquals(1, callback.size());
        assertEquals("scan end", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockUtilTestCalledFromJsBeforeScanLockUsesTheHostsContext() throws Exception {
        LockUtilTest harness = new LockUtilTest();
        // Without scanLock, the context comes only from mUniSDKInstance; before any scan the
        // string form is "[]".
        harness.mUniSDKInstance = new UniSDKInstance(phone.app);
        Recorder callback = new Recorder();
        harness.initKeepAliveUI(options, callback);
        assertEquals("init scan", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", harness.getScanResultToString());
        harness.startScan();
        phone.pass(150);
        assertEquals(1, callback.size());
        harness.clear();
    }

    @Test
    public void lfangTestDescribesTheFirstLockAndClears() throws Exception {
        LfangTest harness = new LfangTest();
        List<Integer> results = new ArrayList<>();
        harness.setCallBack(results::add);
        harness.init(phone.app);
        phone.pass(50);
        // Before any lock is in range the list description reads "size:null".
        assertEquals("size:null", harness.getBlueList());
        new LifangLock(phone, "C0:11:22:33:44:55", "RF-LOCK", "0A1B2C3D4E5F60718F",
                "00112233445566778899AABBCCDDEEFF", -60, true);
        // Once a LifangLock is in range, the description starts with its name and ends with its
        // 18-digit id as macStr.
        assertTrue(phone.until(() -> harness.getBlueList().startsWith("name:RF-LOCK,")));
        assertTrue(harness.getBlueList().endsWith(",macStr:0A1B2C3D4E5F60718F"));
        harness.openLock();
        phone.pass(100);
        // openLock delivers no result to the callback within 100.
        assertTrue(results.isEmpty());
        harness.stopScan();
        harness.clear(phone.app);
        // clear unbinds exactly one service connection, and all scans end afterwards.
        assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
        assertTrue(phone.until(() -> shadowOf(phone.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty()));
    }
}
