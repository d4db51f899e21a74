// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// parameters that go into the URI query.
package co.tophe;

import android.net.Uri;

public interface HttpUriParameters extends HttpParameters {
    /** Appends the parameters to the query of the URI being built. */
    void addUriParameters(Uri.Builder uriBuilder);
}
