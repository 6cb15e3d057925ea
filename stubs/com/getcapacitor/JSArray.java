// Stand-in for the Capacitor Android runtime.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
