/*
 * Names eleven room-acoustic parameters and keeps, in five parallel arrays, their unit key, unit
 * suffix, display scale, number format and label. The static getters take an int that indexes
 * every array in the order the constants are declared.
 */
package de.torratix.carma4.core.math;

import de.torratix.carma4.core.util.localization.Localizer;

public enum AcousticalParameter
{
	REV_TIME_T30,
	REV_TIME_RT30,
	REV_TIME_T20,
	REV_TIME_RT20,
	REV_TIME_T10,
	REV_TIME_RT10,
	EARLY_DECAY_TIME,
	CLARITY_80,
	CLARITY_50,
	DEFINITION_50,
	CENTER_TIME;

	private static final String[] unitKeys = {
		"TIME_S", "",
		"TIME_S", "",
		"TIME_S", "",
		"TIME_S", "CLARITY_DB",
		"CLARITY_DB", "DEFINITION_PERCENT",
		"TIME_MS"
	};
	
	private static final String[] units = {
		" s", "",
		" s", "",
		" s", "",
		" s", " dB",
		" dB", " %",
		" ms"
	};
	
	private static final float[] scales = {
		1, 1,
		1, 1,
		1, 1,
		1, 20,
		20, 100,
		100
	};
	
	private static final String[] formats = {
		"#0.000", "#0.000",
		"#0.000", "#0.000",
		"#0.000", "#0.000",
		"#0.000",
		"#0.0", "#0.0",
		"#0.0", "#0.0"
	};

	private static final String[] labels = {
		"T30 (s)","r T30",
		"T20 (s)","r T20",
		"T10 (s)","r T10",
		"EDT (s)","C80 (dB)","C50 (dB)",
		"D50 (%)","Ts (ms)"
	};

	@Override
	public final String toString() {
		// The constant's name serves as the localization key.
		return Localizer.translate(name().toString());
	}
	
	/**
	 * Each getter throws ArrayIndexOutOfBoundsException for an index outside 0 to 10.
	 */
	public static String getUnit(int param) {
		return units[param];
	}
	
	public static String getUnitKey(int param) {
		return unitKeys[param];
	}

	public static float getScale(int param) {
		return scales[param];
	}
	
	public static String getFormat(int param) {
		return formats[param];
	}

	public static String getLabel(int param) {
		return labels[param];
	}

	public static String getShortLabel(int param) {
		// Keeps only the text before the first whitespace: "C80 (dB)" gives "C80", and "r T30"
		// gives "r".
		String[] parts = labels[param].split("\\s+");
		return parts[0];
	}
}
