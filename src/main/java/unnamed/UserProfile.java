/*
 * Keeps the signed-in user's Facebook profile fields in memory and in SharedPreferences, so they
 * survive restarts without a network call. The single instance loads the stored values when
 * created. MeRequestCallback feeds fresh Graph results through updateFromJson, which overwrites
 * the fields and writes them all back. getAge derives the age from the stored birthday and caches
 * it until the next update.
 */
package unnamed;

import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches interesting values from the profile for offline retrieval
 *
 */
public class UserProfile {

    private static final Logger LOG = LoggerFactory.getLogger(UserProfile.class);

    public static final UserProfile INSTANCE = new UserProfile();

    private String userId;
    private String gender;
    /**
     * Long.MIN_VALUE marks an unknown birthday, both in memory and under the stored key.
     */
    private long birthdayMillis;
    private String firstName;
    private String lastName;
    private String email;
    private boolean verified;
    /**
     * -1 means not yet computed, and getAge reuses only values above zero.
     */
    private int cachedAge;

    private UserProfile() {
        final SharedPreferences sharedPrefs = AppSettings.getPreferences();

        userId = sharedPrefs.getString("dmo.id", null);
        gender = sharedPrefs.getString("dmo.g", null);
        birthdayMillis = sharedPrefs.getLong("dmo.b", Long.MIN_VALUE);
        firstName = sharedPrefs.getString("dmo.fn", null);
        lastName = sharedPrefs.getString("dmo.ln", null);
        email = sharedPrefs.getString("dmo.em", null);
        verified = sharedPrefs.getBoolean("dmo.v", false);
        cachedAge = -1;
    }

    /**
     * id, first_name, last_name and gender are required: getString throws JSONException when one
     * is missing, and the exception reaches the caller before anything is written to preferences.
     */
    final void updateFromJson(final JSONObject jsonResult) throws JSONException {
        final SharedPreferences sharedPrefs = AppSettings.getPreferences();

        final String nuid = jsonResult.getString("id");
        if (nuid != null) {
            userId = nuid;
        }

        // Email is optional: a missing key is caught here instead of aborting the update, and the
        // previous email is kept.
        try {
            final String nem = jsonResult.getString("email");
            if (nem != null) {
                email = nem;
            }
        } catch (final JSONException e) {
            // the email may be absent
        }

        final String nfn = jsonResult.getString("first_name");
        if (nfn != null) {
            firstName = nfn;
        }

        final String nln = jsonResult.getString("last_name");
        if (nln != null) {
            lastName = nln;
        }

        final String ng = jsonResult.getString("gender");
        if (ng != null) {
            gender = ng;
        }

        String nbs;
        try {
            nbs = jsonResult.getString("birthday");
        } catch (final JSONException e) {
            // the birthday may be absent
            nbs = null;
        }

        // Accepts only MM/dd/yyyy. For example, 05/17/1990 parses to midnight that day in the
        // default time zone, while a shorter value such as 05/17 fails to parse and resets the
        // birthday to unknown.
        if (nbs != null) {
            final DateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {
                final long nb = df.parse(nbs).getTime();
                birthdayMillis = nb;
            } catch (final ParseException e) {
                LOG.warn("Cannot parse " + nbs, e);
                birthdayMillis = Long.MIN_VALUE;
            }
        } else {
            birthdayMillis = Long.MIN_VALUE;
        }

        cachedAge = -1;

        try {
            // A missing verified flag counts as false, which makes hasRequiredPermissions fail
            // even when every required permission is granted.
            verified = jsonResult.getBoolean("verified");
        } catch (final JSONException e) {
            // the verified flag may be absent
            verified = false;
        }

        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("dmo.id", userId);
        editor.putString("dmo.g", gender);
        editor.putLong("dmo.b", birthdayMillis);
        editor.putString("dmo.fn", firstName);
        editor.putString("dmo.ln", lastName);
        editor.putString("dmo.em", email);
        editor.putBoolean("dmo.v", verified);
        // apply writes to storage asynchronously, but the in-memory fields are already current for
        // readers.
        editor.apply();
    }

    public final String getUserId() {
        return userId;
    }

    public final String getEmail() {
        return email;
    }

    public final String getGender() {
        return gender;
    }

    /**
     * Counts whole years by stepping a calendar back from now one year at a time while it is still
     * after the birthday, starting from -1. For a birthday 30 years and one day ago, the loop runs
     * 31 times and returns 30. An unknown birthday gives 0, and a birthday less than a year ago
     * also gives 0; neither result is reused, since only values above zero are cached for reuse.
     */
    public final int getAge() {
        if (cachedAge > 0) {
            return cachedAge;
        }

        if (birthdayMillis == Long.MIN_VALUE) {
            return 0;
        }

        final Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeInMillis(System.currentTimeMillis());

        int years = -1;
        while (cal.getTimeInMillis() > birthdayMillis) {
            cal.add(Calendar.YEAR, -1);
            ++years;
        }

        cachedAge = years;
        return cachedAge;
    }

    public final boolean isVerified() {
        return verified;
    }
}
