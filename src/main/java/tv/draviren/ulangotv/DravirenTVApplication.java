/*
 * Holds the app-wide state: the release data map given to setMap, whose "user_data" submap is read
 * by position in USER_DATA_KEYS, plus the registered root ChannelListActivity and the welcome and
 * AGB flags. The readers fall back to "", 0 or false while no map or key exists. Writes go through
 * setUserData, which updates the local map and then posts the key and value to the backend.
 * Reports, account calls and unregistering use the same post path, which adds the box MAC and
 * passes the form to request. request does the HTTP call on a pool thread and gives the parsed
 * JSON, or null, to a BackendListener on the main thread. The static accessors read sInstance, so
 * onCreate must have run first.
 */
package tv.draviren.ulangotv;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.util.AndroidDevices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tv.draviren.ulangotv.channellist.ChannelListActivity;

/**
 * The application: holds the release data of this box (user data by index), the root activity,
 * and sends what the user does to the backend.
 */
public class DravirenTVApplication extends Application {
    private static final String TAG = "DravirenTVApplication";
    /**
     * post and ChannelListFragment append relative paths such as "sign_up" or
     * "playlists/root.json" to this base, so it has to keep its trailing slash.
     */
    public static final String BACKEND = "http://mediaportal.example/android/1/";
    /**
     * The release_data user_data keys; user data index i is the value under USER_DATA_KEYS[i].
     */
    public static final String[] USER_DATA_KEYS = {"premium_bis", "email", "partner_subdomain", "mac_addresses",
            "roles", "created_at", "language", "tv_time_total", "tv_time_total_max_value", "tv_time_today",
            "tv_time_today_last_update", "tv_time_today_max_value", "agb_accepted_at", "feature_code", "rated_at",
            "should_rate", "use_alternate_player"};
    private static final String EMAIL_PATTERN = "^[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}$";
    /**
     * Checked only in signUpPerEmail; signInPerEmail sends a password of any length.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Set in onCreate; getAppContext and the static getUserDataString read it, so they depend on
     * the Application having been created.
     */
    private static DravirenTVApplication sInstance;
    /**
     * Set by registerRootActitity; enteredEmail and the sign-in and sign-up methods reach into its
     * mWelcomeDialog without a null check, while showAccountMessage checks both.
     */
    public static ChannelListActivity mChannelListActivity;
    public static CallbackManager callbackManager;

    /**
     * Set from the checkbox by setAgbAccepted; finalizeAgbAccepted records acceptance only while
     * this is true.
     */
    public boolean mCheckBoxAgbAccepted = false;
    /**
     * Null until the first setMap; until then every user data reader returns its fallback and
     * getUserState returns -1.
     */
    private HashMap<String, Object> mMap;
    /**
     * A plain int stored for callers through setState and read back by initState; it starts at 0.
     */
    private int mState = 0;
    /**
     * In memory only; setWelcomeSeen updates it and also stores it in the default shared
     * preferences.
     */
    private boolean mWelcomePageSeen;
    /**
     * A single pending callback, run and cleared by the next setMap.
     */
    private Runnable mAfterReleaseData;

    /**
     * Called with the backend's JSON answer on the main thread, or with null when the request failed.
     */
    public interface BackendListener {
        void onAnswer(JSONObject answer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        callbackManager = CallbackManager.Factory.create();
    }

    public static DravirenTVApplication getAppContext() {
        return sInstance;
    }

    public void registerRootActitity(ChannelListActivity activity) {
        mChannelListActivity = activity;
    }

    public int initState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setMap(HashMap<String, Object> map) {
        mMap = map;
        // The field is cleared before the runnable runs, so a runnable that registers a new
        // callback keeps it for the following setMap instead of having it erased.
        Runnable after = mAfterReleaseData;
        mAfterReleaseData = null;
        if (after != null)
            after.run();
    }

    /**
     * Runs once, when the next release data has been set.
     */
    public void afterReleaseData(Runnable runnable) {
        // Only one callback is kept: a second call before setMap replaces the first, and a call
        // made after setMap waits for the next one.
        mAfterReleaseData = runnable;
    }

    // ---------------------------------------------------------------- user data

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> userData() {
        // No map or no "user_data" entry gives null; the cast expects the entry to be a HashMap.
        Object data = mMap == null ? null : mMap.get("user_data");
        return data == null ? null : (HashMap<String, Object>) data;
    }

