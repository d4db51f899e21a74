/*
 * Sends a JSON body by HTTP POST, adding the app's package name, version and hardware model to the
 * URL's query string, and can cross process boundaries as a Parcelable. post runs the shared
 * preparation and then stores the body. createConnection later writes that stored body to the
 * connection it opens.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.HttpConnections;
import com.garrotor.advert.internal.RequestPreparer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

class GeofencePostEventsRequest extends BaseRequest {

    public static final Parcelable.Creator<GeofencePostEventsRequest> CREATOR = new Parcelable.Creator<GeofencePostEventsRequest>() {
        @Override
        public GeofencePostEventsRequest createFromParcel(Parcel parcel) {
            return new GeofencePostEventsRequest(parcel);
        }

        @Override
        public GeofencePostEventsRequest[] newArray(int i) {
            return new GeofencePostEventsRequest[i];
        }
    };

    private String body;

    GeofencePostEventsRequest() {
    }

    /**
     * Reads the base class fields first and then the body, in the same order writeToParcel writes
     * them.
     */
    private GeofencePostEventsRequest(Parcel parcel) {
        super(parcel);
        body = parcel.readString();
    }

    public void post(Context context, String body) {
        // The preparer receives this request before the new body is assigned.
        new RequestPreparer().prepare(this, context);
        this.body = body;
    }

    final HttpURLConnection createConnection(String url, HttpConnections.Config config, Context context) throws Throwable {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("appid", context.getPackageName());
        builder.appendQueryParameter("appver", getAppVersion(context));
        builder.appendQueryParameter("hwmdl", getHardwareModel(context));
        HttpURLConnection ret = HttpConnections.openConnection(builder.toString(), config);
        ret.addRequestProperty("Accept", "application/json");
        ret.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
        ret.setRequestMethod("POST");
        // Opening the output stream sends the request, so the headers and method must be set
        // above.
        OutputStream out = ret.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
        // A body never set through post is null here, and Writer.write then throws.
        writer.write(body);
        writer.flush();
        writer.close();
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Must stay after the base fields to match the parcel constructor's read order.
        parcel.writeString(body);
    }
}
