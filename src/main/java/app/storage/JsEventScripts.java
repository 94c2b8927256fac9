/*
 * Builds JavaScript snippets that dispatch a named CustomEvent on document with a detail object,
 * plus a few small JSON strings. Templates are filled either by replacing %name% placeholders or
 * by String.format. String values placed inside quotes go through escapeJs first, so quotes,
 * backslashes, line breaks and angle brackets cannot end the literal or the surrounding script.
 * Numbers and booleans are inserted bare and arrive in the page as JavaScript numbers and
 * booleans. The class holds no state.
 */
package app.storage;

import org.json.JSONObject;

import java.util.Locale;

public abstract class JsEventScripts {

    /**
     * status and message must be non-null, because escapeJs passes null through and String.replace
     * throws NullPointerException on a null replacement. A code of -1 gives "codeError: -1".
     */
    public static String deleteLastCredentialsScript(String status, String message, int code) {
        return ("var deleteLastCredentials = new CustomEvent(\"delete_last_credentials\", {detail: {" +
                "success: '%success%'," +
                "error: '%error%'," +
                "codeError: %codeError%," +
                "}});document.dispatchEvent(deleteLastCredentials);")
                .replace("%success%", escapeJs(status)).replace("%error%", escapeJs(message))
                .replaceAll("%codeError%", Integer.toString(code));
    }

    /**
     * All three arguments must be non-null, for the same reason as above.
     */
    public static String appVersionScript(String version, String sourceStore, String packageName) {
        return ("var getAppVersionEvent = new CustomEvent(\"app_version\", {detail: {" +
                "version: '%version%'," +
                "sourceStoreKey: '%sourceStore%'," +
                "packageName: '%packageName%'}});document.dispatchEvent(getAppVersionEvent);")
                .replace("%version%", escapeJs(version)).replace("%sourceStore%", escapeJs(sourceStore))
                .replace("%packageName%", escapeJs(packageName));
    }

    public static String backEventScript() {
        return "var backEvent = new CustomEvent(\"onnativeback\"); document.dispatchEvent(backEvent);";
    }

    /**
     * value is inserted without quotes, so the page evaluates it as an expression; "true" becomes
     * a boolean. A null value leaves the placeholder empty.
     */
    public static String bioIdSettingsScript(String value) {
        return ("var getBioIdSettings = new CustomEvent(\"get_bio_id_settings\", {detail: {" +
                "value: %value%," +
                "}});document.dispatchEvent(getBioIdSettings);")
                .replaceAll("%value%", value != null ? value : "");
    }

    public static String biometryStatusScript(String status, String type) {
        // Nulls turn into empty strings before escaping, so a missing status or type reaches the
        // page as ''.
        String statusFinal = status == null ? "" : status;
        String typeFinal = type == null ? "" : type;
        return ("var getBiometryStatus = new CustomEvent(\"get_biometry_status\", {detail: {" +
                "status: '%status%'," +
                "type: '%type%'}});document.dispatchEvent(getBiometryStatus);")
                .replace("%status%", escapeJs(statusFinal)).replace("%type%", escapeJs(typeFinal));
    }

    public static String credentialsScript(String status, String login, String pass, String message, int code) {
        String loginFinal = login == null ? "" : login;
        String passwordFinal = pass == null ? "" : pass;
        // The %s slots take, in order, status, message, code, login and password; a null status or
        // message is printed by format as the text null.
        return String.format("var getCredentials = new CustomEvent(\"get_credentials\", {detail: {" +
                "success: '%s'," +
                "error: '%s'," +
                "codeError: %s," +
                "credentials: {" +
                "login: '%s'," +
                "password: '%s'}}});document.dispatchEvent(getCredentials);", escapeJs(status), escapeJs(message),
                Integer.toString(code), escapeJs(loginFinal), escapeJs(passwordFinal));
    }

    public static String activatedJson(boolean activated) {
        // %s prints the boolean bare, giving for example {"activated":true}.
        return String.format("{\"activated\":%s}", activated);
    }

    public static String deactivatedJson(boolean deactivated) {
        return String.format("{\"deactivated\":%s}", deactivated);
    }

    public static String statusJson(int state) {
        // A zero status is not a valid state here
        if (state == 0) {
            throw new IllegalStateException();
        }
        // Locale.ROOT keeps the digits ASCII whatever the default locale is; 3 gives {"status":3}.
        return String.format(Locale.ROOT, "{\"status\":%d}", state);
    }

    /**
     * Only state 0 is accepted, the reverse of statusJson; login and password go in as quoted JSON
     * strings.
     */
    public static String credentialsJson(int state, String login, String password) {
        if(state == 0) {
            return String.format(Locale.ROOT, "{\"status\":%d,\"login\":%s,\"password\":%s}", state, JSONObject.quote(login), JSONObject.quote(password));
        } else {
            throw new IllegalStateException();
        }
    }

