// Stand-in for the DH lock SDK (not served by any registry): only named as a field type by the app.
package com.dh.bluelock.libtest.common;

public class DMSPub {
}
