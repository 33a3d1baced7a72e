/*
 * Holds shared fonts, an image name and colors for the Swing interface. The static block derives
 * the bold fonts from the UIManager "Label.font" when the class loads, so the look and feel active
 * at that moment decides them. refreshColors reads the current Substance skin and fills the color
 * fields from its general scheme, using different sources for dark and light schemes. Without a
 * skin it sets only the selection color, taken from the table default.
 */
package de.torratix.rcp.java;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceColorScheme;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.SubstanceSkin;

import de.torratix.carma4.gui.images.ImageLoader;

public final class ThemeColors 
{
    private static Font baseFont;
    public static Font boldFont;
    public static Font largeBoldFont;
    public static String noCoverImage;
    public static SubstanceColorScheme titleScheme;
    public static Color textColor;
    public static Color accentColor;
    public static Color selectionColor;
    private static Color foregroundColor;
    public static Color panelColor;
    public static Color linkColor;
    static 
    {
        baseFont = UIManager.getFont("Label.font");
        ThemeColors.boldFont = baseFont.deriveFont(baseFont.getStyle() | Font.BOLD);
        largeBoldFont = baseFont.deriveFont(baseFont.getStyle() | Font.BOLD, baseFont.getSize() + 2f);
        // With a 12-point label font, boldFont ends at 13 points and largeBoldFont at 14.
        boldFont = baseFont.deriveFont(baseFont.getStyle() | Font.BOLD, baseFont.getSize() + 1f);

        noCoverImage = "no_cover_large.png";
    }

    public static void refreshColors() {
    	SubstanceColorScheme colorScheme;
        SubstanceSkin currentSkin = SubstanceLookAndFeel.getCurrentSkin();
        // Without a Substance skin only selectionColor changes; every other color keeps its
        // previous value, which is null before any call that finds a skin.
        if (currentSkin == null) {
            ThemeColors.selectionColor = UIManager.getColor("Table.selectionBackground");
            return;
        }

        colorScheme = currentSkin.getEnabledColorScheme(DecorationAreaType.GENERAL);

        ImageLoader imageLoader = new ImageLoader();
        imageLoader.loadIcon("frame_collapse.png");
        imageLoader.loadIcon("frame_expand.png");

        // A dark scheme uses its foreground for text and its light color for panels; a light
        // scheme uses a fixed near-white text and its dark color for panels.
        if (colorScheme.isDark()) {
            foregroundColor = colorScheme.getForegroundColor();
            titleScheme = currentSkin.getBackgroundColorScheme(DecorationAreaType.SECONDARY_TITLE_PANE).shade(0.3);
            textColor = colorScheme.getForegroundColor();
            accentColor = colorScheme.getExtraLightColor();
            ThemeColors.selectionColor = new Color(205,205,205);
            ThemeColors.selectionColor = colorScheme.getMidColor();
            panelColor = colorScheme.getLightColor();
            linkColor = currentSkin.getActiveColorScheme(DecorationAreaType.GENERAL).shade(0.1).saturate(0.1).getUltraLightColor();
        } else {
            foregroundColor = colorScheme.getForegroundColor();
            titleScheme = currentSkin.getActiveColorScheme(DecorationAreaType.PRIMARY_TITLE_PANE).saturate(0.2).shade(0.1);
            textColor = new Color(248, 248, 248);
            accentColor = currentSkin.getActiveColorScheme(DecorationAreaType.GENERAL).getDarkColor();

            ThemeColors.selectionColor = foregroundColor.brighter();

            ThemeColors.selectionColor = colorScheme.getLightColor();
            linkColor = new Color(150, 120, 100);
            panelColor = colorScheme.getDarkColor();
        }
	}
    

}
