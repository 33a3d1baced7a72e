/*
 * Applies the quick setting picked in the bottom panel's combo box to its data panel, covering the
 * window with the glass pane while it loads. Picks made while the panel's init flag is set are
 * ignored.
 */
package de.torratix.carma4.gui.panels.csd;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.action.LoadQuickSettingAction;
import de.torratix.carma4.gui.util.QuickSettingsCSD;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

final class QuickSettingsItemListener implements ItemListener
{
	private BottomPanelCSD bottomPanel = null;
	
	
	QuickSettingsItemListener( BottomPanelCSD self )
	{
		bottomPanel = self;
	}// end of constructor csd.QuickSettingsItemListener*
	
	
	@Override
	public final void itemStateChanged( ItemEvent ie )
	{
		// A combo box change also fires DESELECTED for the old item, so reacting only to SELECTED
		// applies each pick once.
		if( ie.getStateChange() == ItemEvent.SELECTED )
		{
			if( ! bottomPanel.init )
			{
				MainWindowController.getInstance().setGlassPaneVisible( true );
				
				// The index is read now, before the deferred task runs.
				final int idx = bottomPanel.jcobx_quickSettings.getSelectedIndex();
				
				// Loading runs after the current event is handled, and the glass pane is hidden
				// only once applyQuickSetting returns.
				SwingUtilities.invokeLater( new Runnable()  {
					
					@Override
					public void run()
					{
						QuickSettingsCSD qs = (QuickSettingsCSD)
												bottomPanel.jcobx_quickSettings.getSelectedItem();
						LoadQuickSettingAction loadQuickSettingAction = 
								new LoadQuickSettingAction( qs, bottomPanel.dataPanel, idx );
						loadQuickSettingAction.applyQuickSetting();
						
						MainWindowController.getInstance().setGlassPaneVisible( false );
					}// end of run*
				} );
				
			}// end of IF
			
		}// end of IF
		
	}// end of itemStateChanged*
	
}// end of class csd.QuickSettingsItemListener*
