/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final int code;
	private final JSONObject json;
	private final String error;

	GraphResponse(int code, JSONObject json, String error) {
		this.code = code;
		this.json = json;
		this.error = error;
	}

	/** The answer, or null when the request failed. */
	public JSONObject getJSONObject() {
		return json;
	}

	@Override
	public String toString() {
		return "{Response: responseCode: " + code + ", graphObject: " + json + ", error: " + error + "}";
	}
}
