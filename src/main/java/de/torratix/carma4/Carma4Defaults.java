/*
 * Holds the application's shared constants and UI state as public static fields: option lists for
 * measurements, a fixed table of frequencies, band edges and weights, colour palettes, fonts,
 * theme colours, cursors and icons. Two static initializers run when the class loads. The first
 * fills the 30-entry frequency table. The second derives the font set from the look-and-feel's
 * Label.font and turns dark mode on. applySkinColors reads whichever Substance skin is current at
 * the time of the call and fills the theme colours, cursor images and playlist icons, taking a
 * fixed branch when no skin is set and a dark or light branch otherwise; setBaseFont later
 * rebuilds the fonts, and the nested enums pair zoom and axis choices with display labels and grid
 * values.
 */
package de.torratix.carma4;

import de.torratix.carma4.core.util.TargetCurve;
import de.torratix.carma4.gui.images.ImageLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceColorScheme;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.SubstanceSkin;

/**
 * Only static members are used, and every field is shared across the process, so a change made by
 * one caller, such as to darkMode or to the palette contents, is seen by every reader.
 */
public final class Carma4Defaults
{

    public  static boolean showSmoothing;
    /**
     * Runtime folder names under "jre" that CarmaController deletes on a background thread when
     * the running Java version matches the one name it checks for.
     */
    public static final String[] jreVersions = {"jre1.8.0_181"};
    /**
     * Sized 30 to match the 30 assignments in the static block below; adding a value there without
     * growing this array throws ArrayIndexOutOfBoundsException and fails class initialisation.
     */
    public static final int[] frequencies = new int[30];

