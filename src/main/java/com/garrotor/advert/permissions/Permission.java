/*
 * Maps three Android permission names to enum constants, and fromValue does the reverse lookup.
 */
package com.garrotor.advert.permissions;

public enum Permission {
    FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION"),
    WRITE_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE");

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans values() in declaration order and returns null when nothing matches, including for a
     * null argument, since equals(null) is false.
     */
    public static Permission fromValue(String permissionValue) {
        for (Permission permission:values()) {
            if (permission.value.equals(permissionValue)) {
                return permission;
            }
        }
        return null;
    }
}
