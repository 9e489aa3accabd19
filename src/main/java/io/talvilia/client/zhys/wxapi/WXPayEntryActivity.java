/*
 * Activity that inherits all payment callback handling from AbsWXPayCallbackActivity and adds
 * nothing of its own.
 */
package io.talvilia.client.zhys.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
