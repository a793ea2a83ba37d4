/*
 * Gives the rest of the app static access to API settings and to one shared Volley request queue.
 * setupContext must run before any getter that reads preferences, because every one of those
 * getters reads the stored theContext. Credentials, email and payment URL come from
 * SecurePreferences with empty-string defaults, and the project id comes from default shared
 * preferences with "0" as its default. getRequestQueue builds the queue on its first call and
 * returns the same queue from then on.
 */
package gr.cytaza.eazymovandroid;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class ApiHelper {
    private static Context theContext;
    private static RequestQueue requestQueue;
    public static void setupContext (Context ctx){
        theContext = ctx;
    }

    /**
     * The app's one request queue, so that no request starts dispatcher threads of its own.
     */
    public static RequestQueue getRequestQueue(Context ctx){
        if (requestQueue == null) {
            // The application context is used so the shared queue does not hold on to whichever
            // activity or fragment first asked for it.
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return requestQueue;
    }
    public static String getAPI_username(){
        return SecurePreferences.getStringValue(theContext, "api_username_global", "");
    }

    public static String getAPI_project(){
        return PreferenceManager.getDefaultSharedPreferences(theContext).getString("ProjectID", "0");
    }

    public static String getAPI_password(){
        return SecurePreferences.getStringValue(theContext, "api_password_global", "");
    }

    public static String getAPI_email(){
        return SecurePreferences.getStringValue(theContext, "api_project_email_global", "");
    }

    public static String getAPI_initial_fee(){
        return "500";
    }

    public static String getAPI_payment_url(){
        return SecurePreferences.getStringValue(theContext, "api_project_payment_url_eazymov", "");
    }
}
