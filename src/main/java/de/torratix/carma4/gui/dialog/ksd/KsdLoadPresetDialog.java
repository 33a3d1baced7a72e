package de.torratix.carma4.gui.dialog.ksd;

import de.torratix.carma4.core.data.ksd.KsdPreset;
import de.torratix.carma4.core.data.ksd.KsdPresetFactory;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog that lets the user choose a preset to load or delete an editable one
 */
public class KsdLoadPresetDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();

	private JButton deletePresetBtn;

	private JComboBox presetComboBox;

	/**
	 * The user's choice in answer to the prompt.
	 */
	private Object userSelection = null;

	ArrayList presetList;

	/**
	 * Show a preset selection dialog and return the selected preset
	 * 
	 * @param parent
	 * @param prompt
	 * @return selected preset, or null if none was chosen
	 */
	public static Object choosePreset(final Window parent, final String prompt) {
		// create a dialog with the prompt
		final KsdLoadPresetDialog d = new KsdLoadPresetDialog(parent, prompt);
		// show the dialog
		d.showDialog();
		// return what the user selected
		return d.userSelection;
	}

	/**
	 * Create the dialog.
	 */
	private KsdLoadPresetDialog(final Window parent, final String prompt) {
		super(parent, prompt);
		// Application modal; choosePreset reads userSelection right after showDialog returns.
		this.setModalityType(ModalityType.APPLICATION_MODAL);

		// The delete handler rebuilds the combo box from this same list. It only shows the removal
		// if this is the list the factory updates.
		presetList = KsdPresetFactory.getInstance().getKsdPresetList();

		final KsdLoadPresetDialog dialog = this;
		this.setLayout(new BorderLayout());
		this.add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 10));
		contentPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
		final JPanel questionPanel = new JPanel(new BorderLayout());

		// The combo box needs an array; with no presets it starts empty.
		final KsdPreset[] arr = (KsdPreset[]) presetList.toArray(new KsdPreset[presetList.size()]);
		dialog.presetComboBox = new JComboBox(arr);
		dialog.presetComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Deselect events are ignored so the button state is set once per change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					final KsdPreset sel = (KsdPreset) dialog.presetComboBox.getSelectedItem();
					// Only editable presets may be deleted.
					dialog.deletePresetBtn.setEnabled(sel.isEditable());
				}
			}
		});

		questionPanel.add(dialog.presetComboBox, BorderLayout.CENTER);

		final ImageIcon iconDel = new ImageLoader().loadIcon("edit-delete-6.png");
		deletePresetBtn = new JButton(iconDel);
		// The combo box preselects its first item before the listener exists, so no event
		// sets the button state for that item; it is set here instead.
		final KsdPreset first = (KsdPreset) dialog.presetComboBox.getSelectedItem();
		deletePresetBtn.setEnabled(first != null && first.isEditable());
		questionPanel.add(deletePresetBtn, BorderLayout.EAST);
		deletePresetBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				KsdPresetFactory.getInstance().removePreset((KsdPreset) dialog.presetComboBox.getSelectedItem());
				// After rebuilding, the first item is selected without an event, so the delete
				// state is set again below.
				dialog.presetComboBox.removeAllItems();
				final KsdPreset[] arr = (KsdPreset[]) presetList.toArray(new KsdPreset[presetList.size()]);
				dialog.presetComboBox.setModel(new DefaultComboBoxModel(arr));
				dialog.presetComboBox.revalidate();
				final KsdPreset sel = (KsdPreset) dialog.presetComboBox.getSelectedItem();
				deletePresetBtn.setEnabled(sel != null && sel.isEditable());
			}
		});

		// buttonPanel
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		final JButton loadButton = new JButton(Localizer.translate("LOAD"));
		loadButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				// With an empty list this is null, the same result as cancelling.
				dialog.userSelection = dialog.presetComboBox.getSelectedItem();
				closeDialog();
			}
		});
		buttonPanel.add(loadButton);

		final JButton cancelButton = new JButton(Localizer.translate("CANCEL"));

		cancelButton.setActionCommand("NO");
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				// the NO Action
				closeDialog();
			}
		});

		buttonPanel.add(cancelButton);

		questionPanel.add(buttonPanel, BorderLayout.SOUTH);
		// Enter triggers cancel, not load.
		dialog.getRootPane().setDefaultButton(cancelButton);

		contentPanel.add(questionPanel, BorderLayout.CENTER);
		// fit the frame to the size
		this.pack();
	}

	@Override
	public final void closeDialog() {
		this.dispose();
	}
}
