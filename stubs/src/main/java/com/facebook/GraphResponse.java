// Stand-in for the Facebook SDK's com.facebook.GraphResponse (the Graph API is not rebuilt).
package com.facebook;

import org.json.JSONObject;

/** Result of a Graph request: a JSON object on success, an error otherwise. */
public final class GraphResponse {
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + jsonObject
				+ ", error: " + error + "}";
	}
}
