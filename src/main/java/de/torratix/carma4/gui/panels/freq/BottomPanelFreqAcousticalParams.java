/*
 * Builds the bottom control strip for the acoustical-parameter view. It holds a row with a
 * parameter combo box and a table button, placed above an overplot panel and divided from it by
 * the inherited separator. Choosing a combo entry shows the main window's glass pane, then on a
 * later event-queue pass gives the selected AcousticalParameter to the data panel and refreshes
 * it. The table button opens AcousticalParamsDialog with the data panel's current measurement and
 * selected channel. The data panel passed to the constructor is the state all actions read or
 * write through.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.core.math.AcousticalParameter;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.OverplotPanel;
import de.torratix.carma4.gui.dialog.AcousticalParamsDialog;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class BottomPanelFreqAcousticalParams extends BottomPanel
{
	private static final long serialVersionUID = 1L;
	DataPanelFreqAcousticalParams dataPanel;
	JComboBox jcobx_aParams;
	private JButton jb_showTable;


	/*------------------------------------Constructor-----------------------------------*/ 

	public BottomPanelFreqAcousticalParams (DataPanelFreqAcousticalParams dataPanel)
	{
		this.dataPanel = dataPanel;

		// Kept so the anonymous listeners below can reach this panel, since inside them this names
		// the listener object.
		final BottomPanelFreqAcousticalParams parent = this;

		setLayout(new BorderLayout(0,2));

		JPanel p = new JPanel(new GridBagLayout());

		JLabel l_aParams = new JLabel(Localizer.getValue("PARAMETER"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 5);
		p.add(l_aParams, c);

		// the odd entries among the first six parameters are left out
		AcousticalParameter[] ap = AcousticalParameter.values();
		// Indices 1, 3 and 5 are skipped, exactly three entries, so the array is three shorter
		// than values(). It fills exactly only when the enum has at least six constants.
		AcousticalParameter[] ap_without_tnl = new AcousticalParameter[ap.length-3];
		for (int i = 0, j = 0; i < ap.length; i++)
		{
			if ((i < 6) && (i % 2 != 0))
				continue;
			ap_without_tnl[j++] = ap[i];
		}

		jcobx_aParams = new JComboBox(ap_without_tnl);
		JLabel dlcr = (JLabel) jcobx_aParams.getRenderer();
		dlcr.setHorizontalAlignment(SwingConstants.CENTER);
		jcobx_aParams.setMaximumRowCount(12);
		jcobx_aParams.addItemListener(new ItemListener()
		{
			public final void itemStateChanged(ItemEvent ie)
			{
				// JComboBox fires DESELECTED for the old item and SELECTED for the new one;
				// handling only SELECTED gives one update per change.
				if (ie.getStateChange() == ItemEvent.SELECTED)
				{
					MainWindowController mwc = MainWindowController.getInstance();
					mwc.setGlassPaneVisible(true);

					// The glass pane is made visible first and the update is queued with
					// invokeLater, so events already pending, such as painting, run before the
					// data panel is refreshed.
					SwingUtilities.invokeLater(new Runnable()
					{
						public final void run()
						{
							AcousticalParameter selectedAParam = (AcousticalParameter) jcobx_aParams.getSelectedItem();
							parent.dataPanel.setAcousticalParameter(selectedAParam);

							parent.dataPanel.refresh();
						}
					});
				}
			}
		});
		p.add(jcobx_aParams);

		JSeparator js = new JSeparator(JSeparator.VERTICAL);
		js.setPreferredSize(new Dimension(2, 14));
		c = new GridBagConstraints();
		c.insets = new Insets(0, narrowSpacing, 0, narrowSpacing);
		p.add(js, c);

		jb_showTable = new JButton(Localizer.getValue("ACOUSTICAL_PARAMETERS_TABLE"));
		jb_showTable.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent ae)
			{
				TorratixFrame frame = MainWindowController.getInstance().getFrame();
				new AcousticalParamsDialog(frame, parent.dataPanel.getMeasurement(), parent.dataPanel.getSelectedChannel()).showDialog();
			}
		});
		p.add(jb_showTable);

		add(p, BorderLayout.NORTH);

		createSeparator();

		ovpPanel = new OverplotPanel(this, (byte) 0);
		add(ovpPanel, BorderLayout.SOUTH);
	}
	/*-------------------------------------Methods--------------------------------------*/ 

	@Override
	public final void refreshOverplot()
	{
		ovpPanel.refreshOverplotList();
	}

	@Override
	public final DataPanel getDataPanel()
	{
		return dataPanel;
	}

	public final void selectParameter(AcousticalParameter aParam)
	{
		// Selecting an entry other than the current one fires the item listener above, so this
		// takes the same set-and-refresh path as a user choice.
		this.jcobx_aParams.setSelectedItem(aParam);
	}
}
