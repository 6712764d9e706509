/*
 * Holds a list of JsonObjectWrapper items and converts it to and from a JSON array string, passing
 * each item through its own JSON text.
 */
package com.oblazo.wandcam.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayWrapper {
	protected ArrayList<JsonObjectWrapper> items
		= new ArrayList<JsonObjectWrapper>();

	public int size() {
		return items.size();
	}
	
	public String toJson() {
		JSONArray json = new JSONArray();
		try {
			for (JsonObjectWrapper item : items) {
				json.put(new JSONObject(item.toJsonString()));
			}
		} catch (JSONException e) {
			
		}
		return json.toString();
	}
	
	public JsonObjectWrapper get(int index) {
		return items.get(index);
	}
	
	public void fromJson(String jsonString) {
	// The list is replaced before parsing. On malformed text or a non-object element, the items
	// parsed before the error are kept and the rest are dropped.
	items = new ArrayList<JsonObjectWrapper>();
		try {
			JSONArray json = new JSONArray(jsonString);
			for (int i=0; i<json.length(); i++) {
				JSONObject j = json.getJSONObject(i);
				JsonObjectWrapper o = new JsonObjectWrapper();
				o.parseJson(j.toString());
				items.add(o);
			}
		} catch (JSONException e) {
			
		}
	}
}
