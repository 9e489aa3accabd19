/*
 * Declares an activity that adds no members and inherits all behavior from AbsWXCallbackActivity.
 */
package io.talvilia.client.zhys.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