    static
    {
        // ii advances once per assignment, so after the last entry it equals 30, the array length.
        int ii=0;
        frequencies[ii++] = 20;
        frequencies[ii++] = 40;
        frequencies[ii++] = 63;
        frequencies[ii++] = 100;
        frequencies[ii++] = 160;
        frequencies[ii++] = 315;
        frequencies[ii++] = 500;
        frequencies[ii++] = 800;
        frequencies[ii++] = 1000;
        frequencies[ii++] = 1250;
        frequencies[ii++] = 1600;
        frequencies[ii++] = 2000;
        frequencies[ii++] = 2500;
        frequencies[ii++] = 3150;
        frequencies[ii++] = 4000;
        frequencies[ii++] = 5000;
        frequencies[ii++] = 6300;
        frequencies[ii++] = 8000;
        frequencies[ii++] = 10000;
        frequencies[ii++] = 10600;
        frequencies[ii++] = 11200;
        frequencies[ii++] = 11800;
        frequencies[ii++] = 12500;
        frequencies[ii++] = 13200;
        frequencies[ii++] = 14000;
        frequencies[ii++] = 15000;
        frequencies[ii++] = 16500;
        frequencies[ii++] = 18000;
        frequencies[ii++] = 19000;
        frequencies[ii++] = 20000;
    }
    public static final String[] crossoverModes = {"FULLRANGE", "FRONT", "SUB", "FRONT_AND_SUB"};
    /**
     * Each entry is a power of two, from 2^11 (2048) to 2^19 (524288), kept as text.
     */
    public static final String[] fftSizes =
    {
        "2048", "4096", "8192", "16384",
        "32768", "65536", "131072", "262144", "524288"
    };
    /**
     * Powers of two from 2^8 (256) to 2^17 (131072), also kept as text.
     */
    public static final String[] windowSizes =
    {
        "256", "512", "1024", "2048",
        "4096", "8192", "16384",
        "32768", "65536", "131072"
    };
    /**
     * Not final, unlike the neighbouring option lists, so the array reference itself can be
     * replaced at runtime.
     */
    public static String[] smoothingFractions =
    {
        "1", "1/2", "1/3", "1/6", "1/12", "1/24", "1/48", "VARIABLE",
        "NONE"
    };
    public static final String[] channelNames =
    {
        "Stereo", "Left Channel", "Right Channel",
        "Sub (PCM)", "5.1 (DTS)", "7.1 (Dolby PL IIx)",
        "Sub (DTS)"
    };
    /**
     * Six ascending values in Hz, from 20 to 10000; bandWeights below has the same six-entry
     * length, one weight per entry, all set to 1.
     */
    public static final double[] bandEdges =
    {
        20, 50, 200, 750, 3000, 10000
    };
    public static final double[] bandWeights =
    {
        1, 1, 1, 1, 1, 1
    };
    /**
     * The light-skin branch of applySkinColors overwrites all five entries in place, so the
     * colours listed here hold only until a light skin is applied.
     */
    public static Color[] colorPalette =
    {
        new Color(255, 0, 204), new Color(0, 175, 175),
        new Color(150, 86, 238), new Color(25, 105, 105),
        new Color(210, 60, 106)
    };
    /**
     * Six entries, one more than colorPalette, and applySkinColors never changes them.
     */
    public static Color[] altColorPalette =
    {
        new Color(210, 60, 106), new Color(54, 93, 180),
        new Color(6, 127, 132), new Color(150, 86, 238),
        new Color(255, 0, 204), new Color(0, 175, 175),
    };
    /**
     * Set from Label.font on class load and replaced by setBaseFont; the other four fonts are
     * derived from it and reflect whichever of those two steps ran last.
     */
    public static Font baseFont;
    public static Font boldFont;
    public static Font smallFont;
    public static Font tinyFont;
    public static Font microFont;
    /**
     * Left untouched when no skin is set; otherwise applySkinColors sets it to a shaded or
     * saturated variant of a title-pane scheme.
     */
    public static SubstanceColorScheme colorScheme;
    /**
     * The no-skin branch of applySkinColors sets this to null, so readers must handle null in that
     * case.
     */
    public static Color darkColor;
    public static Color selectionColor;
    public static Color foregroundColor;
    public static Color textColor;
    public static Color blueGreyColor;
    public static Color beigeColor;
    public static Color tealColor;
    public static Color backgroundColor;
    public static Color panelColor;
    /**
     * In the dark branch this is derived from an ultra-dark tint, with a floor and a brightening
     * step; see applySkinColors.
     */
    public static Color gridColor;
    public static Color accentColor;
    public static Color reddishColor;
    public static Image zoomCursor;
    public static Image handCursor;
    public static ImageIcon resetZoomIcon;
    /**
     * Starts true from the static block below, and applySkinColors sets it again from the skin's
     * isDark flag; the no-skin branch leaves it as it is.
     */
    public static boolean darkMode;
    /**
     * Only set when a skin is present; the no-skin branch of applySkinColors leaves both playlist
     * icons unchanged, which is null on a first call.
     */
    public static Icon playingIcon;
    public static Icon stoppedIcon;
    /**
     * Switches for optional and debug code paths; all off except enablePluginAmplify.
     */
    public static boolean flag;
    public static boolean debug;
    public static boolean DEBUG;
    public static boolean debugModeAvailable;
    public static boolean IS_CONCERT;
    public static boolean enablePluginAmplify = true;
    public static boolean optionEnabled;
    public static boolean padAverageData;
    public static boolean splMode;

    static
    {


        // Label.font must be available from the UIManager when this class loads, because the next
        // line dereferences it; a null here aborts class initialisation.
        baseFont = UIManager.getFont("Label.font");
        // ORing BOLD into the existing style keeps italic if the label font already had it.
        boldFont = baseFont.deriveFont(baseFont.getStyle() | Font.BOLD);
        baseFont.deriveFont(baseFont.getStyle() | Font.BOLD, baseFont.getSize() + 1.0f);
        baseFont.deriveFont(baseFont.getStyle() | Font.BOLD, baseFont.getSize() + 2.0f);
        // Absolute point sizes of 9, 8 and 6 are used here, whereas setBaseFont derives its sizes
        // relative to the new base font.
        smallFont = baseFont.deriveFont(9f);
        tinyFont = baseFont.deriveFont(8f);
        microFont = baseFont.deriveFont(6f);
        
        darkMode = true; //default
    }
    
