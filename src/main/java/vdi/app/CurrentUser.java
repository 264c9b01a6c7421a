/*
 * Stores and reads the signed-in user's profile, subscription and login state as key-value pairs
 * in one private SharedPreferences file, reopening it by name on every call rather than caching
 * it. Writers (setUser, setSubscription, storeCredentials) fill groups of keys and commit; getters
 * fall back to defaults when a key is absent. The last-authentication timestamp is written by both
 * setUser and storeCredentials and compared against the configured timeout in hasTimedOut.
 * unsubscribe drops only the subscription group, while logOut wipes every key in the file.
 */
package vdi.app;

import android.content.Context;
import android.content.SharedPreferences;

public class CurrentUser {
    public static final String TAG = CurrentUser.class.getSimpleName();

    private Context context;

    /**
     * Name of the preferences file shared by every read and write below; all keys live in this one
     * file, which is why logOut's clear() removes profile, subscription, password and timestamp
     * together.
     */
    private static final String CREDENTIALS_FILE = "credentials";

    private static final String kID = "user_id";
    private static final String kUSERNAME = "username";
    private static final String kEMAIL = "email";
    private static final String kPASSWORD = "password";
    private static final String kFIRST_NAME = "first_name";
    private static final String kLAST_NAME = "last_name";
    private static final String kPHONE = "phone";
    private static final String kCOUNTRY = "country";
    private static final String kORGANIZATION = "organization";
    private static final String kJOINED = "joined";
    private static final String kMAX_DEVICES = "max_devices";
    private static final String kIS_ACTIVE = "is_active";

    private static final String kSUBSCRIPTION_PLAN = "subscription_plan";
    private static final String kSUBSCRIPTION_STATUS = "subscription_status";
    private static final String kSUBSCRIPTION_START = "subscription_start";
    private static final String kSUBSCRIPTION_END = "subscription_end";
    private static final String kSUBSCRIPTION_IS_VALID = "subscription_is_valid";
    private static final String kSUBSCRIPTION_WILL_AUTORENEW = "subscription_will_autorenew";

    private static final String kLAST_AUTHENTICATION = "last_authentication";

    public boolean isAuthenticated;
    public long authenticationTimestamp;

    public CurrentUser(Context context) {
        this.context = context;
    }

    public int getID() {
        // Returns 0 when no user has been stored, so callers cannot tell an absent user from an id
        // of 0.
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getInt(kID, 0);
    }

