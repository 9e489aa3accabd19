/*
 * Collects what the module sends to its JS callbacks; every method is synchronized, so a test
 * thread can count and read answers while callbacks arrive on another thread.
 */
package talvilia.io.client.bluelock_module;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** A JS callback that keeps every payload it is given. */
class Recorder implements UniJSCallback {
    final List<Object> payloads = new ArrayList<>();

    @Override
    public synchronized void invoke(Object data) {
        payloads.add(data);
    }

    @Override
    public synchronized void invokeAndKeepAlive(Object data) {
        payloads.add(data);
    }

    synchronized int size() {
        return payloads.size();
    }

    synchronized String last() {
        // String.valueOf makes a String payload and a JSONObject payload compare by their text
        // alike.
        return String.valueOf(payloads.get(payloads.size() - 1));
    }
}
