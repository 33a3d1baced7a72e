package de.torratix.carma4.gui.util;

import java.awt.Color;

/**
 * Builds colour scales interpolated linearly between equally spaced colour stops.
 */
public final class ColorGradient {

	private ColorGradient() {
	}

	/**
	 * @param stops colours from the lowest to the highest level
	 * @param n number of colours
	 * @return n colours, index 0 is the first stop
	 */
	public static Color[] buildGradient(Color[] stops, int n) {
		Color[] colors = new Color[n];
		for (int i = 0; i < n; i++) {
			float pos = n > 1 ? (float) i * (stops.length - 1) / (n - 1) : 0;
			int s = Math.min((int) pos, stops.length - 2);
			float t = pos - s;
			Color c0 = stops[s];
			Color c1 = stops[s + 1];
			colors[i] = new Color(
					Math.round(c0.getRed() + t * (c1.getRed() - c0.getRed())),
					Math.round(c0.getGreen() + t * (c1.getGreen() - c0.getGreen())),
					Math.round(c0.getBlue() + t * (c1.getBlue() - c0.getBlue())));
		}
		return colors;
	}

}
