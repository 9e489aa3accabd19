// Stand-in for the uni-app runtime (a host, not served by any registry): a JS callback handed to a
// module method; invoke answers once, invokeAndKeepAlive keeps it usable for further answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
