package danny.key;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the server's session cookie for every Volley request (HurlStack uses the default
 * CookieHandler) and across starts (in shared preferences), and logs the user out when the server
 * says the session is gone.
 */
public class myVolley {
    /**
     * The whole body of the server's answer to an api_ call made without a valid session.
     */
    public static final String SESSION_FAILED = "Session Failed";
    private static final String SP_COOKIES = "cookies";
    public static CookieManager mCookieManager;

    /**
     * Installs mCookieManager as the default CookieHandler and restores the cookies kept in
     * preferences, e.g. {"PHPSESSID":"abc"}.
     */
    public static void startCookies(Context context) {
        if (mCookieManager == null) {
            mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        }
        CookieHandler.setDefault(mCookieManager);
        String sCookies = PreferenceManager.getDefaultSharedPreferences(context).getString(SP_COOKIES, "");
        if (sCookies.equals("")) {
            return;
        }
        try {
            JSONObject joCookies = new JSONObject(sCookies);
            Iterator<String> names = joCookies.keys();
            while (names.hasNext()) {
                String name = names.next();
                HttpCookie cookie = new HttpCookie(name, joCookies.getString(name));
                cookie.setPath("/");
                cookie.setVersion(0);
                mCookieManager.getCookieStore().add(URI.create(MainActivity.URL), cookie);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void saveCookieToSP(Context context) {
        JSONObject joCookies = new JSONObject();
        try {
            for (HttpCookie cookie : mCookieManager.getCookieStore().getCookies()) {
                joCookies.put(cookie.getName(), cookie.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SP_COOKIES, joCookies.toString()).apply();
    }

    public static void logCookies() {
        List<HttpCookie> cookies = mCookieManager.getCookieStore().getCookies();
        Log.i("KeyApp", "myVolley.logCookies: " + cookies.size() + " cookies");
        for (HttpCookie cookie : cookies) {
            // log only the cookie name and domain, never the session value
            Log.i("KeyApp", cookie.getName() + " (" + cookie.getDomain() + ")");
        }
    }

    /**
     * Reads user_id from the activity's own preferences, since MainActivity's static ones may not
     * be set yet. Returns true, with Login opened, when it is empty.
     */
    public static boolean logOutIfUser_idIsNotSet(Activity activity) {
        String user_id = PreferenceManager.getDefaultSharedPreferences(activity).getString("user_id", "");
        if (user_id.equals("")) {
            logOut(activity, "");
            return true;
        }
        return false;
    }

    /**
     * Forgets user_id and the kept cookies, opens Login on a new task and shows message unless it
     * is empty.
     */
    public static void logOut(Context context, String message) {
        Log.i("KeyApp", "myVolley.logOut(" + message + ")");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("user_id");
        editor.remove(SP_COOKIES);
        editor.apply();
        if (mCookieManager != null) {
            mCookieManager.getCookieStore().removeAll();
        }
        Intent intent = new Intent(context, Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (!message.equals("")) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False, after logging out, when response is the server's session-failed answer; true
     * otherwise.
     */
    public static boolean checkSessionFromResponse(String response, Context context) {
        if (SESSION_FAILED.equals(response)) {
            logOut(context, "Your session has ended. Please sign in again.");
            return false;
        }
        return true;
    }
}
