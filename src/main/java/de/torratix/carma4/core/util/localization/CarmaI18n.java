/*
 * Holds one process-wide resource bundle and translates keys through it. loadResourceBundle must
 * run first; until then every lookup hands back its input unchanged. getValue and getValues map
 * keys to text, and getKeyFromValue maps displayed text back to its key. getAllLanguages builds a
 * code-to-name map from the fixed list in getLocalInfoList.
 */
package de.torratix.carma4.core.util.localization;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CarmaI18n {

    /**
     * Static and shared by all callers; it stays null until loadResourceBundle is called, and each
     * later call replaces it.
     */
    private static ResourceBundle selectedResourceBundle;
    private static String bundleName = "de.torratix.carma4.core.util.localization.CARMA-400";

    public static void loadResourceBundle(Locale locale) {

        // A null locale falls back to English. ResourceBundle.getBundle throws
        // MissingResourceException if no bundle for the base name can be found at all.
        if (locale != null) {
            selectedResourceBundle = ResourceBundle.getBundle(bundleName, locale);
        } else {
            selectedResourceBundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH);
        }
    }

    public static ArrayList<LocaleInfo> getLocalInfoList() {
        ArrayList<LocaleInfo> localeList = new ArrayList<LocaleInfo>();
        localeList.add(new LocaleInfo("de"));
        localeList.add(new LocaleInfo("en"));
        return localeList;
    }

    /**
     * Gives e.g. "de" -> "German" when the display language is English; the names come from
     * LocaleInfo, so they follow Carma4Settings.language at call time.
     */
    public static HashMap<String, String> getAllLanguages() {
        ArrayList<LocaleInfo> localeList = getLocalInfoList();
        HashMap<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < localeList.size(); i++) {
            LocaleInfo info = localeList.get(i);
            result.put(info.getLocale(), info.getLanguage());
        }
        return result;
    }

    /**
     * A missing key, a null key or a missing bundle all return the key itself, so the caller
     * always gets printable text back (null only for a null key).
     */
    public static String getValue(String key) {
        if (selectedResourceBundle != null && key != null) {
            try {
                String value = selectedResourceBundle.getString(key);
                return value;
            } catch (MissingResourceException e) {
                return key;
            }
        }
        return key;
    }

    /**
     * Without a bundle, the very array passed in is returned. Otherwise a new array is filled, and
     * each missing key stands in for its own translation.
     */
    public static String[] getValues(String[] keys) {
        if (selectedResourceBundle != null) {
            String[] values = new String[keys.length];
            for (int i = 0; i < values.length; i++) {
                try {
                    values[i] = selectedResourceBundle.getString(keys[i]);
                } catch (MissingResourceException e) {
                    values[i] = keys[i];
                }
            }
            return values;
        }
        return keys;
    }

    /**
     * Reverse lookup by linear scan over all bundle keys. If several keys share the value,
     * whichever key the enumeration yields first wins. If nothing matches or there is no bundle,
     * the value itself is returned.
     */
    public static String getKeyFromValue(String value) {
        if (selectedResourceBundle != null) {
            try {
                String result = value;
                Enumeration<String> keys = selectedResourceBundle.getKeys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String keyValue = getValue(key);
                    if (keyValue.equals(value)) {
                        result = key;
                        break;
                    }
                }
                return result;
            } catch (MissingResourceException e) {
            }

        }
        return value;
    }
}
