/*
 * Shows the overplots of a data panel as a right-aligned, wrapping strip of items, with a
 * two-button toolbar on the right. refreshOverplotList is the central step. It rebuilds every item
 * from the data panel's overplot list and resets the second button's enabled state. The add
 * button, the edit button, the popup actions and the double-click handler all call it after
 * changing overplots. Each item's name label gets a mouse adapter whose right-click popup creates
 * EditOverplotAction instances; these dispatch on their command key and then refresh the list. The
 * data panel is taken from the bottom panel once, in the constructor, and all inner classes share
 * it.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.core.action.CopyAndPasteDataAction;
import de.torratix.carma4.core.action.GenerateMeasurementAction;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.OverplotEditorDialog;
import de.torratix.carma4.gui.dialog.OverplotListDialog;
import de.torratix.carma4.gui.dialog.OverplotSettingsDialog;
import de.torratix.carma4.gui.dialog.TspCalculatorDialog;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OverplotPanel extends JPanel
{
	private static final long				serialVersionUID	= 1L;
	/**
	 * Preferred size of the vertical separators placed between neighbouring items: 2 px wide and
	 * 14 px high.
	 */
	private static final Dimension			separatorSize		= new Dimension(2, 14);
	private JButton							jb_addOverplot;
	private JButton							jb_editOverplot;
	private JPanel							jp_overplotItems;
	private boolean							isFreqDomain		= true;
	/**
	 * Chooses the second toolbar button. When true, it opens the TSP calculator and is enabled
	 * after every refresh. When false, it opens the overplot editor and needs at least two
	 * non-graphic overplots.
	 */
	private boolean							impedanceOverplot	= false;
	private DataPanel						dataPanel;
	/**
	 * When true, the popup leaves out the generate-measurement and copy entries. It is read each
	 * time a popup is built, so a change made through hideGenFreqMenu applies from the next
	 * right-click.
	 */
	private boolean							hidePopMenuGenFreq	= false;

	public OverplotPanel(BottomPanel bottomPanel)
	{
		this(bottomPanel, (byte)0);
	}

	public OverplotPanel(BottomPanel bottomPanel, byte variant)
	{
		this(bottomPanel, true, false);
	}

	public OverplotPanel(BottomPanel bottomPanel, boolean freqDomain, boolean impedance)
	{
		// The data panel is fetched once here, so this panel stays bound to the data panel the
		// bottom panel held at construction time.
		dataPanel = bottomPanel.getDataPanel();
		isFreqDomain = freqDomain;
		impedanceOverplot = impedance;
		setLayout(new BorderLayout(0, 0));

		// Items wrap onto further rows when the strip is too narrow; they are aligned right, with
		// a 5 px horizontal gap and no vertical gap.
		jp_overplotItems = new JPanel(new WrapLayout(FlowLayout.RIGHT, 5, 0));
		add(jp_overplotItems, BorderLayout.CENTER);

		JPanel jp_toolbar = new JPanel(new GridBagLayout());

		jb_addOverplot = new JButton(Localizer.translate("ADD_OVERPLOT"));
		jb_addOverplot.addActionListener(new ActionListener()
		{
			@Override
			public final void actionPerformed(ActionEvent e)
			{
				// Order matters: the overplot is added first so the rebuilt strip includes it, and
				// only then does the data panel redraw.
				dataPanel.addOverplotToMeas();
				refreshOverplotList();
				dataPanel.refresh();
			}
		});
		GridBagConstraints gbc_jb_addOverplot = new GridBagConstraints();
		gbc_jb_addOverplot.insets = new Insets(0, 0, 1, 5);
		// A weighty of 1 with a SOUTHEAST anchor lets the cell take the full toolbar height and
		// keeps the button in its bottom-right corner.
		gbc_jb_addOverplot.weighty = 1.0;
		gbc_jb_addOverplot.anchor = GridBagConstraints.SOUTHEAST;
		jp_toolbar.add(jb_addOverplot, gbc_jb_addOverplot);

		if ( !impedanceOverplot )
		{
			jb_editOverplot = new JButton(Localizer.translate("EDIT_OVERPLOTS"));
			jb_editOverplot.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(ActionEvent e)
				{
					new OverplotEditorDialog(MainWindowController.getInstance().getFrame(), dataPanel);
					// Rebuilds the strip after the editor dialog's constructor returns, so that
					// edits made in the dialog show up.
					refreshOverplotList();
				}
			});
		}
		else
		{
			jb_editOverplot = new JButton(Localizer.translate("CALCULATE_TSP"));
			jb_editOverplot.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(ActionEvent e)
				{
					new TspCalculatorDialog(MainWindowController.getInstance().getFrame(), dataPanel);
				}
			});
		}
		// Starts disabled; refreshOverplotList sets the real state, so the button stays disabled
		// until the first refresh.
		jb_editOverplot.setEnabled(false);
		GridBagConstraints gbc_jb_editOverplot = new GridBagConstraints();
		gbc_jb_editOverplot.anchor = GridBagConstraints.SOUTHEAST;
		gbc_jb_editOverplot.insets = new Insets(0, 0, 1, 2);
		gbc_jb_editOverplot.weighty = 1.0;
		jp_toolbar.add(jb_editOverplot, gbc_jb_editOverplot);
		add(jp_toolbar, BorderLayout.EAST);
	}

	/**
	 * Disables every component in the strip, items and separators alike, and both toolbar buttons.
	 * A later refreshOverplotList creates fresh, enabled items and resets the second button, but
	 * it does not re-enable the add button.
	 */
	public final void disableControls(boolean disable)
	{
		Component[] allComponents = jp_overplotItems.getComponents();
		for ( int i = 0; i < allComponents.length; i++ )
		{
			allComponents[i].setEnabled(false);
		}
		jb_editOverplot.setEnabled(false);
		jb_addOverplot.setEnabled(false);
	}

	public final void refreshOverplotList()
	{
		// Old items are discarded together with their listeners, so each refresh attaches exactly
		// one mouse adapter and one item listener to each new item.
		jp_overplotItems.removeAll();
		jp_overplotItems.invalidate();
		List overplotList = dataPanel.getOverplotData().getOverplotList();
		int countImpulseOverplots = 0;

		for ( int i = 0; i < overplotList.size(); i++ )
		{
			// The list is untyped, so each element is cast; i is handed to the item as its
			// position in the list.
			final CarmaOverplot overplot = (CarmaOverplot)overplotList.get(i);
			OverplotItem overplotItem = new OverplotItem(overplot, i);
			overplotItem.getNameLabel().addMouseListener(new OverplotItemMouseAdapter(overplot));

			overplotItem.getVisibilityCheckBox().addItemListener(new ItemListener()
			{
				@Override
				public final void itemStateChanged(ItemEvent ev)
				{
					// Ticking the box makes the overplot visible and clearing it hides it; then
					// the data panel redraws. The strip itself is not rebuilt here.
					boolean b = (ev.getStateChange() == ItemEvent.SELECTED);
					overplot.setVisible(b);
					dataPanel.refresh();
				}
			});
			jp_overplotItems.add(overplotItem);

			// Non-graphic overplots are counted for the edit-button rule below.
			if ( !overplot.isGraphicOverplot() )
			{
				countImpulseOverplots++;
			}

			// A separator goes only between neighbours, so n items get n - 1 separators and a
			// single item gets none.
			if ( i < overplotList.size() - 1 )
			{
				JSeparator jSeparator = new JSeparator(SwingConstants.VERTICAL);
				jSeparator.setPreferredSize(separatorSize);
				jp_overplotItems.add(jSeparator);

			}
		}
		if ( impedanceOverplot )
		{
			jb_editOverplot.setEnabled(true);
		}
		else
		{
			// Example: one graphic and two non-graphic overplots give a count of 2, which enables
			// the button; one graphic and one non-graphic overplot give 1 and leave it disabled.
			jb_editOverplot.setEnabled(countImpulseOverplots >= 2);
		}
		// validate lays out the replaced children, and repaint clears what the removed ones left
		// on screen.
		validate();
		repaint();
	}

	public final void hideGenFreqMenu(boolean hide)
	{
		hidePopMenuGenFreq = hide;
	}

	/**
	 * One action class serves all popup entries. The command string is both the translation key
	 * for the menu label and the key that actionPerformed dispatches on. An unmatched command does
	 * nothing except the closing refresh.
	 */
	class EditOverplotAction extends AbstractAction
	{
		private static final long	serialVersionUID	= 1L;
		private CarmaOverplot		overplot;
		private String				command;

		public EditOverplotAction(String command, CarmaOverplot overplot)
		{
			super(Localizer.translate(command));
			this.overplot = overplot;
			this.command = command;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if ( command.equals("OVERPLOT_SETTINGS") )
			{
				TorratixFrame frame = MainWindowController.getInstance().getFrame();
				new OverplotSettingsDialog(frame, dataPanel, overplot, isFreqDomain);
			}
			else if ( command.equals("DELETE") )
			{
				dataPanel.getOverplotData().removeOverplot(overplot);
				dataPanel.refresh();
			}
			else if ( command.equals("DELETE_ALL") )
			{
				dataPanel.getOverplotData().removeAllOverplots();
				dataPanel.refresh();
			}
			else if ( command.equals("DELETE_OTHERS") )
			{
				dataPanel.getOverplotData().removeOtherOverplot(overplot);
				dataPanel.refresh();

			}
			else if ( command.equals("SHOW_ALL") )
			{
				setAllVisible(dataPanel, true);
			}
			else if ( command.equals("HIDE_ALL") )
			{
				setAllVisible(dataPanel, false);
			}

			// Runs after every command, so the strip reflects deletions and visibility changes.
			// SHOW_ALL and HIDE_ALL rely on this call and the next, since they do not call
			// dataPanel.refresh themselves.
			refreshOverplotList();
			MainWindowController.getInstance().refreshSelectedChannel();
		}

		/**
		 * Sets the visibility flag on every overplot in the list and leaves redrawing to the
		 * caller.
		 */
		private static void setAllVisible(DataPanel dataPanel, boolean isVisible)
		{
			List overplotList = dataPanel.getOverplotData().getOverplotList();
			for ( int i = 0; i < overplotList.size(); i++ )
			{
				((CarmaOverplot)overplotList.get(i)).setVisible(isVisible);
			}
		}
	}

	/**
	 * One instance is created for each item. popupMenu is rebuilt on every right-click, so its
	 * enabled states match the list at that moment.
	 */
	final class OverplotItemMouseAdapter extends MouseAdapter
	{
		private final CarmaOverplot	overplot;
		private JPopupMenu			popupMenu;

		public OverplotItemMouseAdapter(CarmaOverplot currentOverplot)
		{
			this.overplot = currentOverplot;
		}

		@Override
		public final void mouseClicked(MouseEvent e)
		{
			// Clicks on a disabled label, for example after disableControls, are ignored.
			if ( !((JComponent)e.getSource()).isEnabled() )
			{
				return;
			}

			if ( SwingUtilities.isRightMouseButton(e) )
			{
				popupMenu = new JPopupMenu();
				popupMenu.add(new EditOverplotAction("OVERPLOT_SETTINGS", overplot));

				popupMenu.addSeparator();
				// visible ends true only if every overplot is visible, and hidden only if none is.
				// With three overplots of which two are visible, both end false, so SHOW_ALL and
				// HIDE_ALL are both enabled. With all three visible, only HIDE_ALL is enabled.
				boolean visible = true;
				boolean hidden = true;

				List overplotList = dataPanel.getOverplotData().getOverplotList();
				for ( int i = 0; i < overplotList.size(); i++ )
				{
					visible = visible & ((CarmaOverplot)(overplotList.get(i))).isVisible();
					hidden = hidden & !((CarmaOverplot)(overplotList.get(i))).isVisible();
				}

				JMenuItem item = new JMenuItem(new EditOverplotAction("SHOW_ALL", overplot));
				item.setEnabled(!visible);
				popupMenu.add(item);

				item = new JMenuItem(new EditOverplotAction("HIDE_ALL", overplot));
				item.setEnabled(!hidden);
				popupMenu.add(item);

				popupMenu.addSeparator();
				popupMenu.add(new EditOverplotAction("DELETE", overplot));

				item = new JMenuItem(new EditOverplotAction("DELETE_OTHERS", overplot));
				// Deleting the others is only offered when there are at least two overplots.
				item.setEnabled(overplotList.size() > 1);
				popupMenu.add(item);

				popupMenu.add(new EditOverplotAction("DELETE_ALL", overplot));

				popupMenu.addSeparator();
				popupMenu.add(new ShowOverplotListDialogAction());
				// The copy entry appears only for non-graphic overplots; a graphic overplot is
				// rebuilt into a measurement from its points.
				if ( !hidePopMenuGenFreq )
				{
					popupMenu.addSeparator();
					popupMenu.add(new GenerateMeasurementAction(overplot));
					if ( !overplot.isGraphicOverplot() )
					{
						popupMenu.add(new CopyAndPasteDataAction("COPY_IMPULSE_RESPONSE", null, 1, overplot));
					}
				}
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}

			// A double click opens the settings dialog directly and rebuilds the strip after its
			// constructor returns. This check runs separately from the mouse-button test above.
			if ( e.getClickCount() == 2 )
			{
				TorratixFrame frame = MainWindowController.getInstance().getFrame();
				new OverplotSettingsDialog(frame, dataPanel, overplot, isFreqDomain);
				refreshOverplotList();
			}
		}
	}

	/**
	 * Popup entry that opens the overplot list dialog and rebuilds the strip after showDialog
	 * returns.
	 */
	class ShowOverplotListDialogAction extends AbstractAction
	{
		private static final long	serialVersionUID	= 1L;

		public ShowOverplotListDialogAction()
		{
			super(Localizer.translate("OVERPLOT_LIST"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			OverplotListDialog dialog = new OverplotListDialog(MainWindowController.getInstance().getFrame(), dataPanel);
			dialog.showDialog();
			refreshOverplotList();
		}
	}

}
