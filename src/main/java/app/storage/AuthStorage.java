/*
 * Keeps the login, its password and the PIN, token, salt, push-report URL and biometric flags in
 * static state, backed by the app's default SharedPreferences and the system AccountManager.
 * init(Context) must run before any other method, since every method dereferences the two static
 * fields. The login lives in preferences, while the password is the password of an AccountManager
 * account of this app's account type whose name matches the login, ignoring case. saveCredentials
 * and getEncryptedPassword both resolve that account through findAccount, so the stored login is
 * the link between the two stores.
 */
package app.storage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public abstract class AuthStorage {
    /**
     * Null until init runs, so any call made before init throws NullPointerException.
     */
    private static SharedPreferences prefs;
    private static AccountManager accountManager;

    /**
     * Returns false when no login is stored. The account removal, when an account of that name
     * exists, runs asynchronously with no callback, while the login is cleared from preferences at
     * once.
     */
    public static boolean deleteCredentials() {
        String login = prefs.getString("login", null);

        if (login != null) {
            Account account = findAccount(login);
            if (account != null) {
                accountManager.removeAccount(account, null, new Handler(Looper.getMainLooper()));
            }
            // Putting a null string removes the key, so afterwards getLogin returns null and
            // hasSavedPassword returns false.
            prefs.edit().putString("login", null).apply();
            return true;
        }
        return false;
    }

    public static boolean hasSavedPassword() {
        // A missing login becomes an empty string, so the isEmpty check below never sees null.
        String login = prefs.contains("login") ? prefs.getString("login", "") : "";
        // Looks up the login again through getLogin, so the password checked belongs to the same
        // stored login.
        String pass = AuthStorage.getEncryptedPassword();
        return !login.isEmpty() && !TextUtils.isEmpty(pass);
    }

    private static Account findAccount(String login) {
        if (login == null) return null;

        // Only accounts of this app's type are searched; the first name that matches ignoring case
        // wins, so a stored login "User" finds an account named "user".
        Account[] accounts = accountManager.getAccountsByType("ru.multibonus.program");

        for (Account account : accounts) {
            if (login.equalsIgnoreCase(account.name)) {
                return account;
            }
        }

        return null;
    }

    public static boolean isBioIdSettingsSaved() {
        return prefs.getBoolean("answer_user", false);
    }

    public static String getLogin() {
        return prefs.getString("login", null);
    }

    public static String getEncryptedPassword() {
        Account account = findAccount(getLogin());
        // Null when no login is stored or no account matches it.
        return account != null ? accountManager.getPassword(account) : null;
    }

    public static Integer getPinAttempts() {
        return prefs.getInt("pinAuthAttempts", 0);
    }

    public static String getPin() {
        return prefs.getString("hash1", null);
    }

    public static String getAuthToken() {
        return prefs.getString("hash2", null);
    }

    public static String getAuthSalt() {
        return prefs.getString("hash3", null);
    }

    public static String getPushDeliveryReportUrl() {
        return prefs.getString("pushDeliveryReportUrl", null);
    }

    public static boolean isBioIdEnabled() {
        return prefs.getBoolean("use_fingerprint", false);
    }

    private static boolean hasAccount(String login) {
        return findAccount(login) != null;
    }

    public static void init(Context context) {
        // This is the same default preferences file that PushPreferences reads, so the two classes
        // share one key space.
        AuthStorage.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AuthStorage.accountManager = AccountManager.get(context);
    }

    public static void setBioIdSettingsSaved(Boolean isAnswered) {
        // Null removes the key, so isBioIdSettingsSaved falls back to false.
        if(isAnswered == null) {
            prefs.edit().remove("answer_user").commit();
            return;
        }
        prefs.edit().putBoolean("answer_user", isAnswered).commit();
    }

    public static void saveCredentials(String login, String password) {
        // The login is written synchronously before the account is touched.
        prefs.edit().putString("login", login).commit();

        // A matching account keeps its existing name and only gets the new password; otherwise a
        // new account named exactly login is created with no extras.
        if (hasAccount(login)) {
            Account account = findAccount(login);
            accountManager.setPassword(account, password);
        } else {
            Account account = new Account(login, "ru.multibonus.program");
            accountManager.addAccountExplicitly(account, password, null);
        }
    }

    public static boolean setPinAttempts(Integer count) {
        // count is unboxed for putInt, so it must not be null; the result is commit's true or
        // false for the disk write.
        return prefs.edit().putInt("pinAuthAttempts", count).commit();
    }

    public static boolean setPin(String pin) {
        // The return value is commit's result, true once the value has been written to storage;
        // the next two setters return it the same way.
        return prefs.edit().putString("hash1", pin).commit();
    }

    public static boolean setAuthSalt(String authSalt) {
        return prefs.edit().putString("hash3", authSalt).commit();
    }

    public static boolean setAuthToken(String authToken) {
        return prefs.edit().putString("hash2", authToken).commit();
    }

    public static void setPushNotificationsSettings(String pushDeliveryReportUrl) {
        prefs.edit().putString("pushDeliveryReportUrl", pushDeliveryReportUrl).commit();
    }

    public static boolean setBioIdEnabled(boolean enabled) {
        return prefs.edit().putBoolean("use_fingerprint", enabled).commit();
    }
}
