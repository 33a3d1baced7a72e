/*
 * Pairs a language code with its name as displayed in the language from Carma4Settings.language.
 */
package de.torratix.carma4.core.util.localization;

import de.torratix.carma4.Carma4Settings;

import java.util.Locale;

public class LocaleInfo {

    private String language;
    private String locale;

    /**
     * For example, with code "de" and display language "en", getDisplayName gives "German"; the
     * first character is then upper-cased for names that start in lower case. The name is computed
     * only here, so setLocale later does not update it.
     */
    public LocaleInfo(String locale) {
        this.locale = locale;

        Locale languageLocale = new Locale(locale);
        Locale displayLocale = new Locale(Carma4Settings.language);
        String lang = languageLocale.getDisplayName(displayLocale);

        lang = String.valueOf(lang.charAt(0)).toUpperCase() + lang.substring(1);
        this.language = lang;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
