/*
 * Holds one static resource bundle that setLocale loads and the translate methods read. Until
 * setLocale runs, every lookup returns its key unchanged. getLanguageNames maps each supported
 * code to its display name through LocaleEntry.
 */
package de.torratix.carma4.core.util.localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Localizer {

	private static String bundleName = "de.torratix.carma4.core.util.localization.CARMA-400";
	private static ResourceBundle bundle;

	public static void setLocale(Locale l) {
		if (l != null) {
			bundle = ResourceBundle.getBundle(bundleName, l);
		} else {
			// A null locale loads the English bundle.
			bundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH);
		}
	}

	public static HashMap getLanguageNames() {
		ArrayList<LocaleEntry> languages;
		languages = new ArrayList<LocaleEntry>();
		languages.add(new LocaleEntry("de"));
		// Only German and English are listed, matching the two locales the uninstaller chooses
		// from.
		languages.add(new LocaleEntry("en"));

		HashMap<String, String> langHash;
		langHash = new HashMap<String, String>();
		for (int i = 0; i < languages.size(); i++) {
			LocaleEntry entry = languages.get(i);
			langHash.put(entry.getCode(), entry.getDisplayName());

		}
		return langHash;
	}

	public static String translate(String in) {
		if (bundle != null && in != null) {
			try {
				return bundle.getString(in);
			} catch (MissingResourceException e) {
				// A missing key is returned as its own text, so untranslated keys show up
				// verbatim.
				return in;
			}
		} else {
			return in;
		}
	}

	/**
	 * Same as translate.
	 */
	public static String getValue(String in) {
		return translate(in);
	}

	/**
	 * Same as translateAll.
	 */
	public static String[] getValues(String[] in) {
		return translateAll(in);
	}

	/**
	 * Translates each element on its own, keeping the key wherever the bundle has no entry.
	 */
	public static String[] translateAll(String[] in) {
		if (bundle != null) {
			String[] out = new String[in.length];
			for (int i = 0; i < out.length; i++) {
				try {
					out[i] = bundle.getString(in[i]);
				} catch (MissingResourceException e) {
					out[i] = in[i];
				}
			}
			return out;
		} else {
			// With no bundle loaded, the same array object is returned rather than a copy.
			return in;
		}

	}
}
