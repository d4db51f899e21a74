package com.garrotor.advert.internal.mraidtypes;

import java.util.Arrays;

/**
 * Thrown when an MRAID property is given a value outside the allowed ones. Like
 * MissingPropertyException it is a Throwable, not an Exception.
 */
public class InvalidPropertyException extends Throwable {
    private static final long serialVersionUID = -3453245624535421435L;
    private final String property;
    private final String value;
    private final String[] allowedValues;

    /**
     * This extends Throwable, not Exception, so it is checked. A catch (Exception) does not catch
     * it.
     */
    public InvalidPropertyException(String property, String value, String[] allowedValues) {
        this.property = property;
        this.value = value;
        this.allowedValues = allowedValues;
    }

    @Override
    public String getMessage() {
        // Arrays.toString prints e.g. "[portrait, landscape, none]", or "null" for a null array.
        return "Invalid value of property " + property + ": " + value + ", allowed: " + Arrays.toString(allowedValues);
    }
}
