package com.quavetro.sdk.user;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Process-wide login state: the last email and whether that account is logged in, stored in
 * SharedPreferences.
 */
public class EtvUser {

    // TAG for debugging.
    private static final String TAG = "EtvUser";

    // SharedPreferences keys
    private static final String SP_ACCOUNT_ID = "etvAccount%s";
    private static final String SP_ACCOUNT_ACTIVATION_DATE = "etvAccount%sActivationDate";
    private static final String SP_ACCOUNT_LOGGED_IN = "etvAccount%sLoggedIn";
    private static final String SP_EMAIL_ADDRESS = "emailAddress";

    // Instance variables.
    private String mEmail;
    private boolean mLoggedIn;

    /** The default constructor for EtvUser. */
    private EtvUser() {
    }

    /**
     * The holder inner class used to implement the singleton
     * (Initialization-on-demand holder idiom).
     */
    private static class Holder {
        private static final EtvUser INSTANCE = new EtvUser();
    }

    /**
     * Gets the singleton instance of EtvUser in a thread-safe manner.
     * @return the singleton instance.
     */
    public static EtvUser getInstance() {
        return EtvUser.Holder.INSTANCE;
    }

    /**
     * Returns true if a user is currently logged in; false otherwise.
     * @return true if a user is currently logged in; false otherwise.
     */
    public static boolean isLoggedIn() {
        return getInstance().mLoggedIn;
    }

    /**
     * Loads the EtvUser singleton from the passed SharedPreferences object.
     * @param pSharedPreferences the SharedPreferences object to load from.
     */
    public static void loadFromSharedPreferences(SharedPreferences pSharedPreferences) {
        // With null preferences the current in-memory state is kept unchanged.
        if (pSharedPreferences == null) {
            Log.w(TAG, "Unable to load user from SharedPreferences");
        } else {
            if (pSharedPreferences.contains(SP_EMAIL_ADDRESS)) {
                getInstance().mEmail = pSharedPreferences.getString(SP_EMAIL_ADDRESS, null);
            }

            // The login flag is read only when the per-account marker exists; otherwise mLoggedIn
            // keeps its prior value. A missing email key also leaves mEmail unchanged.
            if (getInstance().mEmail != null && getInstance().mEmail.length() > 0 &&
                    pSharedPreferences.contains(String.format(SP_ACCOUNT_ID, getInstance().mEmail))) {
                getInstance().mLoggedIn = pSharedPreferences.getBoolean(String.format(SP_ACCOUNT_LOGGED_IN, getInstance().mEmail), false);
            }
        }
    }

    /**
     * Log a user in.
     * @param pEmail the user's email address.
     */
    public static void loginUser(String pEmail) {
        // Set members.
        getInstance().mEmail = pEmail;
        // Held in memory only; saveToSharedPreferences must be called to persist it.
        getInstance().mLoggedIn = true;

    }

    /**
     * Writes the current instance of EtvUser to SharedPreferences.
     * @param pEditor an open SharedPreferences Editor.
     * @param pCommit true to commit changes at the end; false to commit them manually.
     */
    public static void saveToSharedPreferences(SharedPreferences.Editor pEditor, boolean pCommit) {
        // A null or empty email writes nothing, but commit still runs when pCommit is true.
        if (getInstance().mEmail != null && getInstance().mEmail.length() > 0) {
            pEditor.putString(SP_EMAIL_ADDRESS, getInstance().mEmail);
            pEditor.putBoolean(String.format(SP_ACCOUNT_ID, getInstance().mEmail), true);
            pEditor.putBoolean(String.format(SP_ACCOUNT_LOGGED_IN, getInstance().mEmail), getInstance().mLoggedIn);
        }

        if (pCommit) {
            pEditor.commit();
        }
    }
}