    private Object getUserData(int index) {
        HashMap<String, Object> data = userData();
        // The index is a position in USER_DATA_KEYS, e.g. 6 reads "language"; an index outside 0
        // to 16 throws ArrayIndexOutOfBoundsException.
        return data == null ? null : data.get(USER_DATA_KEYS[index]);
    }

    public static String getUserDataString(int index) {
        Object value = sInstance.getUserData(index);
        // A missing value becomes "", so callers test equals("") instead of null.
        return value == null ? "" : value.toString();
    }

    public boolean getUserDataBoolean(int index) {
        // Only the exact text "true" counts; a stored Boolean true also gives "true" through
        // toString.
        return "true".equals(getUserDataString(index));
    }

    private int getUserDataInt(int index) {
        Object value = getUserData(index);
        // Only boxed Integer values are used; any other type, such as a String "90" or a Long,
        // gives 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * Keeps the value for this run and sends it to the backend, so the next release data keeps it.
     */
    public void setUserData(int index, String value) {
        // Without release data nothing is stored locally, but the value is still posted below.
        if (mMap != null) {
            // The user_data submap is created first so the put on the next line has a map to write
            // to.
            if (userData() == null)
                mMap.put("user_data", new HashMap<String, Object>());
            userData().put(USER_DATA_KEYS[index], value);
        }
        // The listener is null, so the backend's answer is dropped and a failed post does not undo
        // the local value.
        post("user_data", null, "key", USER_DATA_KEYS[index], "value", value);
    }

    /**
     * A null date clears the value.
     */
    public void setUserData(int index, Date date) {
        // The pattern gives year-month-day and 24-hour time; Locale.US keeps ASCII digits, and the
        // empty string sent for null clears the value.
        setUserData(index, date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date));
    }

    public void setUseAlternatePlayer(boolean useAlternatePlayer) {
        // Index 16 is "use_alternate_player"; the text "true" or "false" is what
        // getUserDataBoolean(16) later compares against.
        setUserData(16, Boolean.toString(useAlternatePlayer));
    }

    /**
     * -1 before the release data is loaded, then the release data's user_status: 0 unregistered,
     * 1 registered without premium, 2 premium or admin.
     */
    public Integer getUserState() {
        Object status = mMap == null ? null : mMap.get("user_status");
        // The status is parsed from its text, so a stored 2 and a stored "2" both give 2.
        return status == null ? -1 : Integer.valueOf(status.toString());
    }

    public boolean isReturningUser() {
        // True for states 1 and 2, false for -1 and 0.
        return getUserState() > 0;
    }

    public boolean isBasicUser() {
        return getUserState() == 1;
    }

    public String getPremiumBis() {
        return getUserDataString(0);
    }

    public String getEmail() {
        return getUserDataString(1);
    }

    public String getPartnerSubdomain() {
        return getUserDataString(2);
    }

    public String getRole() {
        return getUserDataString(4);
    }

    public boolean isScoutOrAdmin() {
        // A substring match on the role text, so a role string that contains "admin" anywhere,
        // such as "admin,scout", counts.
        return getRole().contains("scout") || getRole().contains("admin");
    }

    public String getPartnerCreatedAt() {
        return getUserDataString(5);
    }

    /**
     * The chosen language; without one (no account, or none chosen) the language the app runs in.
     */
    public String getLanguage() {
        String language = getUserDataString(6);
        // An empty or missing value at index 6 falls back to the locale language, e.g. "de".
        return language.equals("") ? getSystemLanguage() : language;
    }

    public String getSystemLanguage() {
        // Uses the root activity's resources when one is registered, otherwise the application's
        // own.
        Context context = mChannelListActivity != null ? mChannelListActivity : this;
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public String getCountryCode() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony service gives a null manager and so an empty code.
        String country = telephony == null ? null : telephony.getSimCountryIso();
        // The SIM ISO code is upper-cased, so "de" becomes "DE" to match getSystemCountryCode's
        // form.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public String getSystemCountryCode() {
        return getResources().getConfiguration().locale.getCountry();
    }

    public int getTVTime() {
        return getUserDataInt(7);
    }

    public int getTVTimeRemaining() {
        // Index 8 is the maximum and 7 the total used: max 3600 with total 4000 gives 0 instead of
        // -400.
        return Math.max(0, getUserDataInt(8) - getUserDataInt(7));
    }

    public String getAgbAccepted() {
        return getUserDataString(12);
    }

    public boolean hasFeature(String feature) {
        // A substring test on the feature_code text, so "ab" also matches a stored "xaby".
        return getUserDataString(13).contains(feature);
    }

