/*
 * Builds the bottom strip of the frequency summation view: one toggle per measurement channel that
 * adds or removes that channel from the data panel's sum, a ChannelDelayOffsetPanel for each SUB
 * channel (or for every channel when exactly two exist), and, in extended mode with a SUB channel
 * present, a sync button. Toggling a button enables or disables its offset panel's components and
 * keeps a count of enabled panels, which decides whether the sync button is enabled. The sync
 * action writes each SUB channel's virtual offset into the selected renderer's device settings,
 * then sends the global settings later on the Swing event thread.
 */
package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.ChannelDelayOffsetPanel;
import de.torratix.carma4.gui.component.OverplotPanel;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.rcp.core.remote.DeviceSettings;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Bottom panel of the frequency summation view: channel selection buttons,
 * subchannel offset panels and the overplot panel.
 */
public class BottomPanelFreqSummation extends BottomPanel
{
	private static final long serialVersionUID = 1L;

	/** reference to the data panel */
	private DataPanelFreqSummation dataPanel;
	/** stores the toggle buttons and associated panels */
	private HashMap toggleButtonHashMap = new HashMap();
	/** number of visible subchannel panels */
	private int numEnabledSubpanels = 0;

	/**
	 * Stays null unless extended mode is on and a SUB channel exists, which is why setPanelEnabled
	 * checks it for null.
	 */
	private JButton jb_update;
	/** signals the presence of SUB channels */
	private boolean hasSubChannel = false;

