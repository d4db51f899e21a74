/*
 * Shared base for the SDK's request objects: subclasses fill the protected fields in their
 * constructors, then report a RequestType and build a RequestData snapshot from those fields. The
 * view id is set only through setViewId, so it must be set before prepareRequestData for
 * subclasses that copy it into their data.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;
import android.location.Location;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.LocationService;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public abstract class BaseRequest {
    protected Context context;
    protected Integer viewId;
    protected Integer requestId;
    protected BootstrapData bootstrapData;
    protected Visit visit;
    protected RequestUrlBuilder requestUrlBuilder;
    protected LogsDispatcher logsDispatcher;

    public BaseRequest(Context context){
        this.context = context;
    }



    public abstract RequestType getRequestType();
    public abstract RequestData prepareRequestData();

    public Integer getViewId() {
        return viewId;
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    public Integer getId() {
        return requestId;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public Visit getVisit() {
        return visit;
    }

    /**
     * Falls back to 0.0 for both coordinates when LocationService returns no fix, so the data
     * always carries numbers; with a fix at latitude 51.5 and longitude -0.1, those two values are
     * copied instead.
     */
    protected void addLocationData(RequestData data){
        double latitude = 0.0;
        double longitude = 0.0;
        Location location = LocationService.getLocation();
        if(location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
        data.setLongitude(longitude);
        data.setLatitude(latitude);

    }
}
