// Stand-in for the Capacitor Android runtime.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  @Override
  public JSObject put(String key, Object value) throws JSONException {
    super.put(key, value);
    return this;
  }
}
