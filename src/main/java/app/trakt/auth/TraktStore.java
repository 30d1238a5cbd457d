/*
 * Saves an OAuth token and a user slug in the app's default SharedPreferences. The token is stored
 * as one JSON string under its own key. saveTokenInfo writes six field names and getTokenInfo
 * reads the same six back, so a name changed on one side alone makes later reads return null.
 * clear removes both keys, and a read after clear yields null.
 */
package app.trakt.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import oauth.OAuthToken;

import org.json.JSONException;
import org.json.JSONObject;

public class TraktStore {
	private final Context appContext;

	public TraktStore(Context context) {
		// Keeping only the application context means the store does not hold on to an Activity
		// passed in as context.
		appContext = context.getApplicationContext();
	}

	// region Helpers
	public void clear() {
		PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext())
		                 .edit()
		                 .remove("trakt_access_token")
		                 .remove("trakt_slug")
		                 .apply();
	}

	@Nullable
	public OAuthToken getTokenInfo() {
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(appContext);

		String tokenJson = pm.getString("trakt_access_token", null);
		// When no token has been saved, the method returns null instead of throwing.
		if (tokenJson == null) {
			return null;
		}

		JSONObject json;
		try {
			json = new JSONObject(tokenJson);
		} catch (JSONException e) {
			// Stored text that is not valid JSON throws here. A missing field, handled below,
			// returns null instead.
			throw new RuntimeException(e);
		}

		try {
			String accessToken = json.getString("access_token");
			String tokenType = json.getString("token_type");
			int expiresIn = json.getInt("expires_in");
			String refreshToken = json.getString("refresh_token");
			String scope = json.getString("scope");
			// expires_in and created_at are read as int, so values that do not fit in an int fail
			// and are caught below.
			int createdAt = json.getInt("created_at");

			return new OAuthToken(accessToken, tokenType, expiresIn, refreshToken, scope, createdAt);
		} catch (Throwable ignore) {
			// If any of the six fields is missing or has the wrong type, the whole token is
			// treated as absent.
			return null;
		}
	}

	@Nullable
	public String getSlug() {
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());

		return pm.getString("trakt_slug", null);
	}

	public void saveTokenInfo(OAuthToken tokenInfo) {
		JSONObject json = new JSONObject();

		try {
			json.put("access_token", tokenInfo.getAccessToken());
			json.put("token_type", tokenInfo.getTokenType());
			json.put("expires_in", tokenInfo.getExpiresIn());
			json.put("refresh_token", tokenInfo.getRefreshToken());
			json.put("scope", tokenInfo.getScope());
			json.put("created_at", tokenInfo.getCreatedAt());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// apply writes to disk in the background, but readers of the same preferences see the new
		// value at once.
		PreferenceManager.getDefaultSharedPreferences(appContext)
		                 .edit()
		                 .putString("trakt_access_token", json.toString())
		                 .apply();
	}

	public void saveSlug(String slug) {
		PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext())
		                 .edit()
		                 .putString("trakt_slug", slug)
		                 .apply();
	}
	// endregion
}
