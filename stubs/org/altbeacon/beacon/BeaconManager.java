// Stand-in for the AltBeacon Android beacon library (not served here): keeps the monitored
// regions and the notifiers. There is no Bluetooth scanner here, so no region is ever entered.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconManager {
    private static BeaconManager instance;

    private final List<Region> monitoredRegions = new ArrayList<>();
    private final List<MonitorNotifier> notifiers = new ArrayList<>();
    private boolean backgroundMode;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        if (!monitoredRegions.contains(region)) {
            monitoredRegions.add(region);
        }
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
    }

    public synchronized Collection<Region> getMonitoredRegions() {
        return new ArrayList<>(monitoredRegions);
    }

    public synchronized void addMonitorNotifier(MonitorNotifier notifier) {
        if (!notifiers.contains(notifier)) {
            notifiers.add(notifier);
        }
    }

    public synchronized boolean removeMonitorNotifier(MonitorNotifier notifier) {
        return notifiers.remove(notifier);
    }

    /**
     * Only the flag is kept here; AltBeacon also changes its scan periods when background mode is
     * set.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public boolean getBackgroundMode() {
        return backgroundMode;
    }
}
