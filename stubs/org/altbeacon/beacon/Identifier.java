// Stand-in for the AltBeacon Android beacon library (org.altbeacon:android-beacon-library, not
// served here): a beacon identifier part (UUID, major or minor) kept as its text.
package org.altbeacon.beacon;

public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    /**
     * Any non-null text is accepted here, unlike AltBeacon, which rejects a string that is not a
     * UUID, hex or decimal value.
     */
    public static Identifier parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("null identifier");
        }
        return new Identifier(value.toLowerCase(java.util.Locale.US));
    }

    public static Identifier fromInt(int value) {
        return new Identifier(String.valueOf(value));
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
