/*
 * Lets an object write its parameters into a given JSON object.
 */
package com.bridatra.socialapi;

import org.json.JSONObject;

public interface ParamsStorable {

    void storeParams(JSONObject pickler);
}
