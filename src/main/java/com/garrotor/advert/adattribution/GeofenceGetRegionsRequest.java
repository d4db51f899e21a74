/*
 * Request for geofence regions, built on BaseRequest and passed between components as a
 * Parcelable. updateLocation fills the shared request data and sets the location. openConnection
 * then puts the app package, app version, device model and, when permitted, that encoded location
 * into the URL query and opens the connection through HttpUtils.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.HttpUtils;
import com.garrotor.advert.internal.RequestDataFiller;
import com.garrotor.advert.internal.SdkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

class GeofenceGetRegionsRequest extends BaseRequest {
    /**
     * Rebuilds instances through the private Parcel constructor, which leaves all reading to
     * BaseRequest.
     */
    public static final Parcelable.Creator<GeofenceGetRegionsRequest> CREATOR = new Parcelable.Creator<GeofenceGetRegionsRequest>() {
        @Override
        public GeofenceGetRegionsRequest createFromParcel(Parcel parcel) {
            return new GeofenceGetRegionsRequest(parcel);
        }

        @Override
        public GeofenceGetRegionsRequest[] newArray(int size) {
            return new GeofenceGetRegionsRequest[size];
        }
    };

    GeofenceGetRegionsRequest() {
    }

    private GeofenceGetRegionsRequest(Parcel parcel) {
        super(parcel);
    }

    public void updateLocation(Context context, Location location) {
        // With a null context the shared data is not filled and only the location changes.
        if (context != null) {
            new RequestDataFiller().fill(this, context);
        }
        setLocation(location);
    }

    final HttpURLConnection openConnection(String url, Context context) throws IOException {
        Uri.Builder buildUpon = Uri.parse(url).buildUpon();
        buildUpon.appendQueryParameter("appid", context.getPackageName());
        buildUpon.appendQueryParameter("appver", getAppVersion(context));
        buildUpon.appendQueryParameter("hwmdl", getDeviceModel(context));
        // The "ll" parameter is left out when location use is not allowed or no location is set.
        if (SdkUtils.isLocationAllowed(context) && location != null) {
            buildUpon.appendQueryParameter("ll", encodeLocation(location));
        }
        HttpUtils.Options options = new HttpUtils.Options();
        options.flags = 8;
        return HttpUtils.openConnection(buildUpon.toString(), options);
    }
}
