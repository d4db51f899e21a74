/*
 * Declares an empty class SessionTag with only a default constructor.
 */
package com.bridatra.touiteur;

public class SessionTag  {

    private static final String TAG = SessionTag.class.getSimpleName();

    public SessionTag()
    {
        super();
    }

}
