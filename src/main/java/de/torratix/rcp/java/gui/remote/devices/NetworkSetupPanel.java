/*
 * Abstract base for network settings panels: it keeps the owning DeviceSetupDialog for subclasses
 * and requires them to provide init and loadSettings.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;

import javax.swing.JPanel;

/**
	 * Diese Klasse dient als globale Einstellungs-Maske fuer die Netzwerkeinstellungen
	 **/
	public abstract class NetworkSetupPanel extends JPanel {

	  private static final long serialVersionUID = 1L;

	  protected DeviceSetupDialog deviceSetupDialog;

	  public NetworkSetupPanel(final DeviceSetupDialog deviceSetupDialog) {
	     this.deviceSetupDialog = deviceSetupDialog;
	  }

	  public abstract void init();
	  public abstract void loadSettings();

	}
