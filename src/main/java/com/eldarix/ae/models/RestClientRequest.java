/*
 * Groups a request's URL path, its POST and GET parameters as JSON objects, and a boxed flag for
 * encoding GET parameters that may be null.
 */
package com.eldarix.ae.models;

import com.google.gson.JsonObject;

public class RestClientRequest {
	public String urlPath;
    public JsonObject postParams;
    public JsonObject getParams;
    public Boolean encodeGetParams;
}
