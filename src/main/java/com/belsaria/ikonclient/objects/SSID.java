package com.belsaria.ikonclient.objects;

/**
 * A Wi-Fi network name. The SSID dialog marks it checked (chosen as a home network) and current
 * (the network the device is on). Two SSIDs are equal when their names are, a null name included.
 */
public class SSID {
    private final String name;
    /**
     * Neither flag takes part in equals or hashCode.
     */
    private boolean checked;
    private boolean current;

    public SSID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SSID)) return false;
        String other = ((SSID) o).name;
        // Only names count, so two SSIDs with the same name are equal whatever their flags.
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // Null when the name is null.
        return name;
    }
}
