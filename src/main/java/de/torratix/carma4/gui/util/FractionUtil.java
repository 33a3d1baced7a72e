package de.torratix.carma4.gui.util;

import de.torratix.carma4.core.util.localization.Localizer;

/**
 * Converts octave smoothing codes to text and back: 0 is NONE, n is "1/n" and 483
 * (or more) is VARIABLE.
 */
public final class FractionUtil {

	private FractionUtil() {
	}

	public static String fractionToString(int fraction) {
		if (fraction == 0)
			return Localizer.translate("NONE");
		if (fraction >= 483)
			return Localizer.translate("VARIABLE");
		if (fraction == 1)
			return "1";
		return "1/" + fraction;
	}

	/**
	 * Accepts "NONE" and "VARIABLE" in plain or translated form.
	 */
	public static int stringToFraction(String text) {
		if (text.equals("NONE") || text.equals(Localizer.translate("NONE")))
			return 0;
		if (text.equals("VARIABLE") || text.equals(Localizer.translate("VARIABLE")))
			return 483;
		if (text.startsWith("1/"))
			return Integer.parseInt(text.substring(2));
		return Integer.parseInt(text);
	}

}