    // =========================================================================
    /** constructor */
    public BottomPanelFreqSummation( DataPanelFreqSummation dataPanel )
    {
    	this.dataPanel = dataPanel;
        // The anonymous item listeners reach this panel's map and setPanelEnabled through self.
        final BottomPanelFreqSummation self = this;

        setLayout( new BorderLayout( 0, 2 ));

        JPanel cp = new JPanel( new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets( 0, 0, 0, 0 );

        List lp_panels = new ArrayList(); // store all subchannel panels

        // create channel selection buttons, and store associated subchannel panel
        JToggleButton jtb;
        List channelList = this.dataPanel.getMeasurement().getChannelList();
        int percButtonHeight = TorratixBaseWindow.buttonHeight;
        // This "SUB" button is never added to the layout; it only supplies a minimum size for the
        // many-channel case.
        jtb = new JToggleButton( "SUB" );
        jtb.setFont( Carma4Defaults.smallFont );
        jtb.putClientProperty( "substancelaf.buttonnominsize", Boolean.TRUE );

        // with many channels all channel buttons get the minimum size of the "SUB" button
        Dimension d = ( channelList.size() < 5 ) ?
        	null : jtb.getMinimumSize();

        for ( int i = 0; i < channelList.size(); ++i )
        {
        	final CarmaChannel c = (CarmaChannel) channelList.get( i );
        	// Final copy of the loop index so each listener passes its own fixed channel position
        	// to setChannelInSum.
        	final int channelIndex = i;
            jtb = new JToggleButton( Localizer.translate( c.getName() ));
            jtb.setFont( Carma4Defaults.smallFont );
            jtb.addItemListener( new java.awt.event.ItemListener()
            {
                @Override
                public final void itemStateChanged( java.awt.event.ItemEvent ie )
                {
                    boolean select = ( ie.getStateChange() ==
                                       java.awt.event.ItemEvent.SELECTED );
                    // The channel joins or leaves the sum before its offset panel, if any, is
                    // switched.
                    dataPanel.setChannelInSum( channelIndex, select );

                    // hide or show subchannel panel if available
                    JToggleButton jbt = (JToggleButton) ie.getSource();
                    if ( toggleButtonHashMap.containsKey( jbt ))
                    	self.setPanelEnabled( (JPanel) self.toggleButtonHashMap.get( jbt ), select );
                }
            } );

            // With five or more channels, d is one shared Dimension given to every button, so all
            // get the SUB button's minimum width at the standard height; with four channels d is
            // null and each button keeps its own preferred width with only the height replaced.
            if ( d != null )
            {
            	d.height = percButtonHeight;
            	jtb.putClientProperty( "substancelaf.buttonnominsize", Boolean.TRUE );
            	jtb.setMinimumSize( d );
            	jtb.setPreferredSize( d );
            }
            else
            {
	            Dimension ds = jtb.getPreferredSize();
	            jtb.setPreferredSize( new Dimension( ds.width, percButtonHeight ));
            }

            cp.add( jtb, gbc );
            // Accumulated with OR, so it stays true once any channel in the list is a SUB channel.
            hasSubChannel |= ((CarmaChannel)channelList.get(i)).isSubChannel();

            // add subchannel panel if existing
            if ((( (CarmaChannel) channelList.get( i )).isSubChannel()) || ( channelList.size() == 2 ))
            {
                // Created for a SUB channel, or for every channel when the list has exactly two;
                // for example two non-SUB channels both get a panel.
                ChannelDelayOffsetPanel cdop = new ChannelDelayOffsetPanel( this.dataPanel, c );
                lp_panels.add( cdop );
                toggleButtonHashMap.put( jtb, cdop );
            }
        }

        // now add subchannel panels
        for ( Iterator it = lp_panels.iterator(); it.hasNext(); )
            cp.add( (Component) it.next(), gbc );

		// extended mode: synchronise global subchannel panels via button
		if ( Carma4Settings.enableExtendedMode && hasSubChannel )
    	{
			JPanel lp = new JPanel( new GridBagLayout());
			GridBagConstraints glbc = new GridBagConstraints();
			glbc.insets = new Insets( 0, 10, 0, 5 );

			JSeparator sep = new JSeparator( SwingConstants.VERTICAL );
			sep.setPreferredSize( new Dimension( 2, 14 ));
			lp.add( sep, glbc );

			ImageLoader iL = new ImageLoader();
			ImageIcon syncIcon = iL.loadIcon( "refresh-3.png" );

			jb_update = new JButton( new UpdateGlobalsAction( syncIcon ));
			jb_update.setFont( getFont());
			jb_update.putClientProperty( "substancelaf.buttonnominsize", Boolean.TRUE );
			Dimension ds = jb_update.getPreferredSize();
			jb_update.setPreferredSize( new Dimension( ds.width, percButtonHeight ));
			// Starts disabled because no offset panel has been enabled yet; setPanelEnabled turns
			// it on once the count becomes positive.
			jb_update.setEnabled( false );

			glbc.insets = new Insets( 0, 0, 0, 0 );
			lp.add( jb_update, glbc );
			cp.add( lp, gbc );
    	}

        // now add the container to the bottom panel
        add( cp, BorderLayout.NORTH );

        createSeparator();

        // add overplot panel
		ovpPanel = new OverplotPanel( this );
		// ovpPanel is assigned here, so refreshOverplot relies on construction having finished.
		add( ovpPanel, BorderLayout.SOUTH );
    }

    /**
     * refresh overplot panel
     */
    @Override
    public final void refreshOverplot()
    {
        ovpPanel.refreshOverplotList();
    }

    /**
     * retrieves the associated data panel
     * @return the data panel this bottom panel is belonging to
     */
    @Override
    public final DataPanel getDataPanel()
    {
        return (DataPanel) dataPanel;
    }

    /**
     * enable/disable subchannel panel
     * @param lp_panel subchannel panel to en/disable
     * @param select en/disable
     */
    public final void setPanelEnabled( JPanel lp_panel, boolean select )
    {
    	// Only direct children are switched, since setEnabled on a Swing container does not
    	// cascade to nested components.
    	Component[] lca = lp_panel.getComponents();

    	for ( int i = 0; i < lca.length; i++ )
    		lca[i].setEnabled( select );

    	if ( select )
        	++numEnabledSubpanels;
        else
        	--numEnabledSubpanels;

        // the update button only exists when SUB channels are present
        if ( Carma4Settings.enableExtendedMode && jb_update != null )
        	jb_update.setEnabled( numEnabledSubpanels > 0 && hasSubChannel );
    }

    class UpdateGlobalsAction extends AbstractAction
    {
		private static final long serialVersionUID = 1L;

		public UpdateGlobalsAction( ImageIcon icon )
        {
            // A null name leaves the button icon-only; the translated tooltip is its only text.
            super( null, icon );
            putValue( SHORT_DESCRIPTION, Localizer.translate( "SYNC_SUB_OFFSET_TOOLTIP" ));
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
        	TorratixRenderer renderer =
        			(TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();

        	// Without a selected renderer the action does nothing, neither the local delays nor
        	// the global send.
        	if ( renderer == null )
        		return;

        	DeviceSettings data = renderer.getDeviceSettings();
        	List lc_channels = dataPanel.getMeasurement().getChannelList();

        	// update local SUB panels
        	for ( Iterator it = lc_channels.iterator(); it.hasNext(); )
        	{
        		CarmaChannel ca = (CarmaChannel) it.next();

        		if ( ca.isSubChannel())
        		{
        			String name = ca.getName();
        			// The target index is 2 when the channel name contains "2" and 0 otherwise, so
        			// "SUB2" writes index 2 and "SUB" writes index 0; the offset is passed as its
        			// string form.
        			data.setDelay( String.valueOf( ca.getVirtualOffset() ),
        					 name.contains( "2" ) ? 2 : 0 );
        		}
			}

        	// update global SUB panels
        	SwingUtilities.invokeLater( new Runnable()
        	{
				@Override
				public final void run()
				{
					// Queued on the event thread, so this runs after the loop above has written
					// the local delays; the status message appears only when sendCommandArgs
					// returns true, with 1000 passed as its delay.
					int[] la = renderer.getDeviceSettings().getGlobalsSettings();
					if ( renderer.sendCommandArgs( 17,
										-1, la ))
						MainWindowController.getInstance().showStatusDelayed(
								de.torratix.rcp.core.util.localization.Localizer.translate( "SYNC_COMPLETE" ), 1000 );
				}
			} );
        }
    }
}
