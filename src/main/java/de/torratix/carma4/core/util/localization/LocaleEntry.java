/*
 * Pairs a language code with its name as shown in the app's current language from Carma4Settings.
 * The name's first letter is capitalized, e.g. "de" shown in English gives "German".
 */
package de.torratix.carma4.core.util.localization;

import de.torratix.carma4.Carma4Settings;

import java.util.Locale;

public final class LocaleEntry {

	private String code;
	private String displayName;

	public LocaleEntry(String codeIn) {
		this.code = codeIn;
		Locale tempLocale = new Locale(codeIn);
		String tempName = tempLocale.getDisplayName(new Locale(Carma4Settings.language));
		// An empty display name would make charAt(0) throw.
		displayName = String.valueOf(tempName.charAt(0)).toUpperCase() + tempName.substring(1);
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getCode() {
		return code;
	}
}