    /**
     * Fills the shared colour, cursor and icon fields in one of three branches: no skin, a dark
     * general scheme or a light one. It can be called again after a skin change, since each call
     * overwrites the same fields, and each call creates its own ImageLoader.
     */
    public static void applySkinColors()
    {
        SubstanceSkin currentSkin = SubstanceLookAndFeel.getCurrentSkin();                
        ImageLoader imageLoader = new ImageLoader();
        // With no skin installed, fixed RGB colours are used; colorScheme, the target curve colour
        // and the playlist icons are not touched.
        if (currentSkin == null)
        {
            darkColor = null;
            selectionColor = new Color(195, 165, 140);
            foregroundColor = new Color(195, 165, 140);
            foregroundColor.darker();
            textColor = new Color(195, 165, 140);
            backgroundColor = new Color(0, 0, 0);
            gridColor = new Color(60, 60, 60);;
            panelColor = new Color(195, 165, 140);
            blueGreyColor = new Color(115, 127, 171);
            beigeColor = new Color(205, 175, 150);
            tealColor = new Color(6, 127, 132);
            accentColor = new Color(0, 175, 175);
            reddishColor = new Color(195, 165, 140);

            reddishColor = new Color(200, 130, 130);
            // Replaces the fixed selectionColor set above with the current look-and-feel's table
            // selection colour.
            selectionColor = UIManager.getColor("Table.selectionBackground");
            zoomCursor = imageLoader.loadImage("zoom_cursor.png");
            handCursor = imageLoader.loadImage("hand_cursor.png");
            resetZoomIcon = imageLoader.loadIcon("reset_zoom.png");
            imageLoader.loadIcon("browse-up.png");
        }
        else

        {


            // Every skin-derived value below starts from the enabled scheme of the GENERAL
            // decoration area, and its isDark flag picks the branch.
            SubstanceColorScheme enabledSkinColors = currentSkin.getEnabledColorScheme(DecorationAreaType.GENERAL);
            if (enabledSkinColors.isDark())
            {

                darkMode = true;
                foregroundColor = enabledSkinColors.getForegroundColor();
                SubstanceColorScheme secondaryTitlePanelColors = currentSkin.getBackgroundColorScheme(DecorationAreaType.SECONDARY_TITLE_PANE);
                // The secondary title pane background is shaded 30% toward dark; backgroundColor
                // is then taken as this scheme's mid colour, made darker.
                colorScheme = secondaryTitlePanelColors.shade(0.3);
                enabledSkinColors.getForegroundColor();
                darkColor = enabledSkinColors.getExtraLightColor();                
                selectionColor = enabledSkinColors.getMidColor();                
                enabledSkinColors.getLightColor();
                // A 20% tint of the general scheme: its ultra-dark colour seeds gridColor, and its
                // extra-light colour becomes panelColor.
                SubstanceColorScheme tableLookupSubstanceColor = enabledSkinColors.tint(0.2);

                textColor = foregroundColor;
                // background
                
                backgroundColor = colorScheme.getMidColor().darker();
                    
                // gridColor is the ultra-dark colour brightened by dividing each channel by 0.85,
                // with each result capped at 255.
                float factor = 0.85f;
                Color ultraDark = tableLookupSubstanceColor.getUltraDarkColor();
                int defaultCalcRgb = 6;
                int red = ultraDark.getRed();
                int green = ultraDark.getGreen();
                int blue = ultraDark.getBlue();
                
                // Pure black would stay black after the division, so it is replaced directly by a
                // flat (6,6,6) with no brightening.
                if(red == 0 && green == 0 && blue == 0)
                {
                    red = green = blue = defaultCalcRgb;
                    gridColor = new Color(red, green, blue);
                }
                else
                {
                    // Channels from 1 to 5 are raised to 6, while a zero channel stays 0. Example:
                    // (3,0,40) becomes (6,0,40), and then (7,0,47) after dividing by 0.85 and
                    // truncating.
                    if(red > 0 && red < defaultCalcRgb) red = defaultCalcRgb;
                    if(green > 0 && green < defaultCalcRgb) green = defaultCalcRgb;
                    if(blue > 0 && blue < defaultCalcRgb) blue = defaultCalcRgb;
                
                    double idiv = 1.0/(1.0 - factor);
                    // The cap keeps bright inputs in range: a channel of 230 gives 270, which is
                    // capped to 255.
                    gridColor = new Color(Math.min((int)(red/factor), 255), Math.min((int)(green/factor), 255), Math.min((int)(blue/factor), 255));
                }
                
                panelColor = tableLookupSubstanceColor.getExtraLightColor();
                blueGreyColor = new Color(115, 127, 171);
                beigeColor = new Color(205, 175, 150);
                tealColor = new Color(6, 127, 132);
                accentColor = new Color(190, 105, 150);
                reddishColor = new Color(120, 150, 200);
                SubstanceColorScheme errorAreaBorderColors = tableLookupSubstanceColor.shade(0.4);
                errorAreaBorderColors.getForegroundColor();
                reddishColor = new Color(200, 150, 150);
                zoomCursor = imageLoader.loadImage("zoom_cursor.png");
                handCursor = imageLoader.loadImage("hand_cursor.png");
                resetZoomIcon = imageLoader.loadIcon("reset_zoom.png");
                imageLoader.loadIcon("browse-up.png");                
                
                // The target curve colour follows the theme: light grey on a dark skin, black on a
                // light one.
                TargetCurve.setTargetColor(Color.LIGHT_GRAY);
                ImageIcon img = imageLoader.loadIcon("playlist_playing.png");
                // The playlist icons are rescaled to 12x12 pixels with area averaging, which
                // smooths the downscaled image.
                playingIcon = new ImageIcon(img.getImage().getScaledInstance(12, 12,  java.awt.Image.SCALE_AREA_AVERAGING));                
                ImageIcon img2 = imageLoader.loadIcon("playlist_stopped.png");
                stoppedIcon = new ImageIcon(img2.getImage().getScaledInstance(12, 12,  java.awt.Image.SCALE_AREA_AVERAGING));
            }
            else
            {
                darkMode = false;
                foregroundColor = enabledSkinColors.getForegroundColor();
                
                SubstanceColorScheme headerColor = currentSkin.getActiveColorScheme(DecorationAreaType.PRIMARY_TITLE_PANE);
                // The primary title pane's active scheme is saturated by 0.2 and then shaded by
                // 0.1.
                colorScheme = headerColor.saturate(0.2).shade(0.1);

                backgroundColor = new Color(248, 248, 248);
                SubstanceColorScheme substanceColorScheme = currentSkin.getActiveColorScheme(DecorationAreaType.GENERAL);
                darkColor = substanceColorScheme.getDarkColor();
                selectionColor = foregroundColor.brighter();
                selectionColor = enabledSkinColors.getLightColor();
                
                // text
                textColor = foregroundColor;
                
                // background                
                enabledSkinColors.getUltraDarkColor();
                gridColor = enabledSkinColors.getMidColor();
                    
                // backgroundColor takes its final value from the background fill of the NONE
                // decoration area's scheme.
                backgroundColor = currentSkin.getBackgroundColorScheme(DecorationAreaType.NONE).getBackgroundFillColor();
                panelColor = substanceColorScheme.getDarkColor();                
                blueGreyColor = new Color(90, 110, 135);
                beigeColor = new Color(220, 65, 255);
                tealColor = new Color(150, 120, 100);
                accentColor = new Color(60, 60, 140);
                reddishColor = new Color(6, 127, 132);
                reddishColor = new Color(40, 40, 70);
                
                Color c = enabledSkinColors.getDarkColor();

                // Five packed RGB values, one per colorPalette entry; the loop below runs to
                // colorPalette.length, so this array must be at least as long.
                int[] clrs = new int[]
                {
                    0x25cfc3, 0x5cde, 0x196969, 0xc73320, 0x7e35a6
                };

                for (int ii = 0; ii < colorPalette.length; ++ii)
                {
                    // new Color(int) reads bits 16-23 as red, 8-15 as green and 0-7 as blue, with
                    // alpha fixed at 255.
                    colorPalette[ii] = new Color(clrs[ii]);
                }

                // Light skins use the _light_lnf variants of the zoom cursor, reset icon and
                // playlist icons; the hand cursor image is the same in both branches.
                zoomCursor = imageLoader.loadImage("zoom_cursor_light_lnf.png");
                handCursor = imageLoader.loadImage("hand_cursor.png");
                resetZoomIcon = imageLoader.loadIcon("reset_zoom_light_lnf.png");
                imageLoader.loadIcon("browse-up_light_lnf.png");
                TargetCurve.setTargetColor(Color.BLACK);                
                ImageIcon img = imageLoader.loadIcon("playlist_playing_light_lnf.png");
                playingIcon = new ImageIcon(img.getImage().getScaledInstance(12, 12,  java.awt.Image.SCALE_AREA_AVERAGING));
                
                ImageIcon img2 = imageLoader.loadIcon("playlist_stopped_light_lnf.png");
                stoppedIcon = new ImageIcon(img2.getImage().getScaledInstance(12, 12,  java.awt.Image.SCALE_AREA_AVERAGING));
        
            }
        }
    }

