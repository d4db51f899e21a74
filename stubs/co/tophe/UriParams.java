// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the plain list of URI query parameters.
package co.tophe;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class UriParams implements HttpUriParameters {
    private final List<String[]> params;

    public UriParams() {
        this(4);
    }

    public UriParams(int capacity) {
        params = new ArrayList<String[]>(capacity);
    }

    /** The query parameters of the URI. */
    public UriParams(Uri uri) {
        this(uri.getQueryParameterNames().size());
        for (String name : uri.getQueryParameterNames())
            for (String value : uri.getQueryParameters(name))
                add(name, value);
    }

    @Override
    public void add(String name, String value) {
        params.add(new String[] { name, value });
    }

    @Override
    public void add(String name, boolean value) {
        add(name, String.valueOf(value));
    }

    @Override
    public void add(String name, long value) {
        add(name, Long.toString(value));
    }

    @Override
    public void add(String name, int value) {
        add(name, Integer.toString(value));
    }

    @Override
    public void addUriParameters(Uri.Builder uriBuilder) {
        for (String[] p : params)
            uriBuilder.appendQueryParameter(p[0], p[1]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("UriParams{");
        for (String[] p : params)
            sb.append(p[0]).append('=').append(p[1]).append(' ');
        return sb.append('}').toString();
    }
}
