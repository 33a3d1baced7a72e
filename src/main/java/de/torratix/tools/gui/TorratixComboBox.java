package de.torratix.tools.gui;

import java.awt.Component;
import java.util.HashSet;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box whose entries can be disabled: disabled entries are drawn grey and
 * cannot be selected.
 */
public class TorratixComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	private HashSet<Integer> disabledIndices = new HashSet<Integer>();

	public TorratixComboBox(String[] items) {
		super(items);
		final ListCellRenderer<? super String> renderer = getRenderer();
		setRenderer(new ListCellRenderer<String>() {

			@Override
			public Component getListCellRendererComponent(JList<? extends String> list, String value, int index,
					boolean isSelected, boolean cellHasFocus) {
				boolean disabled = disabledIndices.contains(index);
				Component c = renderer.getListCellRendererComponent(list, value, index, isSelected && !disabled,
						cellHasFocus);
				c.setEnabled(!disabled);
				return c;
			}
		});
	}

	/**
	 * Sets the entries that are disabled.
	 * 
	 * @param indices indices of the disabled entries
	 */
	public void setDisabledIndices(HashSet<Integer> indices) {
		this.disabledIndices = indices;
		repaint();
	}

	/**
	 * Disabled entries are not selected.
	 */
	@Override
	public void setSelectedIndex(int index) {
		if (!disabledIndices.contains(index)) {
			super.setSelectedIndex(index);
		}
	}

}
