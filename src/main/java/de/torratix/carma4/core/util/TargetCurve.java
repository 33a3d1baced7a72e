/*
 * Describes one target curve shown against measured data: each instance holds a name and its list
 * of calibration points. Color, stroke, line-type index and dB offset are static and therefore
 * shared by every curve. savePrefs and loadPrefs persist these shared settings together with the
 * selected index in DataPanelFreq.
 */
package de.torratix.carma4.core.util;

import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.measurement.CarmaStroke;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.tools.TorratixPrefs;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public final class TargetCurve {

	private static Color targetColor = Color.LIGHT_GRAY;
	private static CarmaStroke targetStroke = new CarmaStroke(2.4f);
	private static int targetLineType = CarmaLineType.EXTRA_BOLD.ordinal();
	/**
	 * Shared offset in dB for all target curves; it is saved and restored with the preferences.
	 */
	private static float targetOffsetDb = -15;

	private String name;
	private List calPoints = new ArrayList();

	public TargetCurve(String name, ArrayList<CarmaCalPoint> calPoints) {
		this.name = name;
		// Stores the caller's list itself rather than a copy, replacing the empty list from the
		// field initializer.
		this.calPoints = calPoints;
	}

	public final String getName() {
		return name;
	}

	public static Color getTargetColor() {
		return targetColor;
	}

	public static void setTargetColor(Color c) {
		targetColor = c;
	}

	public static CarmaStroke getTargetStroke() {
		return targetStroke;
	}

	public final List getCalPoints() {
		return calPoints;
	}

	public static float getTargetOffsetDb() {
		return targetOffsetDb;
	}

	public static void setTargetOffsetDb(float i) {
		targetOffsetDb = i;
	}

	/**
	 * Rebuilds the stroke from the enum entry so the index and stroke stay in step; an index
	 * outside CarmaLineType.values() throws.
	 */
	public static void setTargetLineType(int index) {
		targetLineType = index;
		targetStroke = CarmaLineType.values()[index].createStroke();
	}




	public static void savePrefs(TorratixPrefs prefs) {
		// storing in preferences
		prefs.putInt("TARGET_TYPE", DataPanelFreq.getSelectedIndex());
		prefs.putFloat("TARGET_OFFSET_DB", targetOffsetDb);
		prefs.putInt("TARGET_LINE_TYPE", targetLineType);
		// The color is saved as one packed RGB int.
		prefs.putInt("TARGET_LINE_COLOR", targetColor.getRGB());
	}

	public static void loadPrefs(TorratixPrefs prefs) {
		// loading from preferences
		DataPanelFreq.setSelectedIndex(prefs.getInt("TARGET_TYPE", DataPanelFreq.getSelectedIndex()));
		targetOffsetDb = prefs.getFloat("TARGET_OFFSET_DB", targetOffsetDb);
		// Goes through the setter so that the stroke is rebuilt, not just the index.
		setTargetLineType(prefs.getInt("TARGET_LINE_TYPE", targetLineType));
		// The single-int Color constructor makes the color opaque, so any alpha in the stored
		// value is dropped.
		targetColor = new Color(prefs.getInt("TARGET_LINE_COLOR", targetColor.getRGB()));
	}




}
