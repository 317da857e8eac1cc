/*
 * Replacement for the maker's network library JSON object (com.rd.net, not part of this project): a
 * JSON object parsed from a string, on org.json.
 */
package com.rd.net;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectEx extends JSONObject {

    public JSONObjectEx(String json) throws JSONException {
        super(json);
    }
}
