/*
 * Pairs a device property with its readings, stored as Float, Double or String objects depending
 * on the constructor used.
 */
package com.valvonex.sdk.device;

public final class SensorData {
    public DeviceProperty sensor;
    public Object[] values;

    /**
     * Each float is boxed into a Float[], the only layout getFloatValues can unbox.
     */
    public SensorData(DeviceProperty sensor, float... values) {
        this.sensor = sensor;
        this.values = new Float[values.length];
        for(int i = 0; i < this.values.length; i++) {
            this.values[i] = values[i];
        }
    }

    /**
     * A single double becomes a one-element Double[].
     */
    public SensorData(DeviceProperty sensor, double value) {
        this.sensor = sensor;
        this.values = new Double[] { value };
    }

    public SensorData(DeviceProperty sensor, String... values) {
        this.sensor = sensor;
        this.values = new String[values.length];
        for(int i = 0; i < this.values.length; i++) {
            this.values[i] = values[i];
        }
    }

    /**
     * Unboxes each element into a new float[]; an element that is not a Float makes the cast throw
     * ClassCastException, and an empty array yields an empty result.
     */
    public final float[] getFloatValues() throws Exception {
        if (!(this.values instanceof Float[]))
            new Exception("Incorrect data values type");

        int size = this.values.length;
        float[] floatValues = new float[size];

        for (int i = 0; i < size; i++) {
            floatValues[i] = (Float) this.values[i];
        }

        return floatValues;
    }
}
