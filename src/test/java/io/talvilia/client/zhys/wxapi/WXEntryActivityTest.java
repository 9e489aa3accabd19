/*
 * Checks the manifest on Robolectric: BleService must resolve as a service, and both wxapi entry
 * activities must be exported and finish at once when given a response code of 0. The
 * sign-in/share activity returns RESULT_OK with the code copied into its result intent, while the
 * payment activity returns RESULT_CANCELED.
 */
package io.talvilia.client.zhys.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import cn.com.milevia.rfBleService.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();

    /** What WeChat sends: the app's own activity, named in full, with its answer. */
    private Intent answer(String name) {
        // The explicit package and class name make resolveActivity find the manifest entry itself.
        // An unresolved activity gives null info and fails the test with NullPointerException
        // before the exported check.
        Intent intent = new Intent().setClassName("io.talvilia.client.zhys", "io.talvilia.client.zhys.wxapi." + name)
                .putExtra("_wxapi_baseresp_errcode", 0);
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        assertTrue(info.activityInfo.exported);
        return intent;
    }

    @Test
    public void manifestDeclaresTheService() {
        assertNotNull(packageManager.resolveService(new Intent(RuntimeEnvironment.getApplication(), BleService.class), 0));
    }

    @Test
    public void signInOrShareAnswerIsHandedBackAndTheActivityFinishes() {
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, answer("WXEntryActivity")).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 makes a missing extra fail against 0.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("_wxapi_baseresp_errcode", -1));
    }

    @Test
    public void paymentAnswerIsUnpaid() {
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class, answer("WXPayEntryActivity")).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
