// Stand-in for the Facebook SDK's com.facebook.GraphRequest (the Graph API is not rebuilt).
// It answers for the one account the run names with system properties:
//   -Dfacebook.user.id=<id>   the account; a token only works for this id
//   -Dfacebook.user.<field>=<value> for the profile fields a "me" request asks for
//     (name, email, birthday as MM/dd/yyyy, first_name, last_name, gender, verified as true/false)
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A Graph API request: the profile of the token's user ("me") or the revoke of its permissions. */
public final class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	/** Tokens whose permissions were revoked; the Graph API refuses them afterwards. */
	private static final Set<String> revokedTokens = Collections.synchronizedSet(new HashSet<String>());

	private final AccessToken accessToken;
	private final String graphPath;
	private final boolean delete;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, boolean delete, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.delete = delete;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", false, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (callback != null) {
					callback.onCompleted(response.getJSONObject(), response);
				}
			}
		});
	}

	public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
		return new GraphRequest(accessToken, id, true, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Runs the request and hands the response to the callback on the main thread, as the SDK does. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphResponse response = execute();
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private GraphResponse execute() {
		String userId = System.getProperty("facebook.user.id");
		if (accessToken == null || userId == null || !userId.equals(accessToken.getUserId())
				|| revokedTokens.contains(accessToken.getToken())) {
			return new GraphResponse(null, new FacebookRequestError(190, "Error validating access token"));
		}
		try {
			if (delete) {
				if (!"me/permissions".equals(graphPath)) {
					return new GraphResponse(null, new FacebookRequestError(100, "Unsupported delete request"));
				}
				revokedTokens.add(accessToken.getToken());
				return new GraphResponse(new JSONObject().put("success", true), null);
			}
			JSONObject me = new JSONObject();
			// the Graph API answers id and name when no fields are asked for
			for (String field : parameters.getString("fields", "id,name").split(",")) {
				field = field.trim();
				String value = "id".equals(field) ? userId : System.getProperty("facebook.user." + field);
				if (value != null) {
					me.put(field, "verified".equals(field) ? (Object) Boolean.valueOf(value) : value);
				}
			}
			return new GraphResponse(me, null);
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(1, e.getMessage()));
		}
	}
}