    /**
     * rateAt maps a position to a rate in Hz through rates, which follows declaration order, so
     * rateAt(FS_48000.ordinal()) returns 48000; an index outside 0..1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public enum CARMA_SAMPLING_RATES {
        
        FS_44100,
        FS_48000;
        
        private final static int[] rates = {44100, 48000};
            
        public static int rateAt(int index) {
            
            return rates[index];
        }
        
     }   
    
    
    /**
     * Rebuilds the derived fonts relative to the given font: smallFont is bold at one point
     * smaller, tinyFont keeps the base style at one point smaller, and microFont is bold at two
     * points smaller. Example: a 12 pt base gives bold 12, small bold 11, tiny 11 and micro bold
     * 10. Components that already hold the previous Font objects keep them.
     */
    public static void setBaseFont(Font fnt)
    {
        
                
            baseFont = fnt;
            boldFont = baseFont.deriveFont(baseFont.getStyle() | Font.BOLD);
            boldFont.deriveFont(boldFont.getSize() + 1.0f);
            boldFont.deriveFont(boldFont.getSize() + 2.0f);
            smallFont = baseFont.deriveFont(baseFont.getStyle() | Font.BOLD, baseFont.getSize() - 1);
            tinyFont = baseFont.deriveFont(baseFont.getSize() - 1.0f);
            microFont = boldFont.deriveFont(boldFont.getSize() - 2.0f);
        
        
    }
    
