/*
 * A modal dialog that offers the ready renderers in a combo box, with a checkbox that marks the
 * default renderer. showDialog builds the dialog, moves it so its right edge sits at the given
 * point, and blocks until the Apply or Cancel button hides it. It then returns the chosen renderer
 * together with the checkbox state, or null after Cancel. The combo, Apply and Cancel listeners
 * share the selectedRenderer and selectedIndex fields, which showDialog reads once the dialog has
 * closed.
 */
package de.torratix.rcp.java.gui.dialog;

import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.objects.CDServer;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.carma4.gui.images.ImageLoader;
import de.elbevan.action.upnp.ShowCDObjectInfoAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Dialog zur Auswahl der Media Renderer
 */
public class SelectRendererDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private final JPanel contentPanel2 = new JPanel();
	private JCheckBox chckbxNewCheckBox;
	/**
	 * Stays null unless selRenderer is found in the array; Cancel sets it back to null, and
	 * showDialog turns that into a null result.
	 */
	private MediaRenderer selectedRenderer=null;
	private int selectedIndex=0;
	/**
	 * Compared with a renderer UDN through String.equals; it is set only after the main
	 * constructor has finished.
	 */
	private Object defaultUDN;
	/**
	 * Only decides between a border and a title; the dialog itself is always made undecorated.
	 */
	private boolean undecorated;
	private MediaRenderer[] rendererArray;

	/**
	 * Erzeugt einen leeren Dialog
	 */
	public SelectRendererDialog() {
		// Builds an empty modal dialog; main is the only code here that uses it.
		setModal(true);
	}

	/**
	 * Erzeugt einen Dialog, um einen Media Renderer auszuwählen 
	 * 
	 * @param frame das Fenster, über dem der Dialog erzeugt werden soll (null ist möglich!)
	 * @param selRenderer der aktuelle Renderer
	 * @param rendererArray Liste von verfügbaeren Media Rendern
	 * @param undecorated keine Titelleiste
	 */
	private SelectRendererDialog(JFrame frame, final MediaRenderer selRenderer, MediaRenderer[] rendererArray, boolean undecorated) {
		super(frame);
		setModalityType(ModalityType.APPLICATION_MODAL);
		this.undecorated=undecorated;
		setUndecorated(true);
		
		this.rendererArray = rendererArray;
		// Names are collected in array order, so combo index i maps to rendererArray[i]; if no
		// element equals selRenderer, the index stays 0.
		String[] rNames = new String[this.rendererArray.length];
		for (int i = 0; i < this.rendererArray.length; i++) {
			rNames[i] = this.rendererArray[i].getDisplayName();
			if (this.rendererArray[i].equals(selRenderer)) {
				this.selectedRenderer = selRenderer;
				this.selectedIndex = i;
			}
		}
		final String[] names=rNames;
		final SelectRendererDialog dialog = this;
		setLayout(new BorderLayout());
		// Undecorated mode uses the internal frame border; otherwise the localized "INFO" title is
		// set.
		if(dialog.undecorated) contentPanel.setBorder(UIManager.getBorder("InternalFrame.border"));
		else dialog.setTitle(Localizer.translate("INFO"));
		add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(contentPanel2, BorderLayout.CENTER);

		// One constraints object is reused for every add: GridBagLayout copies it, so changing
		// gridy between adds puts the title, combo, strut and checkbox on rows 0 to 3.
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.anchor = GridBagConstraints.WEST;
		gbc_panel_1.insets = new Insets(0, 3, 0, 0);
		gbc_panel_1.gridy = 0;

		contentPanel2.setLayout(new GridBagLayout());
		contentPanel2.setBorder(new EmptyBorder(10, 10, 5, 10));
		/* Titelzeile */
		JLabel lblNewLabel = new JLabel("<html>"+Localizer.translate("SELECT_RENDERER")+"</html>");
		lblNewLabel.setFont(lblNewLabel.getFont().deriveFont(lblNewLabel.getFont().getStyle() | Font.BOLD));
		lblNewLabel.setBorder(new EmptyBorder(0, 2, 10, 0));
		contentPanel2.add(lblNewLabel, gbc_panel_1);
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		final JComboBox rendererCombo = new JComboBox<String>(names);
		rendererCombo.setSelectedIndex(selectedIndex);
		rendererCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedIndex = rendererCombo.getSelectedIndex();
				selectedRenderer = rendererArray[selectedIndex];
				// The checkbox follows the choice: it is ticked only when the chosen renderer's
				// UDN equals defaultUDN. For example, with default "A", choosing "A" ticks it and
				// choosing "B" clears it.
				chckbxNewCheckBox.setSelected(selectedRenderer.getUdn().equals(defaultUDN));
			}
		});
		gbc_panel_1.gridy = 1;
		contentPanel2.add(rendererCombo, gbc_panel_1);
		ImageLoader il = new ImageLoader();
		ImageIcon icon = il.loadIcon("dialog-information-3.png");
		final JButton btnInfo = new JButton(null,icon);
		btnInfo.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent arg0) {
			       // Right clicks are ignored; any other click opens the info for the renderer
			       // currently shown in the combo.
			       if (SwingUtilities.isRightMouseButton ( arg0 )){
			    	   return;
			       }
				// The renderer is taken from the combo index, not from the selectedRenderer field.
				MediaRenderer selectedRenderer = rendererArray[rendererCombo.getSelectedIndex()];
				if (selectedRenderer != null) {
					JDialog.setDefaultLookAndFeelDecorated(true);
					CDServer cd = new CDServer(selectedRenderer.getDevice());
					ShowCDObjectInfoAction act = new ShowCDObjectInfoAction(cd, "INFO");
					act.showInfo();
				}
			}
		});
		btnInfo.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
		// The info button is made square, each side as long as the combo's preferred height.
		Dimension d = new Dimension(rendererCombo.getPreferredSize().height, rendererCombo.getPreferredSize().height);
		btnInfo.setMinimumSize(d);
		btnInfo.setPreferredSize(d);
		btnInfo.setFocusPainted(false);
		btnInfo.setOpaque(false);
		btnInfo.setFocusPainted(false);
		btnInfo.setBorderPainted(false);
		btnInfo.setContentAreaFilled(false);
		btnInfo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// gridx is left at RELATIVE, so the button goes into row 1 next to the combo.
		contentPanel2.add(btnInfo, gbc_panel_1);

		/* Checkbox für den Standard-Renderer */
		gbc_panel_1.gridy = 2;
		Component verticalStrut = Box.createVerticalStrut(10);
		contentPanel2.add(verticalStrut, gbc_panel_1);
		chckbxNewCheckBox = new JCheckBox(Localizer.translate("DEFAULT_MEDIA_RENDERER"));

		gbc_panel_1.gridy = 3;
		gbc_panel_1.insets = new Insets(0, 0, 0, 10);
		contentPanel2.add(chckbxNewCheckBox, gbc_panel_1);

		/* Knöpfe unten Übernehmen und Abbrechen */
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(new EmptyBorder(0, 0, 5, 0));
			buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			contentPanel.add(buttonPane, BorderLayout.SOUTH);
			{
				JButton applyButton = new JButton(Localizer.translate("APPLY"));
				applyButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The choice is read again from the combo, so Apply always returns a
						// renderer even if selRenderer was not in the array.
						selectedIndex = rendererCombo.getSelectedIndex();
						selectedRenderer = rendererArray[selectedIndex];
						// Hiding the dialog ends the blocking setVisible call in showDialog;
						// DISPOSE_ON_CLOSE applies only when the window itself is closed.
						dialog.setVisible(false);
					}
				});
				buttonPane.add(applyButton);
				getRootPane().setDefaultButton(applyButton);
			}
			{
				JButton cancelButton = new JButton(Localizer.translate("CANCEL"));
				cancelButton.setActionCommand("CANCEL");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Clearing the selection makes showDialog return null.
						selectedRenderer = null;
						dialog.setVisible(false);
					}
				});
				buttonPane.add(cancelButton);
			}
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	/**
	 * Erzeugt einen Dialog, um einen Media Renderer auszuwählen 
	 * 
	 * @param frame das Fenster, über dem der Dialog erzeugt werden soll (null ist möglich!)
	 * @param selRenderer der aktuelle Renderer
	 * @param rendererArray Liste von verfügbaeren Media Rendern
	 * @param defaultUDN ggf. vom Benutzer gewählter Standard-Renderer
	 * @param undecorated true, wenn keine Titelleiste
	 */
	private SelectRendererDialog(JFrame frame, final MediaRenderer selRenderer, MediaRenderer[] rendererArray, Object defaultUDN, boolean undecorated) {
		this(frame, selRenderer, rendererArray, undecorated);
		this.defaultUDN = defaultUDN;
		// This runs after the main constructor, so the checkbox starts out matching the default;
		// selRenderer must not be null here.
		chckbxNewCheckBox.setSelected(selRenderer.getUdn().equals(defaultUDN));
	}
	
	public static Object[] showDialog(TorratixFrame frame, final MediaRenderer selRenderer, MediaRenderer[] rendererArray, String defaultUDN, Point p,boolean undecorated) {
		// On systems other than Mac, the global default decoration is set to !undecorated before
		// the dialog is built and set back to true afterwards.
		if (SystemTools.getOperatingSystem() != SystemTools.OS_LIST.MAC) {
			JDialog.setDefaultLookAndFeelDecorated(!undecorated); // no decoration if undecorated property is set to true
		}
		SelectRendererDialog dialog = new SelectRendererDialog(frame, selRenderer, rendererArray, defaultUDN,undecorated);
		// Shifts the caller's Point left by the dialog width, so the right edge lands at p. For
		// example, x 900 with width 300 puts the left edge at 600.
		p.x-=dialog.getWidth();
		dialog.setLocation(p);
		// Blocks here because the dialog is application-modal, until Apply or Cancel hides it.
		dialog.setVisible(true);
		// The checkbox state is boxed as a Boolean, which the caller compares with Boolean.TRUE
		// and Boolean.FALSE.
		Object returnobjects[] = new Object[] { dialog.selectedRenderer, dialog.chckbxNewCheckBox.isSelected() };
		if (SystemTools.getOperatingSystem() != SystemTools.OS_LIST.MAC) {
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
		if (returnobjects[0] == null)
			return null;
		return returnobjects;
	}

	/**
	 * Shows the empty dialog built by the no-argument constructor.
	 */
	public static void main(String[] args) {
		try {
			SelectRendererDialog dialog = new SelectRendererDialog();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
