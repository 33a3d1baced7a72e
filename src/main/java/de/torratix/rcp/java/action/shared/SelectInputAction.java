/*
 * Action that switches the selected renderer's input, either straight away from the int
 * constructor or from a combobox event.
 */
package de.torratix.rcp.java.action.shared;

import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;

public class SelectInputAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public SelectInputAction() {
	}
	
	/**
	 * Applies the input during construction, so building this action already sends the command.
	 */
	public SelectInputAction(int selectedInput) {
		applyInput(selectedInput);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		final JComboBox cb = (JComboBox) e.getSource();
		// Combobox indexes start at 0 but inputs are counted from 1, so index 0 selects input 1.
		final int selectedInput = cb.getSelectedIndex() + 1;
		applyInput(selectedInput);
	}
	
	/**
	 * Does nothing when no renderer is selected or the input is already selected. Otherwise it
	 * sends command 35 with the input plus 6 (input 1 sends 7) and records the new input locally
	 * only when the send returns true.
	 */
	private static void applyInput(int selectedInput) {
		final TorratixRenderer renderer = RendererManager.getInstance().getSelectedTorratixRenderer();
		if (renderer != null) {
			if (renderer.getDeviceSettings().getSelectedIndex() != selectedInput) {
				if (renderer.sendCommand(35, selectedInput + 6)) {
					renderer.selectInput(selectedInput);
				}
			}
		}
	}
}
