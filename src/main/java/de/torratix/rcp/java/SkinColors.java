package de.torratix.rcp.java;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceColorScheme;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.SubstanceSkin;

import de.torratix.carma4.gui.images.ImageLoader;

/**
 * Shared fonts and skin-dependent colors as static fields. The colors are only assigned by
 * applySkinColors().
 */
public final class SkinColors {

	private static Font FONT_DEFAULT;
	public static Font FONT_BIG;
	public static Font hugeFont;
	public static String noCoverImageName;
	
	public static SubstanceColorScheme titleColorScheme;
	
	/** The text color, depending on the current skin */
	public static Color textColor;
	
	/** The accent color, depending on the brightness of the selected skin */
	public static Color accentColor;
	
	/** The background color, depending on the current skin */
	public static Color backgroundColor;
	
	/** The foreground color, depending on the current skin */
	private static Color foregroundColor;
	/** The highlight color, depending on the current skin */
	public static Color highlightColor;
	/** The selection color, depending on the current skin */
	public static Color selectionColor;
	
	static {
		// fonts
		FONT_DEFAULT = UIManager.getFont("Label.font");
        // Label.font must be available when this class loads, otherwise the static initializer
        // throws and the class cannot be used.
        FONT_DEFAULT.deriveFont(FONT_DEFAULT.getStyle() | Font.BOLD);
        // Sizes are relative to the label font: a 12 pt label font gives a 13 pt bold FONT_BIG and
        // a 14 pt bold hugeFont.
        FONT_BIG = FONT_DEFAULT.deriveFont(FONT_DEFAULT.getStyle() | Font.BOLD, FONT_DEFAULT.getSize() + 1);
        hugeFont = FONT_DEFAULT.deriveFont(FONT_DEFAULT.getStyle() | Font.BOLD, FONT_DEFAULT.getSize() + 2);
        // channel names
        String[] channelNames = new String[] {
	        "PEAK_FILTER",
	        "HIGH_SHELF",
	        "LOW_SHELF",
	        "LOW_PASS_2ND",
	        "HIGH_PASS_2ND",
	        "LOW_PASS_1ST",
	        "HIGH_PASS_1ST"
        };
        // image shown when no cover is available
        noCoverImageName = "no_cover_large.png";
	}

	/**
	 * Derives the shared colors from the current Substance skin.
	 */
	public static void applySkinColors() {
		SubstanceSkin currentSkin = SubstanceLookAndFeel.getCurrentSkin();
		// Without a Substance skin only backgroundColor is set. All other colors keep their
		// previous values, which may still be null.
		if (currentSkin == null) {
			backgroundColor = UIManager.getColor("Table.selectionBackground");
			return;
		}
		
		SubstanceColorScheme activeScheme = currentSkin.getEnabledColorScheme(DecorationAreaType.GENERAL);
		
		// preload the frame icons
		ImageLoader il = new ImageLoader();
		il.loadIcon("frame_collapse.png");
		il.loadIcon("frame_expand.png");
		
		// Whether the GENERAL enabled scheme is dark decides which of the two color sets below is
		// used.
		boolean isDark = activeScheme.isDark();
		
		if (isDark) {
			foregroundColor = activeScheme.getForegroundColor();
			titleColorScheme = currentSkin.getBackgroundColorScheme(DecorationAreaType.SECONDARY_TITLE_PANE).shade(0.3);
			textColor = activeScheme.getForegroundColor();
			accentColor = activeScheme.getExtraLightColor();
			new Color(205, 205, 205);
			backgroundColor = activeScheme.getMidColor();
			highlightColor = activeScheme.getLightColor();
			SubstanceColorScheme activeColorScheme = currentSkin.getActiveColorScheme(DecorationAreaType.GENERAL);	
			selectionColor = activeColorScheme.shade(0.1).saturate(0.1).getUltraLightColor();
			
		} else {
			// LIGHT SKIN
			
			foregroundColor = activeScheme.getForegroundColor();
			titleColorScheme = currentSkin.getActiveColorScheme(DecorationAreaType.PRIMARY_TITLE_PANE).saturate(0.2).shade(0.1);
			// Light skins use a fixed near-white text color, independent of the scheme.
			textColor = new Color(248, 248, 248);
			SubstanceColorScheme activeColorScheme = currentSkin.getActiveColorScheme(DecorationAreaType.GENERAL);
			accentColor = activeColorScheme.getDarkColor();
			foregroundColor.brighter();
			backgroundColor = activeScheme.getLightColor();
			selectionColor = new Color(150, 120, 100);
			
			highlightColor = activeScheme.getDarkColor();
			
		}
		
	}

}
