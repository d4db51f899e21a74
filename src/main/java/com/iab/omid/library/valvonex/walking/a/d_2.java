/*
 * Task whose background step calls the source's a(null) and returns null; completion then only
 * notifies the listener.
 */
package com.iab.omid.library.valvonex.walking.a;

public class d_2 extends b_2 {

    public d_2(b_2.b_3 source) {
        super(source);
    }

    protected String a(Object... objects) {
        d.a(null);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return a(objects);
    }
}