    public static String availableJson(boolean available) {
        return String.format("{\"available\":%s}", available);
    }

    public static String hideKeyboardScript() {
        return "var hideKBEvent = new CustomEvent(\"kb_will_hide\", {detail: {}});document.dispatchEvent(hideKBEvent);";
    }

    public static String showKeyboardScript(double width, double height) {
        // Double.toString always prints a decimal point, so a width of 320 and a height of 240.5
        // give "width: 320.0,height: 240.5".
        return ("var showKBEvent = new CustomEvent(\"kb_will_show\", {detail: {" +
                "width: %width%," +
                "height: %height%}});document.dispatchEvent(showKBEvent);")
                .replaceAll("%width%", Double.toString(width)).replace("%height%", Double.toString(height));
    }

    public static String nightModeJson(String mode) {
        // mode goes between double quotes without escaping, so it must not itself contain a quote
        // or a backslash.
        return String.format("{ \"nightMode\": \"%s\" }", mode);
    }

    public static String notificationSettingScript(boolean state) {
        // The boolean becomes a bare true or false literal.
        return ("var getNotificationSetting = new CustomEvent(\"get_notification_setting\", {detail: {" +
                "state: %state%," +
                "}});document.dispatchEvent(getNotificationSetting);")
                .replaceAll("%state%", String.valueOf(state));
    }

    public static String phoneNumberScript(String number) {
        // number must be non-null, because escapeJs returns null for null and replace then throws.
        return ("var getPhoneNumberEvent = new CustomEvent(\"phone_number\", {detail: {" +
                "number: '%number%'}});document.dispatchEvent(getPhoneNumberEvent);")
                .replace("%number%", escapeJs(number));
    }

    public static String qrScannerScript(boolean cancelled, String code) {
        // A null code is sent as an empty string, while cancelled goes in as a bare boolean.
        String textFinal = code != null ? code : "";
        return ("var openQR = new CustomEvent(\"qr_scanner_result\", {detail: {" +
                "cancelled: %cancelled%," +
                "text: '%text%'," +
                "}});document.dispatchEvent(openQR);")
                .replaceAll("%cancelled%", String.valueOf(cancelled)).replace("%text%", escapeJs(textFinal));
    }

    public static String statusBarSizeScript(float width, float height) {
        return ("var statusBarSizeEvent = new CustomEvent(\"status_bar_size\", {detail: {" +
                "width: %width%," +
                "height: %height%}}); document.dispatchEvent(statusBarSizeEvent);")
                .replaceAll("%width%", Double.toString(width)).replace("%height%", Double.toString(height));
    }

    /**
     * storeDeployed is formatted inside quotes, so the page gets the string 'true' or 'false'; a
     * null osVersion prints as null.
     */
    public static String userPlatformScript(String platform, String osVersion, boolean storeDeployed) {
        String platformFinal = platform == null ? "" : platform;
        return String.format("var getUserPlatform = new CustomEvent(\"user_platform\", {detail: {" +
                "platform: '%s'," +
                "application: 'multibonus'," +
                "osVersion: '%s'," +
                "isStoreDeployed: '%s'," +
                "}});document.dispatchEvent(getUserPlatform);", escapeJs(platformFinal), escapeJs(osVersion), storeDeployed);
    }

    public static String resetBioIdSettingsScript() {
        // Fixed payload with success true and codeError -2; nothing is substituted.
        return "var resetBioIdSettings = new CustomEvent(\"reset_credentials_status\", {detail: {" +
                "success: true," +
                "error: ''," +
                "codeError: -2" +
                "}});document.dispatchEvent(resetBioIdSettings);";
    }

    public static String saveCredentialsStatusScript(String status, String error, int code) {
        // Unlike deleteLastCredentialsScript, codeError is quoted here, so the page receives a
        // string such as '401'. error may be null, but status may not.
        String errorFinal = error != null ? error : "";
        return ("var saveCredentialsStatus = new CustomEvent(\"save_credentials_status\", {detail: {" +
                "success: '%success%'," +
                "error: '%error%'," +
                "codeError: '%codeError%'" +
                "}});document.dispatchEvent(saveCredentialsStatus);")
                .replace("%success%", escapeJs(status)).replace("%error%", escapeJs(errorFinal))
                .replaceAll("%codeError%", code + "");
    }

    public static String pushInfoScript(String pushInfo) {
        return ("var sendPushInfo = new CustomEvent(\"get_push_info\", {detail: {" +
                "pushInfo: '%pushInfo%'" +
                "}});document.dispatchEvent(sendPushInfo);").replace("%pushInfo%", escapeJs(pushInfo != null ? pushInfo : ""));
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // The capacity is only a starting size; escapes make the result longer.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

}
