/*
 * Defines a dark Substance skin built from two gray color schemes declared here. The constructor
 * uses the active scheme as the highlight for rollover, selection and armed states. The enabled
 * scheme serves as background for the decoration areas and as the text-highlight scheme. Shaded
 * variants cover disabled and indeterminate components, and painters are picked for buttons,
 * fills, borders, decorations and highlights. The skin takes effect once it is passed to
 * SubstanceLookAndFeel.setSkin.
 */
package de.torratix.tools.gui.lookandfeel;

import java.awt.Color;

import org.pushingpixels.substance.api.ColorSchemeAssociationKind;
import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.ComponentStateFacet;
import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceColorSchemeBundle;
import org.pushingpixels.substance.api.SubstanceSkin;
import org.pushingpixels.substance.api.colorscheme.BaseDarkColorScheme;
import org.pushingpixels.substance.api.painter.border.ClassicBorderPainter;
import org.pushingpixels.substance.api.painter.decoration.ArcDecorationPainter;
import org.pushingpixels.substance.api.painter.fill.GlassFillPainter;
import org.pushingpixels.substance.api.painter.highlight.ClassicHighlightPainter;
import org.pushingpixels.substance.api.painter.overlay.TopShadowOverlayPainter;
import org.pushingpixels.substance.api.shaper.ClassicButtonShaper;
import org.pushingpixels.substance.api.watermark.SubstanceStripeWatermark;
import org.pushingpixels.substance.internal.colorscheme.ShadeColorScheme;

public final class TorratixDarkSkin extends SubstanceSkin {
    public TorratixDarkSkin() {
        DarkActiveColorScheme activeDarkColorScheme = new DarkActiveColorScheme();
        RpcDarkEnalbedColorScheme enabledColorsScheme = new RpcDarkEnalbedColorScheme();
        // Disabled scheme: the enabled scheme shaded by 0.4, with its foreground fixed at gray 90
        // so disabled text reads dimmer than the 212 of enabled text.
        ShadeColorScheme disabledLightColorSchie = new ShadeColorScheme(enabledColorsScheme, 0.4) {
            private Color dimForeground = new Color(90, 90, 90);

            @Override
            public final Color getForegroundColor() {
                return this.dimForeground;
            }
        };
        // Bundle arguments are active, enabled and disabled, in that order; the bundle serves the
        // NONE decoration area, registered below.
        SubstanceColorSchemeBundle colorSchemeBundle =
                new SubstanceColorSchemeBundle(activeDarkColorScheme, enabledColorsScheme, disabledLightColorSchie);
        DarkActiveColorScheme rowscheme = activeDarkColorScheme;
        // Highlight alpha rises with interaction: 0.3 for hovering an unselected item, 0.5 for
        // selected, 0.7 for armed, and 0.8 when a selected item is hovered or pressed. All of
        // these use the active scheme.
        colorSchemeBundle.registerHighlightColorScheme(rowscheme, 0.3f, ComponentState.ROLLOVER_UNSELECTED);
        colorSchemeBundle.registerHighlightColorScheme(rowscheme, 0.5f, ComponentState.SELECTED);
        colorSchemeBundle
                .registerHighlightColorScheme(rowscheme, 0.8f, ComponentState.ROLLOVER_SELECTED, ComponentState.PRESSED_SELECTED);
        colorSchemeBundle.registerHighlightColorScheme(rowscheme, 0.7f, ComponentState.ARMED);
        colorSchemeBundle.registerHighlightColorScheme(rowscheme, 0.7f, ComponentState.ROLLOVER_ARMED);


        // Keeps the active scheme's 212 text color while its background colors are shaded by 0.7;
        // it is used for the indeterminate state below.
        final ShadeColorScheme subduedText = new ShadeColorScheme(activeDarkColorScheme, 0.7) {
            private Color dimForeground = new Color(212, 212, 212);

            @Override
            public final Color getForegroundColor() {
                return this.dimForeground;
            }
        };
        // Selected and rollover-selected text is highlighted with the enabled grays instead of the
        // active scheme.
        colorSchemeBundle.registerColorScheme(enabledColorsScheme, ColorSchemeAssociationKind.TEXT_HIGHLIGHT,
                ComponentState.SELECTED, ComponentState.ROLLOVER_SELECTED);

        // Matches components that have the enable facet on and the determinate facet off.
        ComponentState indeterm = new ComponentState(
                "indeterminate",
                new ComponentStateFacet[]{ComponentStateFacet.ENABLE},
                new ComponentStateFacet[]{ComponentStateFacet.DETERMINATE});

        colorSchemeBundle.registerColorScheme(subduedText, indeterm);

        // Toolbars get a top shadow drawn over their background.
        addOverlayPainter(TopShadowOverlayPainter.getInstance(), new DecorationAreaType[]{DecorationAreaType.TOOLBAR});


        registerDecorationAreaSchemeBundle(colorSchemeBundle, new DecorationAreaType[]{DecorationAreaType.NONE});
        // Title pane, header, general, footer and toolbar areas all paint with the enabled scheme
        // alone, so the bundle's highlight and state settings above apply to the NONE area.
        registerAsDecorationArea(enabledColorsScheme, new DecorationAreaType[]{DecorationAreaType.PRIMARY_TITLE_PANE, DecorationAreaType.HEADER, DecorationAreaType.GENERAL, DecorationAreaType.FOOTER, DecorationAreaType.TOOLBAR});

        // The stripe watermark takes its colors from the enabled scheme.
        this.watermarkScheme = enabledColorsScheme;
        this.watermark = new SubstanceStripeWatermark();


        this.buttonShaper = new ClassicButtonShaper();
        this.fillPainter = new GlassFillPainter();
        this.borderPainter = new ClassicBorderPainter();
        this.decorationPainter = new ArcDecorationPainter();
        this.highlightPainter = new ClassicHighlightPainter();

    }

