/*
 * Collects the latest values from device sensors into a map keyed by DeviceProperty, then
 * snapshots them, with optional location readings, as engagement data. The single shared instance
 * is started once with a context. start registers it for every sensor that maps to a known,
 * non-trigger property, and onSensorChanged overwrites that property's entry. getLatestData copies
 * the map and appends location values, and toJson turns the list into one JSON array per property
 * id.
 */
package com.valvonex.sdk.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.valvonex.sdk.device.DeviceProperty;
import com.valvonex.sdk.device.SensorData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the latest reading of each device sensor (and, unless suppressed, the last known location)
 * so it can be sent with ad requests as user engagement data.
 */
public final class UserEngagementManager implements SensorEventListener {

    private static final String TAG = "UserEngagementManager";
    private static final UserEngagementManager instance = new UserEngagementManager();

    /**
     * Insertion order is kept, so readings are listed in the order each property first reported,
     * and a newer reading keeps its slot. Every access locks on this map.
     */
    private final Map<DeviceProperty, SensorData> latest = new LinkedHashMap<>();
    private Context context = null;
    private boolean started = false;

    private UserEngagementManager() {
    }

    public static UserEngagementManager getInstance() {
        return instance;
    }

    /**
     * Starts listening to every sensor the device has and the SDK knows; later calls do nothing.
     */
    public synchronized void start(Context context) {
        if (started) {
            return;
        }
        // The flag is set before the sensor-manager check, so a device without one is not retried
        // by later calls.
        started = true;
        // Only the application context is kept, so an activity passed in is not held by this
        // long-lived instance.
        this.context = context.getApplicationContext();
        SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Logger2.warn(TAG, "No sensor manager.  Engagement data will hold no sensor values.");
            return;
        }
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            DeviceProperty property = DeviceProperty.fromHardwareId(sensor.getType());
            // Sensor types with no DeviceProperty, and trigger sensors, are never registered.
            if (property != null && !property.isTriggerSensor) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        DeviceProperty property = DeviceProperty.fromHardwareId(event.sensor.getType());
        if (property == null) {
            return;
        }
        synchronized (latest) {
            // The values are cloned because Android may reuse a SensorEvent and its array after
            // the callback returns.
            latest.put(property, new SensorData(property, event.values.clone()));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The latest reading of each sensor, followed by the location values unless location is
     * suppressed.
     */
    public List<SensorData> getLatestData(boolean locationSuppressed) {
        List<SensorData> data;
        synchronized (latest) {
            data = new ArrayList<>(latest.values());
        }
        // Location is read only when it is not suppressed and start has set a context. It appends
        // four entries after the sensor readings: latitude, longitude, accuracy and provider.
        if (!locationSuppressed && context != null) {
            Location location = LocationTracker.getLocation(context);
            if (location != null) {
                data.add(new SensorData(DeviceProperty.LOCATION_LATITUDE, location.getLatitude()));
                data.add(new SensorData(DeviceProperty.LOCATION_LONGITUDE, location.getLongitude()));
                data.add(new SensorData(DeviceProperty.LOCATION_ACCURACY, (double) location.getAccuracy()));
                data.add(new SensorData(DeviceProperty.LOCATION_PROVIDER, location.getProvider()));
            }
        }
        return data;
    }

    /**
     * One key per property id, holding the array of its values.
     */
    public static JSONObject toJson(List<SensorData> data) {
        JSONObject json = new JSONObject();
        if (data == null) {
            return json;
        }
        // A reading whose values are {1.0, 2.0} becomes the key of its property id mapped to [1.0,
        // 2.0]. A later item with the same id replaces the earlier key.
        for (SensorData item : data) {
            try {
                JSONArray values = new JSONArray();
                for (Object value : item.values) {
                    values.put(value);
                }
                json.put(item.sensor.id, values);
            } catch (Exception e) {
                Logger2.warn(TAG, "Cannot add " + item.sensor.id + " to engagement data: " + e.toString());
            }
        }
        return json;
    }
}
