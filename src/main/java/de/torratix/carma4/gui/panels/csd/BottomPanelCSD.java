/*
 * Builds the bottom strip of the CSD view: a quick-settings combo box and a button that opens the
 * acoustical parameters table, laid out in one row at the top of a BorderLayout. Choosing a combo
 * item shows the main window's glass pane and then, in a deferred task, applies the setting and
 * hides the glass pane again. The init flag is shared by the constructor, the item listener and
 * setQuickSettingIndex, so programmatic selections never trigger a reload. A disabled combo box
 * means "no quick setting" and reads back as index -1.
 */
package de.torratix.carma4.gui.panels.csd;

import de.torratix.carma4.core.math.AcousticalParameter;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.action.LoadQuickSettingAction;
import de.torratix.carma4.gui.dialog.AcousticalParamsDialog;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.util.QuickSettingsCSD;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/** Spezializiertes Bottom-Panel für das CSD. */

public class BottomPanelCSD extends BottomPanel
{
	private static final long serialVersionUID = 1L;
	
	DataPanelCSD dataPanel;
	
	JComboBox jcobx_quickSettings;
	private JButton jb_showTable;

	/**
	 * While true, the item listener ignores selections; it starts true so that setup cannot load a
	 * setting.
	 */
	boolean init = true;

	public BottomPanelCSD(DataPanelCSD dataPanel)
	{
		super();
		this.dataPanel = dataPanel;
		setLayout(new BorderLayout(0, 2));

		JPanel qsPanel = new JPanel(new GridBagLayout());
		JLabel jlb_quickSettings = new JLabel(Localizer.translate("QUICK_SETTINGS"));
		GridBagConstraints gbc;
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 5);
		qsPanel.add(jlb_quickSettings, gbc);

		AcousticalParameter[] params = AcousticalParameter.values();
		String[] paramNames = new String[params.length];
		for (int i = 0; i < params.length; i++)
			paramNames[i] = Localizer.translate(params[i].name());

		jcobx_quickSettings = new JComboBox<>(QuickSettingsCSD.values());
		jcobx_quickSettings.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Only the newly selected item counts, since a selection change also fires a
				// DESELECTED event for the old item.
				if (e.getStateChange() == ItemEvent.SELECTED && !init)
				{
					final MainWindowController mainController = MainWindowController.getInstance();
					mainController.setGlassPaneVisible(true);
					// The index is read when the event fires, but the item itself is read again
					// when the deferred task runs.
					final int freqCount = jcobx_quickSettings.getSelectedIndex();
					// Deferring the work lets the event handler return first, so the glass pane
					// can appear before the setting is applied.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							QuickSettingsCSD setting = (QuickSettingsCSD) jcobx_quickSettings.getSelectedItem();
							new LoadQuickSettingAction(setting, dataPanel, freqCount).applyQuickSetting();
							MainWindowController.getInstance().setGlassPaneVisible(false);
						}
					});
				}
			}
		});
		jcobx_quickSettings.setMaximumRowCount(10);
		qsPanel.add(jcobx_quickSettings);

		JSeparator js1 = new JSeparator(JSeparator.VERTICAL);
		js1.setPreferredSize(new Dimension(2, 14));
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, narrowSpacing, 0, narrowSpacing);
		qsPanel.add(js1, gbc);
		
		jb_showTable = new JButton(Localizer.translate("ACOUSTICAL_PARAMETERS_TABLE"));
		jb_showTable.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TorratixFrame frame = MainWindowController.getInstance().getFrame();
				new AcousticalParamsDialog(frame, dataPanel.getMeasurement(), dataPanel.getSelectedChannel()).showDialog();
			}
		});
		
		qsPanel.add(jb_showTable);
		
		add(qsPanel, BorderLayout.NORTH);
		
		// From here on, user selections in the combo box load their setting.
		init = false;
	}

	/**
	 * The CSD view has no overplot, so there is nothing to refresh.
	 */
	@Override
	public final void refreshOverplot()
	{
		// Nix
	}
	
	@Override
	public final DataPanel getDataPanel()
	{
		return dataPanel;
	}
	
	/** Index in der ComboBox für die Quick-Settings. */
	public final void setQuickSettingIndex(int quickSettingIndex)
	{
		// Achtung! Listener abschalten, sonst wird Setting neu geladen
		init = true;
		
		// A negative index disables the combo box and leaves its selection as it was, so
		// getQuickSettingIndex reports -1 afterwards.
		if (quickSettingIndex >= 0)
		{
			jcobx_quickSettings.setSelectedIndex(quickSettingIndex);
			jcobx_quickSettings.setEnabled(true);
		}
		else
		{
			jcobx_quickSettings.setEnabled(false);
		}
		
		// The listener is only turned back on after the selection has been set.
		init = false;
	}
	/** Index in der ComboBox für die Quick-Settings. */
	public final int getQuickSettingIndex()
	{
		// For example, after setQuickSettingIndex(-1) this returns -1 even though the combo box
		// still holds a selection.
		if (jcobx_quickSettings.isEnabled())
			return jcobx_quickSettings.getSelectedIndex();
		else
			return -1;
	}
}
