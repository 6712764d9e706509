/*
 * Wraps a JSONObject with typed put and get methods that never throw. Every JSONException is
 * swallowed: a failed put leaves the object unchanged, and a failed get returns 0, false, an empty
 * string or an empty wrapper. Nested objects and arrays are copied in and out by serialising to
 * text and reparsing, so changes to a wrapper after it is put or got do not reach the other.
 */
package com.oblazo.wandcam.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectWrapper {

	protected JSONObject json;
	
	public JsonObjectWrapper(String jsonString) {
		parseJson(jsonString);
	}
	
	public JsonObjectWrapper() {
		json = new JSONObject();
	}
	
	public void parseJson(String json_s) {
		// The empty object is assigned first, so invalid text leaves an empty object rather than
		// the previous contents.
		json = new JSONObject();
		try {
			json = new JSONObject(json_s);
		} catch (JSONException e) {
			
		}
	}
	
	public String toJsonString() {
		return json.toString();
	}
	
	public void putInt(String key, int value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			
		}
	}
	
	public void putLong(String key, long value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {

		}
	}
	
	public void putBoolean(String key, boolean value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			
		}
	}
	
	public void putString(String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			
		}
	}
	
	public void putObject(String key, JsonObjectWrapper value) {
		try {
			JSONObject j = new JSONObject(value.toJsonString());
			json.put(key, j);
		} catch (JSONException e) {
			
		}
	}
	
	public void putArray(String key, JsonArrayWrapper value) {
		try {
			JSONArray j = new JSONArray(value.toJson());
			json.put(key, j);
		} catch (JSONException e) {
			
		}
	}

	public void addInt(String key, int i) {
		// A missing or non-numeric key reads as 0, so the first addInt on a key starts it at i.
		putInt(key, getInt(key)+i);
	}
	
	public int getInt(String key) {
		int rt = 0;
		try {
			rt = json.getInt(key);	
		} catch (JSONException e) {
			
		}
		return rt;
	}
	
	public long getLong(String key) {
		long rt = 0;
		try {
			rt = json.getLong(key);	
		} catch (JSONException e) {
			
		}
		return rt;
	}
	
	public JsonObjectWrapper getObject(String key) {
		JsonObjectWrapper rt = new JsonObjectWrapper();
		try {
			JSONObject j = json.getJSONObject(key);
			// The nested object is copied through its text, so edits to the returned wrapper do
			// not change this object.
			rt.parseJson(j.toString());
		} catch (JSONException e) {
			
		}
		return rt;
	}

	public boolean hasKey(String key) {
		return json.has(key);
	}

	public JsonArrayWrapper getArray(String key) {
		JsonArrayWrapper rt = new JsonArrayWrapper();
		try {
			JSONArray j = json.getJSONArray(key);
			rt.fromJson(j.toString());
		} catch (JSONException e) {
			
		}
		return rt;
	}
	
	public boolean getBoolean(String key) {
		boolean rt = false;
		try {
			rt = json.getBoolean(key);	
		} catch (JSONException e) {
			
		}
		return rt;
	}
	
	public String getString(String key) {
		String rt = "";
		try {
			rt = json.getString(key);	
		} catch (JSONException e) {
			
		}
		return rt;
	}
}
