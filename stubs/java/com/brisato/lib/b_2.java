// Small working replacement for a class of the controller key-map library, written from
// ControllerKeyMapManager's calls. A device listed in the key-map file.
package com.brisato.lib;

public class b_2 {

    private final String deviceName;
    private final int driverType;

    public b_2(String deviceName, int driverType) {
        this.deviceName = deviceName;
        this.driverType = driverType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDriverType() {
        return driverType;
    }

    @Override
    public String toString() {
        return deviceName + " (driver " + driverType + ")";
    }
}