    @Override
    public final String getDisplayName() {
        return "Nordwave Dark";
    }

    /**
     * Active scheme: darks from 80 down to 10, with a light blue ultra-light entry as its only
     * non-gray color. Its ultra-dark equals its mid value of 20. It feeds the highlights and the
     * subdued-text scheme.
     */
    static final class DarkActiveColorScheme extends BaseDarkColorScheme {

        private static final Color ultraLightColor = new Color(170, 200, 240);
        private static final Color extraLightColor = new Color(80, 80, 80);
        private static final Color lightColor = new Color(40, 40, 40);
        private static final Color midColor = new Color(20, 20, 20);
        private static final Color darkColor = new Color(10, 10, 10);
        private static final Color ultraDarkColor = new Color(20, 20, 20);
        private static final Color foregroundColor = new Color(212, 212, 212);

        public DarkActiveColorScheme() {
            super("RpcDarkActiveColorScheme ");
        }

        @Override
        public final Color getForegroundColor() {
            return DarkActiveColorScheme.foregroundColor;
        }

        @Override
        public final Color getUltraLightColor() {
            return DarkActiveColorScheme.ultraLightColor;
        }

        @Override
        public final Color getExtraLightColor() {
            return DarkActiveColorScheme.extraLightColor;
        }

        @Override
        public final Color getLightColor() {
            return DarkActiveColorScheme.lightColor;
        }

        @Override
        public final Color getMidColor() {
            return DarkActiveColorScheme.midColor;
        }

        @Override
        public final Color getDarkColor() {
            return DarkActiveColorScheme.darkColor;
        }

        @Override
        public final Color getUltraDarkColor() {
            return DarkActiveColorScheme.ultraDarkColor;
        }
    }

    /**
     * Enabled scheme: grays from 120 down to pure black, with 212 text. It is also the base of the
     * disabled scheme, the watermark and every decoration area.
     */
    public static class RpcDarkEnalbedColorScheme extends BaseDarkColorScheme {

        private static final Color ultraLightColor = new Color(120, 120, 120);
        private static final Color extraLightColor = new Color(80, 80, 80);
        private static final Color lightColor = new Color(60, 60, 60);
        private static final Color midColor = new Color(35, 35, 35);
        private static final Color darkColor = new Color(10, 10, 10);
        private static final Color ultraDarkColor = new Color(0, 0, 0);
        private static final Color foregroundColor = new Color(212, 212, 212);


        public RpcDarkEnalbedColorScheme() {
            super("RpcDarkEnalbedColorScheme");
        }

        @Override
        public Color getForegroundColor() {
            return RpcDarkEnalbedColorScheme.foregroundColor;
        }

        @Override
        public Color getUltraLightColor() {
            return RpcDarkEnalbedColorScheme.ultraLightColor;
        }

        @Override
        public Color getExtraLightColor() {
            return RpcDarkEnalbedColorScheme.extraLightColor;
        }

        @Override
        public Color getLightColor() {
            return RpcDarkEnalbedColorScheme.lightColor;
        }

        @Override
        public Color getMidColor() {
            return RpcDarkEnalbedColorScheme.midColor;
        }

        @Override
        public Color getDarkColor() {
            return RpcDarkEnalbedColorScheme.darkColor;
        }

        @Override
        public Color getUltraDarkColor() {
            return RpcDarkEnalbedColorScheme.ultraDarkColor;
        }
    }
}