    public void setAgbAccepted(boolean checked) {
        mCheckBoxAgbAccepted = checked;
    }

    /**
     * Records the acceptance at the backend once the AGB checkbox was ticked.
     */
    public void finalizeAgbAccepted() {
        // Sends the current time only when nothing is stored yet, so accepting a second time posts
        // nothing.
        if (mCheckBoxAgbAccepted && getAgbAccepted().equals(""))
            setUserData(12, new Date());
    }

    // ---------------------------------------------------------------- welcome and device

    public void haveWelcomePageSeen(boolean seen) {
        mWelcomePageSeen = seen;
    }

    public boolean welcomePageSeen() {
        return mWelcomePageSeen;
    }

    /**
     * Kept for the next start; a welcome seen before and now wanted again opens at the next release data.
     */
    public void setWelcomeSeen(boolean seen) {
        // apply writes the preference in the background, so the call returns before it is stored.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("welcome_page_seen", seen).apply();
        // Only a change from seen to not seen, with a root activity registered, sets mShowWelcome.
        if (!seen && mWelcomePageSeen && mChannelListActivity != null)
            mChannelListActivity.mShowWelcome = true;
        mWelcomePageSeen = seen;
    }

    public boolean showTvUi() {
        return AndroidDevices.isAndroidTv();
    }

    public String getMacAddress() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Reads the MAC of the current Wi-Fi connection; post sends this as box_mac with every
        // request.
        return wifi.getConnectionInfo().getMacAddress();
    }

