package gr.cytaza.eazymovandroid;

import android.content.Context;
import android.preference.PreferenceManager;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * Static accessors for API settings. setupContext must run before any getter, since every read
 * goes through the stored context. Missing values come back as "", except the project id, which
 * defaults to "0".
 */
public class ApiHelper {
    private static Context theContext;
    public static void setupContext (Context ctx){
        theContext = ctx;
    }
    public static String getAPI_username(){
        return SecurePreferences.getStringValue(theContext, "api_username_global", "");
    }

    public static String getAPI_project(){
        return PreferenceManager.getDefaultSharedPreferences(theContext).getString("ProjectID", "0").toString();
    }

    public static String getAPI_password(){
        return SecurePreferences.getStringValue(theContext, "api_password_global", "");
    }

    public static String getAPI_email(){
        return SecurePreferences.getStringValue(theContext, "api_project_email_global", "");
    }

    public static String getAPI_initial_fee(){
        // Fixed value, not read from storage.
        return "500";
    }

    public static String getAPI_payment_url(){
        return SecurePreferences.getStringValue(theContext, "api_project_payment_url_eazymov", "");
    }
}
