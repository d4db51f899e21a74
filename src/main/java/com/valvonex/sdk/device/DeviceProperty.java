package com.valvonex.sdk.device;

import android.hardware.Sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Built-in device properties delivered by the Valvonex Android SDK.
 */
public enum DeviceProperty {

    /**
     * Accelerometer entropy
     */
    ACCELEROMETER("accelerometer", Sensor.TYPE_ACCELEROMETER),
    /**
     * Geomagnetic Field of entropy
     */
    MAGNETIC_FIELD("magnetic_field", Sensor.TYPE_MAGNETIC_FIELD),
    /**
     * Gyroscope entropy
     */
    GYROSCOPE("gyroscope", Sensor.TYPE_GYROSCOPE),
    /**
     * Ambient Light sensor entropy
     */
    LIGHT("light", Sensor.TYPE_LIGHT),
    /**
     * Ambient Air Pressure entropy.
     */
    PRESSURE("pressure", Sensor.TYPE_PRESSURE),
    /**
     * Physical proximity to an object’s surface.
     */
    PROXIMITY("proximity", Sensor.TYPE_PROXIMITY),
    /**
     * Acceleration Force Of Gravity, a meter per second squared
     */
    GRAVITY("gravity", Sensor.TYPE_GRAVITY),
    /**
     * Linear acceleration force excluding gravity
     */
    LINEAR_ACCELERATION("linear_acceleration", Sensor.TYPE_LINEAR_ACCELERATION),
    /**
     * Orientation of the device to the Earth’s North-East-Down coordinate system.
     */
    ROTATION_VECTOR("rotation_vector", Sensor.TYPE_ROTATION_VECTOR),
    /**
     * Ambient Relative Humidity.
     */
    RELATIVE_HUMIDITY("relative_humidity", Sensor.TYPE_RELATIVE_HUMIDITY),
    /**
     * Ambient temperature.
     */
    AMBIENT_TEMPERATURE("ambient_temperature", Sensor.TYPE_AMBIENT_TEMPERATURE),
    /**
     * Uncalibrated Geomagnetic Field entropy. Same as {@link DeviceProperty#MAGNETIC_FIELD} but with no hard iron
     * calibration applied.
     */
    MAGNETIC_FIELD_UNCALIBRATED("magnetic_field_uncalibrated", Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
    /**
     * Rotation vector without use of the earth’s magnetic field.
     */
    GAME_ROTATION_VECTOR("game_rotation_vector", Sensor.TYPE_GAME_ROTATION_VECTOR),
    /**
     * Uncalibrated gyroscope entropy
     */
    GYROSCOPE_UNCALIBRATED("gyroscope_uncalibrated", Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
    /**
     * Detect significant motion from physical movement that could represent user walking
     */
    SIGNIFICANT_MOTION("significant_motion", Sensor.TYPE_SIGNIFICANT_MOTION, true),
    /**
     * Geomagnetic rotation vector entropy
     */
    GEOMAGNETIC_ROTATION_VECTOR("geomagnetic_rotation_vector", Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR),
    /**
     * Pose with six degrees of freedom.
     */
    POSE_6DOF("pose_6dof", Sensor.TYPE_POSE_6DOF),
    /**
     * Detect when user is stationary for a certain period of time
     */
    STATIONARY_DETECT("stationary_detect", Sensor.TYPE_STATIONARY_DETECT),
    /**
     * Detect when user is motion for a certain period of time.
     */
    MOTION_DETECT("motion_detect", Sensor.TYPE_MOTION_DETECT),
    /**
     * Detect when device is on body or off body.
     */
    LOW_LATENCY_OFFBODY_DETECT("low_latency_offbody_detect", Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT),
    /**
     * Uncalibrated accelerometer entropy
     */
    ACCELEROMETER_UNCALIBRATED("accelerometer_uncalibrated", Sensor.TYPE_ACCELEROMETER_UNCALIBRATED),

    // calculated device properties
    CALCULATED_ALTITUDE("calculated_altitude", null),
    /**
     * The calculated properties have no hardware sensor type, so fromHardwareId never returns
     * them.
     */
    CALCULATED_ANGLE_CHANGE("calculated_angle_change", null),
    CALCULATED_INCLINATION("calculated_inclination", null),
    CALCULATED_ORIENTATION("calculated_orientation", null),
    CALCULATED_ROTATION_MATRIX_FROM_VECTOR("calculated_rotation_matrix_from_vector", null),
    CALCULATED_ROTATION_MATRIX_I("calculated_rotation_matrix_i", null),
    CALCULATED_ROTATION_MATRIX_R("calculated_rotation_matrix_r", null),
    CALCULATED_QUATERNION("calculated_quaternion", null),

    // location properties
    LOCATION_ACCURACY("location_accuracy", null),
    LOCATION_ALTITUDE("location_altitude", null),
    LOCATION_BEARING("location_bearing", null),
    LOCATION_BEARING_ACCURACY_DEGREES("location_bearing_accuracy_degrees", null),
    LOCATION_ELAPSED_REALTIME_NANOS("location_elapsed_realtime_nanos", null),
    LOCATION_ELAPSED_REALTIME_UNCERTAINTY_NANOS("location_elapsed_realtime_uncertainty_nanos", null),
    LOCATION_LATITUDE("location_latitude", null),
    LOCATION_LONGITUDE("location_longitude", null),
    LOCATION_PROVIDER("location_provider", null),
    LOCATION_SPEED("location_speed", null),
    LOCATION_SPEED_ACCURACY_METERS_PER_SEC("location_speed_accuracy_meters_per_second", null),
    LOCATION_VERTICAL_ACCURACY_METERS("location_vertical_accuracy_meters", null),

    // app properties
    APP_LIST("app_list", null),

    // hardware properties

    // android.os.Build

    /*
    The name of the underlying board, like "goldfish".
     */
    BUILD_BOARD("build_board"),

    /*
    The system bootloader version number.
     */
    BUILD_BOOTLOADER("build_bootloader"),

    /*
    The consumer-visible brand with which the product/hardware will be associated, if any.
     */
    BUILD_BRAND("build_brand"),

    /*
    The name of the industrial design.
     */
    BUILD_DEVICE("build_device"),

    /*
    A build ID string meant for displaying to the user
     */
    BUILD_DISPLAY("build_display"),

    /*
    A string that uniquely identifies this build.
     */
    BUILD_FINGERPRINT("build_fingerprint"),

    /*
    The system partition names and the corresponding fingerprints.
     */
    BUILD_FINGERPRINT_PARTITIONS("build_fingerprint_partitions"),

    /*
    The radio firmware version number.
     */
    BUILD_RADIO_VERSION("build_radio_version"),


    /*
     The name of the hardware (from the kernel command line or /proc).
      */
    BUILD_HARDWARE("build_hardware"),


    /**
     * Read from android.os.Build like the entries above it.
     */
    BUILD_HOST("build_host"),

    /*
     Either a changelist number, or a label like "M4-rc20".
      */
    BUILD_ID("build_id"),

    /*
     The manufacturer of the product/hardware.
      */
    BUILD_MANUFACTURER("build_manufacturer"),

    /*
     The end-user-visible name for the end product.
      */
    BUILD_MODEL("build_model"),

    /*
     The name of the overall product.
      */
    BUILD_PRODUCT("build_product"),

    /*
     An ordered list of 32 bit ABIs supported by this device.
      */
    BUILD_SUPPORTED_32_BIT_ABIS("build_supported_32_bit_abis"),

    /*
     An ordered list of 64 bit ABIs supported by this device.
      */
    BUILD_SUPPORTED_64_BIT_ABIS("build_supported_64_bit_abis"),

    /*
     An ordered list of ABIs supported by this device.
      */
    BUILD_SUPPORTED_ABIS("build_supported_abis"),


    /*
     Comma-separated tags describing the build, like "unsigned,debug".
      */
    BUILD_TAGS("build_tags"),


    BUILD_TIME("build_time"),

    /*
     A value indicating the type of build, like "user" or "eng".
      */
    BUILD_TYPE("build_type"),


    BUILD_USER("build_user"),

    /*
     The base OS build that the current build is based on.
      */
    BUILD_VERSION_BASE_OS("build_version_base_os"),


    BUILD_VERSION_CODENAME("build_version_codename"),

    /*
     The internal value used by the underlying source control to represent this build.
      */
    BUILD_VERSION_INCREMENTAL("build_version_incremental"),


    /*
     The developer preview revision of a pre-release SDK.
      */
    BUILD_VERSION_PREVIEW_SDK_INT("build_version_preview_sdk_int"),


    /*
     The user-visible version string.
      */
    BUILD_VERSION_RELEASE("build_version_release"),

    /*
     The user-visible version string, or the codename for development build.
      */
    BUILD_VERSION_RELEASE_OR_CODENAME("build_version_or_codename"),


    /*
     The SDK version of the framework.
     */
    BUILD_VERSION_SDK_INT("build_version_sdk_int"),

    /*
     The user-visible security patch level.
      */
    BUILD_VERSION_SECURITY_PATCH("build_version_security_patch"),


    // CPU properties

    /*
     examples:

     processor       : 0
     model name      : ARM926EJ-S
     BogoMIPS        : 52.02

     */
    CPU_PROCESSOR("cpu_processor"),

    /*
     examples:

     Features        :
     */
    CPU_FEATURES("cpu_features"),

    /*
     examples:

     CPU implementer : 0x61
     */
    CPU_IMPLEMENTER("cpu_implementer"),

    /*
     examples:

     CPU architecture: 5TEJ
     CPU architecture: 8
     */
    CPU_ARCHITECTURE("cpu_architecture"),

    /*
     examples:

     CPU variant     : 0x3
     */
    CPU_VARIANT("cpu_variant"),

    /*
     examples:

     CPU part        : 0x001
     */
    CPU_PART("cpu_part"),

    /*
     examples:

     CPU revision    : 1
     CPU revision    : 3
     */
    CPU_REVISION("cpu_revision"),

    // memory properties

    /*
     examples:

     MemTotal:         189916 kB
     */
    MEM_TOTAL("mem_MemTotal"),

    /*
     examples:

     MemFree:           67012 kB
     */
    MEM_FREE("mem_MemFree"),

    /*
     examples:

     MemAvailable:     104140 kB
     */
    MEM_AVAILABLE("mem_MemAvailable"),

    /*
     examples:

     Buffers:           17212 kB
     */
    MEM_BUFFERS("mem_Buffers"),

    /*
     examples:

     Cached:            32604 kB
     */
    MEM_CACHED("mem_Cached"),

    /*
     examples:

     SwapCached:            0 kB
     */
    MEM_SWAP_CACHED("mem_SwapCached"),


    /*
     examples:

     Active:            35156 kB
     */
    MEM_ACTIVE("mem_Active"),

    /*
     examples:

     Inactive:          33068 kB
     */
    MEM_INACTIVE("mem_Inactive"),

    /*
     examples:

     Active(anon):      11560 kB
     anonymous pages
     */
    MEM_ACTIVE_ANON("mem_Active(anon)"),

    /*
     examples:

     Inactive(anon):    18120 kB
     anonymous pages
     */
    MEM_INACTIVE_ANON("mem_Inactive(anon)"),

    /*
     examples:

     Active(file):      23596 kB
     file pages
     */
    MEM_ACTIVE_FILE("mem_Active(file)"),

    /*
     examples:

     Inactive(file):    14948 kB
     file pages
     */
    MEM_INACTIVE_FILE("mem_Inactive(file)"),

    /*
     examples:

     Unevictable:           0 kB
     */
    MEM_UNEVICTABLE("mem_Unevictable"),


    /*
     examples:

     Mlocked:               0 kB
     */
    MEM_MLOCKED("mem_Mlocked"),


    /*
     examples:

     SwapTotal:             0 kB
     */
    MEM_SWAP_TOTAL("mem_SwapTotal"),

    /*
     examples:

     SwapFree:              0 kB
     */
    MEM_SWAP_FREE("mem_SwapFree"),

    /*
     examples:

     Dirty:                 0 kB
     */
    MEM_DIRTY("mem_Dirty"),

    /*
     examples:

     Writeback:             0 kB
     */
    MEM_WRITEBACK("mem_Writeback"),

    /*
     examples:

     AnonPages:         22616 kB
     */
    MEM_ANON_PAGES("mem_AnonPages"),

    /*
     examples:

     Mapped:            22312 kB
     */
    MEM_MAPPED("mem_Mapped"),

    /*
     examples:

     Shmem:              5652 kB
     shared memory
     */
    MEM_SHMEM("mem_Shmem"),

    /*
     examples:

     Slab:              17688 kB
     memory used for data structures within the kernel
     */
    MEM_SLAB("mem_Slab"),

    /*
     examples:

     SReclaimable:       5236 kB
     memory used for data structures within the kernel
     */
    MEM_K_S_RECLAIMABLE("mem_SReclaimable"),


    /*
     examples:

     SUnreclaim:        12452 kB
     memory used for data structures within the kernel
     */
    MEM_S_UNRECLAIM("mem_SUnreclaim"),


    /*
     examples:

     KernelStack:        2544 kB
     */
    MEM_K_KERNEL_STACK("mem_KernelStack"),


    /*
     examples:

     PageTables:         5272 kB
     */
    MEM_K_PAGE_TABLES("mem_PageTables"),

    /*
     examples:

     NFS_Unstable:          0 kB
     */
    MEM_NFS_UNSTABLE("mem_NFS_Unstable"),

    /*
     examples:

     Bounce:                0 kB
     */
    MEM_BOUNCE("mem_Bounce"),


    /*
     examples:

     WritebackTmp:          0 kB
     */
    MEM_WRITEBACK_TMP("mem_WritebackTmp"),


    /*
     examples:

     CommitLimit:       94956 kB
     */
    MEM_COMMIT_LIMNIT("mem_CommitLimit"),

    /*
     examples:

     Committed_AS:     794400 kB
     */
    MEM_COMMITTED_AS("mem_Committed_AS"),

    /*
     examples:

     VmallocTotal:   260046848 kB
     */
    MEM_VMALLOC_TOTAL("mem_VmallocTotal"),

    /*
     examples:

     VmallocUsed:          0 kB
     */
    MEM_VMALLOC_USED("mem_VmallocUsed"),

    /*
     examples:

     VmallocChunk:   259821880 kB
     */
    MEM_VMALLOC_CHUNK("mem_VmallocChunk"),


    // network properties

    /**
     * mac address
     */
    NETWORK_MAC_ADDRESS("network_mac_address");

    /**
     * Lazy caches filled on the first successful lookup. Concurrent maps allow lookups from
     * several threads, though a race may only repeat the scan.
     */
    private static Map<Integer, DeviceProperty> hardwareIdLookupMap = new ConcurrentHashMap<>();
    private static Map<String, DeviceProperty> idLookupMap = new ConcurrentHashMap<>();

    public String id;
    public boolean isTriggerSensor;
    public Integer hardwareId;

    /**
     * Properties with no sensor type: no hardware id, and not a trigger sensor.
     */
    DeviceProperty(String id) {
        this(id, null);
    }

    DeviceProperty(String id, Integer hardwareId) {
        this(id,hardwareId,false);
    }

    /**
     * isTriggerSensor marks one-shot sensors. Among the shown entries only SIGNIFICANT_MOTION sets
     * it.
     */
    DeviceProperty(String id, Integer hardwareId, boolean isTriggerSensor) {
        this.id = id;
        this.hardwareId = hardwareId;
        this.isTriggerSensor = isTriggerSensor;
    }

    /**
     * A hit comes from the cache. A miss scans all values and returns null, and misses are not
     * cached, so an unknown id rescans every time.
     */
    public static DeviceProperty fromHardwareId(int hardwareId) {

        DeviceProperty property = hardwareIdLookupMap.get(hardwareId);
        if (property != null)
            return property;

        DeviceProperty[] vals = values();
        for (DeviceProperty val: vals) {
            // Entries with a null hardwareId are skipped, so the calculated, location and hardware
            // properties never match.
            if (val.hardwareId != null && val.hardwareId.equals( hardwareId )) {
                hardwareIdLookupMap.put(hardwareId, val);
                return val;
            }
        }

        return null;
    }

    /**
     * Returns a new list on each call, in declaration order.
     */
    public static List<DeviceProperty> getTriggerSensors() {
        List<DeviceProperty> triggers = new ArrayList<>();

        DeviceProperty[] vals = values();
        for (DeviceProperty val: vals) {
            if(val.isTriggerSensor)
                triggers.add(val);
        }

        return triggers;
    }

    /**
     * The input is lower-cased with the default locale and its spaces become underscores. For
     * example, "CPU implementer" becomes "cpu_implementer", while "model name" becomes
     * "cpu_model_name", which matches no entry, so null is returned.
     */
    public static DeviceProperty fromCpuProperty(String input) {
        String id = input.toLowerCase().replaceAll(" ", "_");
        if(!id.startsWith("cpu_"))
            id = "cpu_" + id;
        return fromId(id);
    }

    /**
     * No case change here: "MemTotal" becomes "mem_MemTotal". The input must match the id's case
     * exactly.
     */
    public static DeviceProperty fromMemProperty(String input) {
        String id = "mem_" + input;
        return fromId(id);
    }

    /**
     * The first entry whose id matches exactly is returned and cached. An unknown id gives null.
     */
    private static DeviceProperty fromId(String id) {
        DeviceProperty property = idLookupMap.get(id);
        if (property != null)
            return property;

        DeviceProperty[] vals = values();
        for (DeviceProperty val: vals) {
            if (val.id.equals( id )) {
                idLookupMap.put(id, val);
                return val;
            }
        }

        return null;
    }
}
