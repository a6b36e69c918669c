package co.velrezo.cms_common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.util.Locale;
import java.util.MissingResourceException;

public class AndroidUtil {

    /**
     * True when called on the main (UI) thread.
     */
    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * True for a debuggable build of the application.
     */
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Finds the country by its two-letter or three-letter ISO code or by its English name (e.g.
     * "GB", "GBR" or "United Kingdom") and returns a locale for it in the device's language, or
     * null when no country matches.
     */
    public static Locale getLocale(String country) {
        if (country == null) {
            return null;
        }
        String name = country.trim();
        for (String code : Locale.getISOCountries()) {
            Locale locale = new Locale(Locale.getDefault().getLanguage(), code);
            String iso3;
            try {
                iso3 = locale.getISO3Country();
            } catch (MissingResourceException e) {
                iso3 = "";
            }
            if (code.equalsIgnoreCase(name) || iso3.equalsIgnoreCase(name)
                    || locale.getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return locale;
            }
        }
        return null;
    }
}
