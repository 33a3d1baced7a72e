/*
 * Defines a light Substance skin assembled mostly from the Nebula color schemes bundled with
 * Substance. It pairs Nebula Active for active states with a tinted copy of the gray
 * RpcBlueColorScheme for enabled ones. Disabled progress states get Nebula's progress schemes, and
 * decoration areas are painted with a desaturated, tinted Nebula Active.
 */
package de.torratix.tools.gui.lookandfeel;

import java.awt.Color;

import org.pushingpixels.substance.api.ColorSchemeAssociationKind;
import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.ComponentStateFacet;
import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceColorScheme;
import org.pushingpixels.substance.api.SubstanceColorSchemeBundle;
import org.pushingpixels.substance.api.SubstanceSkin;
import org.pushingpixels.substance.api.colorscheme.BaseLightColorScheme;
import org.pushingpixels.substance.api.painter.border.FlatBorderPainter;
import org.pushingpixels.substance.api.painter.decoration.ArcDecorationPainter;
import org.pushingpixels.substance.api.painter.fill.SubduedFillPainter;
import org.pushingpixels.substance.api.painter.highlight.ClassicHighlightPainter;
import org.pushingpixels.substance.api.painter.overlay.TopShadowOverlayPainter;
import org.pushingpixels.substance.api.shaper.ClassicButtonShaper;
import org.pushingpixels.substance.internal.colorscheme.ShadeColorScheme;

public final class TorratixLightSkin extends SubstanceSkin {
    public TorratixLightSkin() {
        // Loads the Nebula scheme definitions from a class-path resource of Substance; each get
        // below looks up a scheme by its name in that file.
        final SubstanceSkin.ColorSchemes schemes = SubstanceSkin.getColorSchemes("org/pushingpixels/substance/api/skin/nebula.colorschemes");
        final SubstanceColorScheme defaultActiveScheme = schemes.get("Nebula Active");
        // The enabled scheme is a tinted, lighter copy of the gray scheme declared at the end of
        // this class.
        final SubstanceColorScheme rpcActiveScheme = new RpcBlueColorScheme().tint(0.4);
        final SubstanceColorScheme defaultDisabledScheme = schemes.get("Nebula Disabled");
        // Wraps Nebula Disabled only to replace its ultra-light color with the near-white (245,
        // 245, 247).
        final SubstanceColorScheme rpcDisabledScheme = new ShadeColorScheme(defaultDisabledScheme, 0) {
            private Color ultraLightColor = new Color(245, 245, 247);


            @Override
            public final Color getUltraLightColor() {
                return this.ultraLightColor;
            }
        };
        final SubstanceColorSchemeBundle colorSchemeBundle = new SubstanceColorSchemeBundle(defaultActiveScheme,
                rpcActiveScheme, rpcDisabledScheme);

        // Two disabled progress states: determinate-disabled needs the determinate facet on and
        // enable off, and indeterminate-disabled needs both off. Both get Nebula's
        // determinate-disabled fill and border schemes.
        final ComponentState detDisabled = new ComponentState("determinate disabled", new ComponentStateFacet[]{ComponentStateFacet.DETERMINATE},
                new ComponentStateFacet[]{ComponentStateFacet.ENABLE});
        final ComponentState undetDisabled = new ComponentState("indeterminate disabled", (ComponentStateFacet[]) null,
                new ComponentStateFacet[]{ComponentStateFacet.ENABLE, ComponentStateFacet.DETERMINATE});
        final SubstanceColorScheme progressScheme = schemes.get("Nebula Determinate Disabled");
        final SubstanceColorScheme progressBorderScheme = schemes.get("Nebula Determinate Disabled Border");
        colorSchemeBundle.registerColorScheme(progressScheme, detDisabled, undetDisabled);
        colorSchemeBundle.registerColorScheme(progressBorderScheme, ColorSchemeAssociationKind.BORDER, detDisabled,
                undetDisabled);

        this.registerDecorationAreaSchemeBundle(colorSchemeBundle, DecorationAreaType.NONE);
        // Background for decoration areas: Nebula Active desaturated by 0.15, then tinted by 0.4.
        // Title panes, header, footer and general areas use it, while toolbars only get the shadow
        // overlay.
        final SubstanceColorScheme baseBgScheme = defaultActiveScheme.saturate(-0.15).tint(0.4);
        this.registerAsDecorationArea(baseBgScheme, DecorationAreaType.PRIMARY_TITLE_PANE, DecorationAreaType.SECONDARY_TITLE_PANE,
                DecorationAreaType.HEADER, DecorationAreaType.FOOTER, DecorationAreaType.GENERAL);
        this.addOverlayPainter(TopShadowOverlayPainter.getInstance(), DecorationAreaType.TOOLBAR);


        this.buttonShaper = new ClassicButtonShaper();
        // A subdued fill and flat borders, where the dark skin uses a glass fill and classic
        // borders.
        this.fillPainter = new SubduedFillPainter();
        this.decorationPainter = new ArcDecorationPainter();
        this.highlightPainter = new ClassicHighlightPainter();
        this.borderPainter = new FlatBorderPainter();

    }

    @Override
    public final String getDisplayName() {
        return "Nordwave Light";
    }

    /**
     * Light gray scheme whose mid entry (213, 217, 222) is its only color with a blue cast; the
     * foreground is a dark gray of 42.
     */
    public static class RpcBlueColorScheme extends BaseLightColorScheme {

        private static final Color ultraLightColor = new Color(255, 255, 255);
        private static final Color extraLightColor = new Color(245, 245, 245);
        private static final Color lightColor = new Color(240, 240, 240);
        private static final Color midColor = new Color(213, 217, 222);
        private static final Color darkColor = new Color(120, 120, 120);
        private static final Color ultraDarkColor = new Color(80, 80, 80);
        private static final Color foregroundColor = new Color(42, 42, 42);

        public RpcBlueColorScheme() {
            super("RpcBlueColorScheme");
        }

        public Color getForegroundColor() {
            return RpcBlueColorScheme.foregroundColor;
        }

        public Color getUltraLightColor() {
            return RpcBlueColorScheme.ultraLightColor;
        }

        public Color getExtraLightColor() {
            return RpcBlueColorScheme.extraLightColor;
        }

        public Color getLightColor() {
            return RpcBlueColorScheme.lightColor;
        }

        public Color getMidColor() {
            return RpcBlueColorScheme.midColor;
        }

        public Color getDarkColor() {
            return RpcBlueColorScheme.darkColor;
        }

        public Color getUltraDarkColor() {
            return RpcBlueColorScheme.ultraDarkColor;
        }
    }
}