    /**
     * Each constant pairs a display label with an integer grid index; looking a constant up by its
     * label means comparing against toString, because valueOf expects the constant name.
     */
    public enum TIME_DOMAIN_ZOOMS
    {
        RANGE_10("0-15", 5),
        RANGE_50("0-50", 7),
        RANGE_1000("0-1000", 12),
        RANGE_2500("0-2500", 14)
        ;
        private String sign;
        private int singleGridIndex;

        private TIME_DOMAIN_ZOOMS(String sign, int singleGridInd)
        {
            this.sign = sign;
            this.singleGridIndex = singleGridInd;
        }

        /**
         * Returns the friendly sign of the enum value. The basic enum function
         * name() returns the underlying string.
         *
         * @return
         */
        @Override
        public final String toString()
        {
            return sign;
        }

        /**
         * Returns the minor grid index of the enum
         * @return
         * 
         */
        public final int getSingleGridIndex()
        {
            return singleGridIndex;
        }
    }

    /**
     * Here the label and the numeric value hold the same number, 5 or 20.
     */
    public enum FREQUENCY_DOMAIN_XMINS
   {
        XMIN_5("5", 5),
        XMIN_20("20", 20)
        ;
        private String sign;
        private int fMin;

        private FREQUENCY_DOMAIN_XMINS(String sign, int fMin)
        {
            this.sign = sign;
            this.fMin = fMin;
        }

        /**
         * Returns the friendly sign of the enum value. The basic enum function
         * name() returns the underlying string.
         *
         * @return
         */
        @Override
        public final String toString()
        {
            return sign;
        }

        /**
         * Returns the fMin of the enum
         * @return
         * 
         */
        public final int getFMin()
        {
            return fMin;
        }
   
   }

    public enum GROUP_DELAY_ZOOMS
    {
        RANGE_40("\u00B140", 3),
        RANGE_400("\u00B1400", 6)
        ;

        private String sign;
        private int gridScale;

        private GROUP_DELAY_ZOOMS(String sign, int gridScaleIndex)
        {
            this.sign = sign;
            this.gridScale = gridScaleIndex;
        }

        /**
         * Returns the friendly sign of the enum value. The basic enum function
         * name() returns the underlying string.
         *
         * @return
         */
        @Override
        public final String toString()
        {
            return sign;
        }

        /**
         * Returns the minor grid scale of the enum
         * @return
         * 
         */
        public final int getGridScale()
        {
            return gridScale;
        }
    }
}
