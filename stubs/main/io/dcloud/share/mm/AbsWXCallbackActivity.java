// Stand-in for the host's WeChat sign-in and share feature (a sign-in service, not served by any
// registry): it takes the answer that WeChat sends in the intent, hands it back as the result
// unchanged, and finishes.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
