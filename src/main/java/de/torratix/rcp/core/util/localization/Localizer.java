package de.torratix.rcp.core.util.localization;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Unterstützung für mehrsprachige Oberflächen.
 * Die Übersetzungen werden aus dem Resource-Bundle rcp_i18n gelesen.
 */
public final class Localizer
{
    /**
     * The bundle stays null until setLocale runs, and until then every lookup returns the id
     * unchanged.
     */
    private static ResourceBundle bundle;
    private static String bundleName = "de.torratix.rcp.core.util.localization.rcp_i18n";
    
    public static void setLocale(Locale locale)
    {
        if(locale != null)
        {
            // A null locale falls back to English.
            bundle = ResourceBundle.getBundle(bundleName, locale);
        }
        else
        {
            bundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH);
        }
    }
    
    /**
     * Liefert für eine Resource-Id die übersetzte Zeichenkette oder wenn diese nicht vorliegt - den ID-String.
     */
    public static String translate(String stringId)
    {
        if(bundle != null)
        {
            try
            {
                // A key missing from the bundle yields the id itself.
                return bundle.getString(stringId);
            }
            catch(MissingResourceException s)
            {
                return stringId;
            }
        }

        return stringId;
    }

    /**
     * Wandelt alle IDs in einem Array in die übersetzten (oder die gleichen) Strings.
     */
    public static String[] translateAll(String[] stringIds) {
        if (bundle != null) {
            // With a bundle a new array is returned. Without one the caller's array itself comes
            // back.
            String[] strings = new String[stringIds.length];

            for (int i = 0; i < strings.length; i++) {
                try {
                    strings[i] = bundle.getString(stringIds[i]);
                } catch (MissingResourceException s) {
                    strings[i] = stringIds[i];
                }
            }

            return strings;
        }

        return stringIds;
    }
}
