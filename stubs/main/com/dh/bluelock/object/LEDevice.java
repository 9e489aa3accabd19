// Stand-in for the DH lock SDK (not served by any registry): a lock as the scan found it or as the
// app describes it for opening.
package com.dh.bluelock.object;

public class LEDevice {
    private String id = "";
    private String deviceName = "";
    private String deviceType = "";
    private String deviceId = "";
    private String deviceAddr = "";
    private String deviceAlias = "";
    private String devicePsw = "";
    private final String userId = "";
    private final String params = "";
    private int visibility;
    private int rssi;
    private int rssiLevel;
    private int bondState;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceAddr() { return deviceAddr; }
    public void setDeviceAddr(String deviceAddr) { this.deviceAddr = deviceAddr; }
    public String getDeviceAlias() { return deviceAlias; }
    public void setDeviceAlias(String deviceAlias) { this.deviceAlias = deviceAlias; }
    public String getDevicePsw() { return devicePsw; }
    public void setDevicePsw(String devicePsw) { this.devicePsw = devicePsw; }
    public String getUserId() { return userId; }
    public String getParams() { return params; }
    public int getVisibility() { return visibility; }
    public void setVisibility(int visibility) { this.visibility = visibility; }
    public int getRssi() { return rssi; }
    public void setRssi(int rssi) { this.rssi = rssi; }
    public int getRssiLevel() { return rssiLevel; }
    public void setRssiLevel(int rssiLevel) { this.rssiLevel = rssiLevel; }
    public int getBondState() { return bondState; }
    public void setBondState(int bondState) { this.bondState = bondState; }

    @Override
    public String toString() {
        return "LEDevice{deviceName=" + deviceName + ", deviceId=" + deviceId + ", deviceAddr=" + deviceAddr
                + ", rssi=" + rssi + ", bondState=" + bondState + "}";
    }
}