    public String getUsername() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kUSERNAME, null);
    }

    public String getEmail() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kEMAIL, null);
    }

    public String getPassword() {
        // Unlike the other string getters, falls back to an empty string instead of null when no
        // password is stored.
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kPASSWORD, "");
    }

    /**
     * Appends the application property "vdi.apikey" directly to the stored password with no
     * separator, e.g. password "abc" and property "XYZ" give "abcXYZ"; with no stored password the
     * result is just the property value.
     */
    public String getPasswordWithApiToken() {
        String password = this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kPASSWORD, "");
        String apiToken = VDIApplication.getInstance().getProperties().getProperty("vdi.apikey");

        return String.format("%s%s", password, apiToken);
    }

    public String getFirstName() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kFIRST_NAME, null);
    }

    public String getLastName() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kLAST_NAME, null);
    }

    public String getPhone() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kPHONE, null);
    }

    public String getCountry() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kCOUNTRY, null);
    }

    public String getOrganization() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kORGANIZATION, null);
    }

    public String getDateJoined() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kJOINED, null);
    }

    public int getMaxDevices() {
        // Falls back to 2 devices when setUser has never stored a limit.
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getInt(kMAX_DEVICES, 2);
    }

    public boolean isActive() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getBoolean(kIS_ACTIVE, false);
    }

    public boolean hasUsername() {
        // Checks only that the key exists, so an empty-string username still counts as present.
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).contains(kUSERNAME);
    }

    public boolean hasPassword() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).contains(kPASSWORD);
    }

    public boolean hasCredentials() {
        // setUser stores a username but never a password, so this becomes true only after
        // storeCredentials has written the password key.
        return hasUsername() && hasPassword();
    }

    public String getSubscriptionPlan() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kSUBSCRIPTION_PLAN, null);
    }

    public String getSubscriptionStatus() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kSUBSCRIPTION_STATUS, null);
    }

    public String getSubscriptionStart() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kSUBSCRIPTION_START, null);
    }

    public String getSubscriptionEnd() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getString(kSUBSCRIPTION_END, null);
    }

    public boolean subscriptionIsValid() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getBoolean(kSUBSCRIPTION_IS_VALID, false);
    }

    public boolean subscriptionWillAutorenew() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getBoolean(kSUBSCRIPTION_WILL_AUTORENEW, false);
    }

    /**
     * Writes all profile fields in one commit and stamps the last-authentication time; the
     * password is left untouched. Passing null for a string field removes that key, as
     * Editor.putString treats null like remove, so a null username makes hasUsername false
     * afterwards.
     */
    public void setUser(int id, String username, String email, String firstName, String lastName, String phone, String country, String organization, String dateJoined, int maxDevices, boolean isActive) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).edit();

        editor.putInt(kID, id);
        editor.putString(kUSERNAME, username);
        editor.putString(kEMAIL, email);
        editor.putString(kFIRST_NAME, firstName);
        editor.putString(kLAST_NAME, lastName);
        editor.putString(kPHONE, phone);
        editor.putString(kCOUNTRY, country);
        editor.putString(kORGANIZATION, organization);
        editor.putString(kJOINED, dateJoined);
        editor.putInt(kMAX_DEVICES, maxDevices);
        editor.putBoolean(kIS_ACTIVE, isActive);

        // When user is set, she is fully authenticated
        editor.putLong(kLAST_AUTHENTICATION, System.currentTimeMillis());

        // commit() writes synchronously, so getters called right after this method see the new
        // values on disk as well as in memory.
        editor.commit();
    }

    public void setSubscription(String plan, String status, String startDate, String endDate, boolean isValid, boolean willAutorenew) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).edit();

        editor.putString(kSUBSCRIPTION_PLAN, plan);
        editor.putString(kSUBSCRIPTION_STATUS, status);
        editor.putString(kSUBSCRIPTION_START, startDate);
        editor.putString(kSUBSCRIPTION_END, endDate);
        editor.putBoolean(kSUBSCRIPTION_IS_VALID, isValid);
        editor.putBoolean(kSUBSCRIPTION_WILL_AUTORENEW, willAutorenew);

        editor.commit();
    }


    /**
     * Removes only the subscription keys, leaving profile, password and timestamp intact;
     * afterwards the subscription string getters return null and the two flags return false.
     */
    public void unsubscribe() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).edit();

        editor.remove(kSUBSCRIPTION_PLAN);
        editor.remove(kSUBSCRIPTION_STATUS);
        editor.remove(kSUBSCRIPTION_START);
        editor.remove(kSUBSCRIPTION_END);
        editor.remove(kSUBSCRIPTION_IS_VALID);
        editor.remove(kSUBSCRIPTION_WILL_AUTORENEW);

        editor.commit();
    }

    public void logOut() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).edit();

        // clear() empties the whole credentials file, so afterwards hasCredentials and
        // hasLastAuthentication are false and getID returns 0.
        editor.clear();

        editor.commit();
    }



    public boolean hasLastAuthentication() {
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).contains(kLAST_AUTHENTICATION);
    }

    /**
     * The "auth.timeout" property is parsed as milliseconds each call, and a missing or
     * non-numeric value makes Long.parseLong throw NumberFormatException. Example: timeout 300000,
     * last authentication at 1000000, now 1400000 gives 400000 > 300000, so true. The check is
     * strictly greater, so exactly 300000 elapsed is not timed out.
     */
    public boolean hasTimedOut() {
        Long max = Long.parseLong(VDIApplication.getInstance().getProperties().getProperty("auth.timeout"));

        // With no stored timestamp the default 0 makes the elapsed time equal to the current epoch
        // milliseconds, so the user counts as timed out unless the configured limit is larger than
        // that.
        Long lastAuthTime = this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getLong(kLAST_AUTHENTICATION, 0L);
        return ((System.currentTimeMillis() - lastAuthTime) > max);
    }

    public Long getLastAuthentication() {
        // Returns 0 rather than null when nothing was stored, so check hasLastAuthentication to
        // tell the cases apart.
        return this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE).getLong(kLAST_AUTHENTICATION, 0L);
    }




    /**
     * Saves the login pair and restarts the timeout window by stamping the current time, the same
     * key setUser writes; this is the only method that stores a password.
     */
    public void storeCredentials(String username, String password) {
        SharedPreferences credentials = this.context.getSharedPreferences(CREDENTIALS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = credentials.edit();

        editor.putString(kUSERNAME, username);
        editor.putString(kPASSWORD, password);
        editor.putLong(kLAST_AUTHENTICATION, System.currentTimeMillis());

        editor.commit();
    }

}