    public String getVersion() {
        try {
            // Returns the versionName from this package's own manifest; "" if the package lookup
            // fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- reports

    public void report(String url, String msg) {
        // Posted with no listener, so the backend's answer is ignored.
        post("reports", null, "url", url, "msg", msg);
    }

    public void report(String url, String msg, String channelName, String regionCode) {
        // Same endpoint as the two-argument form, with the channel name and region code as two
        // more fields.
        post("reports", null, "url", url, "msg", msg, "channel_name", channelName, "region_code", regionCode);
    }

    /**
     * The players measure the visible time in milliseconds; the backend counts seconds.
     */
    public void reportVisibleTime(long milliseconds) {
        // Integer division truncates, e.g. 2999 ms is sent as "1" and 999 ms as "0".
        post("visible_time", null, "seconds", Long.toString(milliseconds / 1000));
    }

    // ---------------------------------------------------------------- accounts

    private String enteredEmail() {
        // Needs the registered root activity and its welcome dialog; the text is trimmed so
        // surrounding spaces do not fail the pattern.
        return mChannelListActivity.mWelcomeDialog.mViewEmail.getText().toString().trim();
    }

    /**
     * Returns an error key for the page, or "" when the sign-up was sent to the backend.
     */
    public String signUpPerEmail() {
        String email = enteredEmail();
        String password = mChannelListActivity.mWelcomeDialog.mViewPassword.getText().toString();
        // The email is checked before the password, so an entry with both wrong reports only the
        // email error.
        if (!email.matches(EMAIL_PATTERN))
            return "email_regex_error";
        if (password.length() < MIN_PASSWORD_LENGTH)
            return "password_to_short";
        // The outcome arrives later through AccountListener, which shows the backend's success or
        // error text in the dialog.
        post("sign_up", new AccountListener(email), "email", email, "password", password);
        return "";
    }

    public void signInPerEmail() {
        String email = enteredEmail();
        String password = mChannelListActivity.mWelcomeDialog.mViewPassword.getText().toString();
        post("sign_in", new AccountListener(email), "email", email, "password", password);
    }

    /**
     * Returns an error key for the page, or "" when the request was sent to the backend.
     */
    public String newPasswordFromEmail() {
        String email = enteredEmail();
        if (!email.matches(EMAIL_PATTERN))
            return "email_regex_error";
        // A null email in AccountListener makes its success branch show the password_sent text
        // instead of the signed-in text.
        post("forgot_password", new AccountListener(null), "email", email);
        return "";
    }

    public void unregisterDevice() {
        // The form carries only box_mac.
        post("unregister", null);
    }

    public void handleGoogleSignInResult(GoogleSignInResult result, boolean success) {
        // A failed result or a result without an account shows internal_error instead of signing
        // in.
        if (success && result.getSignInAccount() != null)
            socialSignIn(result.getSignInAccount().getEmail(), "google");
        else
            showAccountMessage(false, getString(R.string.internal_error));
    }

    public void handleFBSignInResult(String email) {
        socialSignIn(email, "facebook");
    }

    private void socialSignIn(String email, String provider) {
        post("social_sign_in", new AccountListener(email), "email", email, "provider", provider);
    }

    /**
     * Shows a backend answer in the welcome dialog's error or success text of the current page.
     */
    private class AccountListener implements BackendListener {
        /**
         * Null marks the forgot-password request; otherwise it is the address shown in the
         * signed-in text.
         */
        private final String mEmail;

        AccountListener(String email) {
            mEmail = email;
        }

        @Override
        public void onAnswer(JSONObject answer) {
            // Only a status of exactly "ok" counts as success; anything else, including a missing
            // status, falls through to the error texts.
            if (answer != null && "ok".equals(answer.optString("status"))) {
                showAccountMessage(true, mEmail == null ? getString(R.string.password_sent) : getString(R.string.signed_in_fmt, mEmail));
                return;
            }
            int message;
            // A null answer (network or parse failure) switches on "", so it ends in
            // internal_error like any unknown message.
            switch (answer == null ? "" : answer.optString("message")) {
                case "wrong_password":
                    message = R.string.wrong_password;
                    break;
                case "unknown_email":
                    message = R.string.unknown_email;
                    break;
                case "email_taken":
                    message = R.string.email_taken;
                    break;
                default:
                    message = R.string.internal_error;
            }
            showAccountMessage(false, getString(message));
        }
    }

    private void showAccountMessage(boolean success, String text) {
        // Without a root activity or welcome dialog the message is dropped.
        if (mChannelListActivity == null || mChannelListActivity.mWelcomeDialog == null)
            return;
        TextView shown = success ? mChannelListActivity.mWelcomeDialog.mSuccessMsg : mChannelListActivity.mWelcomeDialog.mErrorMsg;
        TextView hidden = success ? mChannelListActivity.mWelcomeDialog.mErrorMsg : mChannelListActivity.mWelcomeDialog.mSuccessMsg;
        // The other text is hidden first, so at most one of the error and success texts is visible
        // after the call.
        if (hidden != null)
            hidden.setVisibility(View.GONE);
        if (shown != null) {
            shown.setText(text);
            shown.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------- backend

    /**
     * Posts the given name/value pairs, with this box's MAC address, to BACKEND + path.
     */
    private void post(String path, BackendListener listener, String... nameValues) {
        StringBuilder form = new StringBuilder();
        try {
            // box_mac always comes first; values are URL-encoded as UTF-8, while the names are
            // appended as given.
            form.append("box_mac=").append(URLEncoder.encode(getMacAddress(), "UTF-8"));
            // Arguments come as name, value pairs; the i + 1 bound drops an odd trailing name, so
            // three arguments send only the first pair. A null value is sent as empty.
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                form.append('&').append(nameValues[i]).append('=')
                        .append(URLEncoder.encode(nameValues[i + 1] == null ? "" : nameValues[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        request(BACKEND + path, form.toString(), listener);
    }

    /**
     * Sends a request off the main thread: a GET when form is null, else a form POST. The listener,
     * if any, gets the JSON answer on the main thread.
     */
    public void request(final String url, final String form, final BackendListener listener) {
        // Runs on the shared thread pool, so one slow request does not hold up the others as the
        // serial default executor would.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        if (form != null) {
                            // With output enabled HttpURLConnection sends a POST; without a form
                            // the request stays a GET.
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            try (OutputStream out = connection.getOutputStream()) {
                                out.write(form.getBytes("UTF-8"));
                            }
                        }
                        // For status 400 and above the error stream is read, so a backend error
                        // body such as a wrong_password message still reaches the listener.
                        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            // A null stream or a read result of -1 or 0 stops the loop; an empty
                            // body then fails to parse and gives null.
                            for (int n; in != null && (n = in.read(buffer)) > 0; )
                                body.write(buffer, 0, n);
                            // The body must be one JSON object; an array or empty body throws
                            // JSONException, which is caught below.
                            return new JSONObject(body.toString("UTF-8"));
                        }
                    } finally {
                        // Disconnected in finally, so it also happens when reading or parsing
                        // throws.
                        connection.disconnect();
                    }
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "request to " + url + " failed: " + e);
                    // Any network or parse failure becomes a null answer for the listener instead
                    // of an exception.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                // onPostExecute runs on the main thread, so listeners may update views directly.
                if (listener != null)
                    listener.onAnswer(answer);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
