/*
 * Builds a combo box listing the dark and light Torratix skins, preselects the one whose class
 * matches the skin currently installed, and renders each entry by its display name instead of the
 * SkinInfo object.
 */
package de.torratix.tools.gui.lookandfeel;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.SubstanceSkin;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultComboBoxRenderer;
import org.pushingpixels.substance.api.skin.SkinInfo;

/**
 * Combo box offering the two Torratix skins. Every model item is a SkinInfo.
 */
public class TorratixSubstanceSkinSelector extends JComboBox {

	private static final long serialVersionUID = 1L;

	public TorratixSubstanceSkinSelector() {

		final ArrayList<SkinInfo> skins = new ArrayList<SkinInfo>();

		skins.add(new SkinInfo(
				"Torratix Dark",
				"de.torratix.tools.gui.lookandfeel.TorratixDarkSkin"));
		skins.add(new SkinInfo(
				"Torratix Light",
				"de.torratix.tools.gui.lookandfeel.TorratixLightSkin"));

		// toArray returns Object[], so the model holds Object items rather than SkinInfo.
		final DefaultComboBoxModel<Object> m =
				new DefaultComboBoxModel<Object>(skins.toArray());

		this.setModel(m);

		// Must run after a Substance skin is installed, since its class name is read below.
		final SubstanceSkin currentSkin =
				SubstanceLookAndFeel.getCurrentSkin();

		// Preselects the entry whose class is the current skin's class. If none matches, the
		// model's initial selection, the first entry, stays.
		for (SkinInfo skin : skins) {
			if (skin.getClassName()
					.compareTo(currentSkin.getClass().getName()) == 0) {
				this.setSelectedItem(skin);
				break;
			}
		}

		this.setRenderer(new SubstanceDefaultComboBoxRenderer(this) {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(final JList list,
					final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				// Swaps the SkinInfo for its display name so the superclass draws text such as
				// "Torratix Dark"; the cast relies on every model item being a SkinInfo.
				return super.getListCellRendererComponent(list,
						((SkinInfo) value).getDisplayName(), index, isSelected,
						cellHasFocus);
			}
		});

	}

}
