/*
 * Builds a modal-style tabbed preferences dialog with tabs for appearance, display defaults,
 * measurement timing, network settings and advanced switches, reading initial values from the
 * shared preference store aap and from static settings. Most display and network controls apply a
 * change at once from their own listeners: they write a static setting, often store it in aap, and
 * refresh the current tab through MainWindowController. Font offset, debug and KSD mode, language
 * persistence and the three timing spinners are held until the close button is pressed, and its
 * handler writes them. That handler compares the held values with snapshots taken at the start of
 * the constructor to choose between prompting for a restart, confirming one, or simply disposing
 * the dialog. Each control that gets a preselected value receives it before its listener is
 * attached, so opening the dialog changes no setting.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.action.RestartApplicationAction;
import de.torratix.carma4.core.measurement.CarmaStroke;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaTab;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqGroupDelay;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.carma4.gui.util.LineRenderer;
import de.torratix.rcp.core.AppSettings;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.lookandfeel.TorratixSubstanceSkinSelector;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.SkinInfo;

/**
 * This class creates basic dialog in order to select language and optimum
 * viewing mode.
 * 
 */
public class PreferencesDialog extends TorratixDialog {

    private static final long serialVersionUID = 1L;

    // The close jb_close button abstraction
    private JButton jb_close;
    /**
     * Holds the application font offset. Its model is limited to -2..2 in steps of 1, and it is
     * read only when the close button is pressed.
     */
    private JSpinner jsp_fontSize;
    /**
     * Filled from jsp_fontSize in the close handler and compared with initFontSize to decide
     * whether a restart is offered.
     */
    private int newFontSize;
    /**
     * Recording countdown, 0..20. Its stored value is applied at the end of the constructor and
     * written back by saveTimingPreferences under COUNTDOWN_TIME.
     */
    private JSpinner jsp_countdown;
    /**
     * Impulse response start index, 20..300 in steps of 10, stored under IR_START_OFFSET.
     */
    private JSpinner jsp_irOffset;


    /**
     * Font offset as stored when the dialog opened; a different value at close leads to
     * confirmRestart.
     */
    private int initFontSize;

    // Initial language
    private String initLocale;

    // Initial look and feel
    private String initLnf;

    /**
     * Skin selector. Its listener applies and stores the chosen skin immediately, so after a
     * change the stored name no longer equals initLnf.
     */
    TorratixSubstanceSkinSelector cobx_lookAndFeel;
    /**
     * Additional playback delay, 0..20, kept under its own key PLAYBACK_DELAY.
     */
    private JSpinner jsp_countdown2;

    /**
     * Working value of the debug checkbox. It is written to prefs only at close, and only when it
     * differs from initDebugMode.
     */
    private boolean debugMode;

    /**
     * Debug mode at opening; compared at close to decide whether to store the new value and prompt
     * for a restart.
     */
    private boolean initDebugMode;

    /**
     * Working value of the KSD checkbox. It is written to prefs and to Carma4Settings.KSD_MODE on
     * every close.
     */
    private boolean ksdMode;
    /**
     * KSD mode at opening. It preselects the checkbox, and when it differs at close it triggers a
     * title update.
     */
    private boolean initKsdMode;
    /**
     * Kept as a field so the listener can uncheck the box when KSD mode is refused.
     */
    private JCheckBox cbx_ksdMode;

    /**
     * Shared application preference store, read for initial values and written both by listeners
     * and by the close handler. Field initializers run after the super constructor returns, so
     * this is set before the constructor body starts.
     */
    private TorratixPrefs aap = Carma4Settings.getInstance().getApplicationPrefs();


    /**
     * Creates a {@link PreferencesDialog}.
     * 
     * @param pf the owner frame
     */
    public PreferencesDialog(TorratixFrame pf) {
        super(pf, Localizer.translate("PREFERENCES"), true);

        // Initialize fields
        this.initLocale = Carma4Settings.language;
        // Snapshot of the stored skin name. The close handler re-reads the same key and compares
        // the two, because the skin listener overwrites the key as soon as a skin is picked.
        this.initLnf = this.aap.getString(
                "carma_lookAndFeel",
                "Torratix Dark");
        this.debugMode = this.aap.getBoolean(
                "debug_mode", false);
        this.initDebugMode = this.debugMode;
        this.initFontSize = this.aap.getInt(
        		"application_font_offset",
                Carma4Settings.applicationFontOffset);
        // ksdMode still holds its default false at this point, so a missing key reads as false.
        this.ksdMode = this.aap.getBoolean("ksd_mode",
                this.ksdMode);
        this.initKsdMode = this.ksdMode;
        

        // Five tabs are added in this order: design, defaults, measurement, network and advanced.
        final JTabbedPane tabpn_prefs = new JTabbedPane();

        // Design
        String title = Localizer.translate("DESIGN");
        JPanel pnl_design = new JPanel(new GridBagLayout());
        pnl_design.setBorder(new EmptyBorder(10, 10, 10, 10));
        JLabel lbl_theme = new JLabel(Localizer.translate("DESIGN"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 15);
        gbc.gridx = 0;
        gbc.gridy = 0;
        pnl_design.add(lbl_theme, gbc);

        this.cobx_lookAndFeel = new TorratixSubstanceSkinSelector();
        // The skin switch runs inside invokeLater, so it happens after the current combo event has
        // been handled. The display name is then stored, and the selected channel is refreshed so
        // it repaints with the new skin.
        cobx_lookAndFeel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SkinInfo si = (SkinInfo) cobx_lookAndFeel.getSelectedItem();
                        SubstanceLookAndFeel.setSkin(si.getClassName());
                        TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();

                        prefs.put("carma_lookAndFeel", si.getDisplayName());
                        MainWindowController.getInstance().refreshSelectedChannel();
                    }
                });

            }
        });
        
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = 0;
        pnl_design.add(cobx_lookAndFeel, gbc);
        
        // available languages
        JLabel lbl_lang = new JLabel(
                Localizer.translate("LANGUAGE"));
        
        // Maps language key to display name. The combo shows only the display names, in the map's
        // iteration order, and the listener maps a chosen name back to its key.
        final HashMap<String, String> langMap = Localizer
                .getLanguageNames();
        Object[] values = langMap.values().toArray();
        String[] options = Arrays.copyOf(values, values.length,
                String[].class);
        
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 15, 0, 15);
        gbc.gridx = 2;
        gbc.gridy = 0;
        pnl_design.add(lbl_lang, gbc);

        // Add language combox to panel
        final JComboBox cob_languages = new JComboBox(options);
        // The language is preselected before the listener is attached, so this initial selection
        // changes no setting.
        cob_languages.setSelectedItem(langMap.get(this.initLocale));
        cob_languages.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only change when the item state changes to selected
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String selectedItem = (String) cob_languages
                            .getSelectedItem();
                    // Set the selected language
                    for (Map.Entry<String, String> entry : langMap.entrySet()) {
                        // The reverse lookup has no break, so if two keys share a display name the
                        // last one in iteration order wins. Carma4Settings.language changes at
                        // once, but it is written to prefs only when the dialog is closed.
                        if (entry.getValue().equals(selectedItem)) {
                            Carma4Settings.language = entry.getKey();
                        }
                    }
                }
            }
        });
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 3;
        gbc.gridy = 0;
        pnl_design.add(cob_languages, gbc);

        /*
         * Font size
         */
        JLabel lbl_fontSize = new JLabel(
                Localizer.translate("FONT_SIZE"));
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(10, 0, 0, 15);
        gbc.gridx = 0;
        gbc.gridy = 1;
        pnl_design.add(lbl_fontSize, gbc);
        // Add font size spinner
        this.jsp_fontSize = new JSpinner();
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = 1;
        pnl_design.add(this.jsp_fontSize, gbc);

        // SpinnerNumberModel rejects an initial value outside -2..2 with IllegalArgumentException,
        // so a stored offset of 3, for example, stops the dialog from being built.
        this.jsp_fontSize
                .setModel(new SpinnerNumberModel(this.initFontSize,
                        -2,
                        2, 1));
        /*
         * Fill up the bottom space
         */
        JLabel lbl_filler = new JLabel();
        // The filler takes all spare weight in both directions and pushes the real controls to the
        // top-left. The other tabs end with the same kind of filler row.
        gbc = new GridBagConstraints();
        gbc.gridwidth = 4;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 2;
        pnl_design.add(lbl_filler, gbc);

        // Add the design tab to the dialog
        tabpn_prefs.addTab(title, pnl_design);

        /*
         * Default configuration
         */
        title = Localizer.translate("DEFAULTS");
        JPanel pnl_default = new JPanel(new GridBagLayout());
        pnl_default.setBorder(new EmptyBorder(10, 10, 10, 10));

        JLabel lbl_freqdom_xmin   = new JLabel(Localizer.translate("FREQUENCY_DOMAIN_XMIN"));
        GridBagConstraints gbcXmin = new GridBagConstraints();
        gbcXmin.anchor             = GridBagConstraints.NORTHWEST;
        gbcXmin.insets             = new Insets(0, 0, 0, 25);
        gbcXmin.gridy              = 0;
        pnl_default.add(lbl_freqdom_xmin, gbcXmin);
        
        // create list
        Carma4Defaults.FREQUENCY_DOMAIN_XMINS minAxisMap[] = Carma4Defaults.FREQUENCY_DOMAIN_XMINS.values();
        
        String[] axisStrings = new String[minAxisMap.length];
        
        // The stored value is an index into FREQUENCY_DOMAIN_XMINS.values() and defaults to the
        // current setting's ordinal. An index outside the list makes setSelectedIndex throw
        // IllegalArgumentException.
        int preSelectedIndex = this.aap.getInt(
                "FREQUENCY_DOMAIN_XMIN",
                Carma4Settings.frequencyDomainXmin
                .ordinal());
        
        // Entries are built in values() order, so a combo index equals the enum ordinal; the
        // listener relies on this when it maps the index back.
        for (int i = 0; i < minAxisMap.length; i++) {
            // min value for displaying in freq. domain
            axisStrings[i] = minAxisMap[i].toString() + " "
                    + Localizer.translate("UNIT_HZ");
        }
        JComboBox freqMapCombobox = new JComboBox(axisStrings);
        freqMapCombobox.setSelectedIndex(preSelectedIndex);

        // action handling
        freqMapCombobox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Only change when the item state changes to selected
                if (e.getStateChange() == ItemEvent.SELECTED) {

                    int selectedIndex = freqMapCombobox.getSelectedIndex();

                    // Maps the index back through values(), so index 2 becomes the third constant.
                    // It then stores the index and rebuilds the data panels of the current tab's
                    // first main panel, so the new axis minimum takes effect.
                    Carma4Settings.frequencyDomainXmin = Carma4Defaults.FREQUENCY_DOMAIN_XMINS
                            .values()[selectedIndex];
                    aap.putInt(
                    		"FREQUENCY_DOMAIN_XMIN",
                            selectedIndex);

                    // update components
                    CarmaTab cu = MainWindowController.getInstance()
                            .getCurrentTab();
                    if (null!=cu) {
                        cu.getMainPanel(0).resetDataPanels();
                    }
                }
            }
        });
        gbcXmin = new GridBagConstraints();
        gbcXmin.anchor = GridBagConstraints.NORTHWEST;
        gbcXmin.gridx = 1;
        gbcXmin.fill = GridBagConstraints.HORIZONTAL;
        gbcXmin.gridy = 0;
        pnl_default.add(freqMapCombobox, gbcXmin);

            JLabel lbl_timeDomainZoom = new JLabel(Localizer.translate("TIME_DOMAIN_ZOOM"));
            GridBagConstraints gbcZoom = new GridBagConstraints();
            gbcZoom.anchor = GridBagConstraints.NORTHWEST;
            gbcZoom.insets = new Insets(10, 0, 0, 25);
            gbcZoom.gridy = 1;
            pnl_default.add(lbl_timeDomainZoom, gbcZoom);
            
            // create list
            Carma4Defaults.TIME_DOMAIN_ZOOMS zoomAxisMap[] = Carma4Defaults.TIME_DOMAIN_ZOOMS.values();
            
            String[] zoomAxisStrings = new String[zoomAxisMap.length];
            // Uses the same index-as-ordinal storage as the frequency combo, under the key
            // TIME_DOMAIN_ZOOM.
            int preSelectedTimeDomainZoomIndex = this.aap.getInt(
                    "TIME_DOMAIN_ZOOM",
                    Carma4Settings.timeDomainZoom
                    .ordinal());
            for (int i = 0; i < zoomAxisMap.length; i++) {
                zoomAxisStrings[i] = zoomAxisMap[i].toString() + " "
                        + Localizer.translate("UNIT_MS");
            }
            JComboBox timeDomainZoomCombobox = new JComboBox(zoomAxisStrings);
            timeDomainZoomCombobox.setSelectedIndex(preSelectedTimeDomainZoomIndex);

            // action handling
            timeDomainZoomCombobox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Only change when the item state changes to selected
                    if (e.getStateChange() == ItemEvent.SELECTED) {

                        int selectedIndex = timeDomainZoomCombobox.getSelectedIndex();

                        Carma4Settings.timeDomainZoom = Carma4Defaults.TIME_DOMAIN_ZOOMS
                                .values()[selectedIndex];
                        aap.putInt(
                        		"TIME_DOMAIN_ZOOM",
                                selectedIndex);

                        // update components
                        CarmaTab cu = MainWindowController.getInstance()
                                .getCurrentTab();
                        if (null!=cu) {
                            // For a time domain zoom change, only panel 1 of the current tab is
                            // refreshed.
                            cu.refreshPanel(1);
                        }
                    }
                }
            });
            gbcZoom = new GridBagConstraints();
            gbcZoom.anchor = GridBagConstraints.NORTHWEST;
            gbcZoom.insets = new Insets(10, 0, 0, 0);
            gbcZoom.gridx = 1;
            gbcZoom.fill = GridBagConstraints.HORIZONTAL;
            gbcZoom.gridy = 1;
            pnl_default.add(timeDomainZoomCombobox, gbcZoom);
        
        /*
         * per panel initialization (group delay panel zoom)
         */
        JLabel jLabelA50 = new JLabel(Localizer.translate("GROUP_DELAY_ZOOM"));
        GridBagConstraints gbcA50 = new GridBagConstraints();
        gbcA50.anchor = GridBagConstraints.NORTHWEST;
        gbcA50.insets = new Insets(10, 0, 0, 25);
        gbcA50.gridx  = 0;
        gbcA50.gridy = 2;
        pnl_default.add(jLabelA50, gbcA50);
        
        Carma4Defaults.GROUP_DELAY_ZOOMS groupDelayZooms[] = Carma4Defaults.GROUP_DELAY_ZOOMS.values();
        String groupDelayZoomStrings[] = new String[groupDelayZooms.length];
        // Group delay zoom uses the same index-as-ordinal storage, under the key GROUP_DELAY_ZOOM.
        int groupDelayPreSelectedIndex = this.aap.getInt(
                "GROUP_DELAY_ZOOM",
                Carma4Settings.groupDelayZoom
                .ordinal());
        for (int i = 0; i < groupDelayZooms.length; i++) {
            groupDelayZoomStrings[i] = groupDelayZooms[i].toString() + " "
                    + Localizer.translate("UNIT_MS");
        }
        
        JComboBox groupDelayMapCombobox = new JComboBox(groupDelayZoomStrings);
        groupDelayMapCombobox.setSelectedIndex(groupDelayPreSelectedIndex);

        groupDelayMapCombobox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Only change when the item state changes to selected
                if (e.getStateChange() == ItemEvent.SELECTED) {

                    int selectedIndex = groupDelayMapCombobox.getSelectedIndex();

                    Carma4Settings.groupDelayZoom = Carma4Defaults.GROUP_DELAY_ZOOMS
                            .values()[selectedIndex];
                    aap.putInt(
                    		"GROUP_DELAY_ZOOM",
                            selectedIndex);

                    // update components
                    CarmaTab carmaUnit = MainWindowController.getInstance()
                            .getCurrentTab();
                    // The setting and the preference are already saved at this point; when no tab
                    // is open, only the live view update is skipped.
                    if (null==carmaUnit) {
                    	return; // do not propagate
                    }
                    
                    DataPanel dPanel = 
                    		carmaUnit.getCurrentDataPanel();
                    // The zoom is reset only when the tab is currently showing a group delay
                    // panel.
                    if (dPanel instanceof DataPanelFreqGroupDelay) {
                    	dPanel.resetZoom();
                    }
                }
            }
        });
        
        gbcA50 = new GridBagConstraints();
        gbcA50.anchor = GridBagConstraints.NORTHWEST;
        gbcA50.insets = new Insets(10, 0, 0, 0);
        gbcA50.gridx = 1;
        gbcA50.fill = GridBagConstraints.HORIZONTAL;
        gbcA50.gridy = 2;
        pnl_default.add(groupDelayMapCombobox, gbcA50);
        
        /*
         * overplot line type 
         */
        JLabel jLabellt = new JLabel(Localizer.translate("OVERPLOT_LINE_TYPE"));
        GridBagConstraints gbclt = new GridBagConstraints();
        gbclt.anchor = GridBagConstraints.NORTHWEST;
        gbclt.insets = new Insets(10, 0, 0, 25);
        gbclt.gridx  = 0;
        gbclt.gridy = 3;
        pnl_default.add(jLabellt, gbclt);

        // get current stroke
        CarmaLineType[] linetypes   = CarmaLineType.values();
        // The preselected index is the first line type whose stroke equals the stroke of the
        // stored type. If two types yield equal strokes, for example types 1 and 4 with setting 4,
        // the combo shows 1.
        int linetype_preSelectedIdx = 0;
        // Carma4Settings.overplotLineType is an index into CarmaLineType.values(); a value outside
        // that range throws ArrayIndexOutOfBoundsException here.
        CarmaStroke strokeNative    = linetypes[Carma4Settings.overplotLineType].createStroke();
        for (int i = 0; i<linetypes.length; i++) {
            CarmaStroke strokeLt = linetypes[i].createStroke();
            if (strokeLt.equals(strokeNative)) {
                // found
                linetype_preSelectedIdx = i;
                break;
            }
        }

        LineRenderer lineListRenderer = new LineRenderer();
        // The combo holds the enum constants themselves, drawn by LineRenderer, and shows enough
        // rows to list every type without scrolling.
        final JComboBox strokeListCombobox = new JComboBox(CarmaLineType.values());
        strokeListCombobox.setMaximumRowCount(CarmaLineType.values().length);
        strokeListCombobox.setRenderer(lineListRenderer);
        strokeListCombobox.setSelectedIndex(linetype_preSelectedIdx);
        
        // ActionListener fires on every selection, including choosing the current item again, and
        // the index is applied and stored each time. It is attached after the preselection, so
        // opening the dialog writes nothing.
        strokeListCombobox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
                Carma4Settings.overplotLineType    = strokeListCombobox.getSelectedIndex();
                aap.putInt("OVERPLOT_LINE_TYPE", strokeListCombobox.getSelectedIndex());
			}
		});
        
        gbclt = new GridBagConstraints();
        gbclt.anchor = GridBagConstraints.NORTHWEST;
        gbclt.fill = GridBagConstraints.BOTH;
        gbclt.insets = new Insets(10, 0, 0, 0);
        gbclt.gridx = 1;
        gbclt.gridwidth = 2;
        gbclt.gridy = 3;
        pnl_default.add(strokeListCombobox, gbclt);
        
        /*
         * in front or behind?
         */
        JLabel jLabeltb = new JLabel(Localizer.translate("PLOT_ORDER"));
        GridBagConstraints gbctb = new GridBagConstraints();
        gbctb.anchor = GridBagConstraints.NORTHWEST;
        gbctb.insets = new Insets(10, 0, 0, 25);
        gbctb.gridx  = 0;
        gbctb.gridy = 4;
        pnl_default.add(jLabeltb, gbctb);
        
        // Index 0 means overplots in front and 1 means behind; the preselection and the listener
        // both use this mapping.
        String[] pp=new String[]{Localizer.translate("OVERPLOTS_FRONT"), Localizer.translate("OVERPLOTS_BACK")};
        final JComboBox bCombobox = new JComboBox(pp);
        bCombobox.setSelectedIndex(DataPanel.isOverplotsInBackground() ? 1 : 0);
        bCombobox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Only change when the item state changes to selected
                if (e.getStateChange() == ItemEvent.SELECTED) {

                    boolean back_active = bCombobox.getSelectedIndex()==1;

                    // The flag is set through a static setter on DataPanel and stored under
                    // OVERPLOTS_IN_BACKGROUND, and then the current data panel is repainted.
                    DataPanel.setOverplotsInBackground(back_active);
                    aap.putBoolean(
                    		"OVERPLOTS_IN_BACKGROUND",
                    		back_active);

                    // update components
                    CarmaTab carmaUnit = MainWindowController.getInstance()
                            .getCurrentTab();
                    if (null!=carmaUnit) {
                        carmaUnit.getCurrentDataPanel().refresh();
                    }
                }
            }
        });
        
        gbctb = new GridBagConstraints();
        gbctb.anchor = GridBagConstraints.NORTHWEST;
        gbctb.fill = GridBagConstraints.BOTH;
        gbctb.insets = new Insets(10, 0, 0, 0);
        gbctb.gridx = 1;
        gbctb.gridwidth = 2;
        gbctb.gridy = 4;
        pnl_default.add(bCombobox, gbctb);
        
        /*
         * fine y grid
         */
        JLabel jLabelfy = new JLabel(Localizer.translate("FINE_Y_GRID"));
        GridBagConstraints gbcfy = new GridBagConstraints();
        gbcfy.anchor = GridBagConstraints.NORTHWEST;
        gbcfy.insets = new Insets(10, 0, 0, 25);
        gbcfy.gridx  = 0;
        gbcfy.gridy = 5;
        pnl_default.add(jLabelfy, gbcfy);
 
        final JCheckBox fine_grid_chbox = new JCheckBox("");
        fine_grid_chbox.setSelected(DataPanel.isFineYGrid());
        
        gbcfy= new GridBagConstraints();
        gbcfy.anchor = GridBagConstraints.NORTHWEST;
        gbcfy.insets = new Insets(10, 0, 0, 0);
        gbcfy.gridx = 1;
        gbcfy.gridy = 5;
        pnl_default.add(fine_grid_chbox, gbcfy);
        
        // A button ChangeListener is notified on every model change, such as press, release and
        // rollover, so this can run several times per click. Each run sets the flag from
        // isSelected and refreshes the current data panel. Nothing in this dialog writes the flag
        // to prefs.
        fine_grid_chbox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent arg0) {
            	DataPanel.setFineYGrid(fine_grid_chbox.isSelected());

                // update components
                CarmaTab cu = MainWindowController.getInstance()
                        .getCurrentTab();
                if (null!=cu) {
                    cu.getCurrentDataPanel().refresh();
                }
            }
        });
        
        // Fill up the bottom space
        JLabel lbl_defFiller = new JLabel();
        gbc = new GridBagConstraints();
        gbc.gridwidth = 3;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 6;
        pnl_default.add(lbl_defFiller, gbc);

        // Add default tab to dialog
        tabpn_prefs.addTab(title, pnl_default);

        /*
         * Measurement
         */
        title = Localizer.translate("MEASUREMENT");
        JPanel pnl_measurement = new JPanel(new GridBagLayout());
        pnl_measurement.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        JLabel lbl_countdown = new JLabel(
                Localizer.translate("RECORDING_COUNTDOWN"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 25);
        pnl_measurement.add(lbl_countdown, gbc);
        // Add countdown spinner
        this.jsp_countdown = new JSpinner(new SpinnerNumberModel(0, 0, 20, 1));
        // Width is fixed at 55 and the natural height is kept. The other two spinners reuse this
        // spinner's height, so all three line up.
        this.jsp_countdown.setPreferredSize(new java.awt.Dimension(55,
                this.jsp_countdown.getPreferredSize().height));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        pnl_measurement.add(this.jsp_countdown, gbc);
        JLabel lbl_playbackdelay = new JLabel(
                Localizer
                        .translate("ADDITIONAL_PLAYBACK_DELAY"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 25);
        gbc.gridy = 1;
        pnl_measurement.add(lbl_playbackdelay, gbc);
        // Add playback delay spinner
        this.jsp_countdown2 = new JSpinner(new SpinnerNumberModel(0, 0, 20, 1));
        this.jsp_countdown2.setPreferredSize(new java.awt.Dimension(55,
                this.jsp_countdown.getPreferredSize().height));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        pnl_measurement.add(jsp_countdown2, gbc);
        
        // ir start 
        JLabel lbl_irstart = new JLabel(
                Localizer
                        .translate("IMPULSE_RESPONSE_START_INDEX"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets = new Insets(10, 0, 0, 25);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        pnl_measurement.add(lbl_irstart, gbc);
        // Add impulse response start spinner
        this.jsp_irOffset = new JSpinner(new SpinnerNumberModel(100, 20, 300, 10));
        this.jsp_irOffset.setPreferredSize(new java.awt.Dimension(55,
                this.jsp_countdown.getPreferredSize().height));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        pnl_measurement.add(jsp_irOffset, gbc);

        /*
         * Fill up the bottom space
         */
        JLabel lbl_dummy2 = new JLabel();
        gbc = new GridBagConstraints();
        gbc.gridwidth = 2;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 3;
        pnl_measurement.add(lbl_dummy2, gbc);

        // Add measurement tab to dialog
        tabpn_prefs.addTab(title, pnl_measurement);

        /*
         * Network
         */
        title = de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_NETWORK");
        JPanel pnl_network = new JPanel(new GridBagLayout());
        pnl_network.setBorder(new EmptyBorder(10, 10, 10, 10));
        JLabel lbl_ipView = new JLabel(
        		de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_NETWORK_IP_ADDRESSE"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 0, 0, 25);
        gbc.gridx = 0;
        gbc.gridy = 0;
        pnl_network.add(lbl_ipView, gbc);
        
        // get static strings
        String[] lanListe = {de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_NETWORK_IP_ADDRESSE_IPV4"),
        					 de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_NETWORK_IP_ADDRESSE_IPV4_AND_IPV6"),
        					 de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_NETWORK_IP_ADDRESSE_IPV6")};
        final JComboBox cob_lans = new JComboBox(lanListe);
        // ipAddressMode follows the order of lanListe: 0 IPv4, 1 both, 2 IPv6. A value below -1 or above 2
        // makes setSelectedIndex throw IllegalArgumentException.
        cob_lans.setSelectedIndex(AppSettings.ipAddressMode);
        cob_lans.addItemListener(new ItemListener() {
        	
        	@Override
        	public void itemStateChanged(ItemEvent e) {
                // Only change when the item state changes to selected
        		if (e.getStateChange() == ItemEvent.SELECTED) {
        			// Written only to the static AppSettings field; this dialog does not store it
        			// in prefs.
        			AppSettings.ipAddressMode=cob_lans.getSelectedIndex();
        		}
        	}
        });
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 1;
        gbc.gridy = 0;
        pnl_network.add(cob_lans, gbc);
        
        JLabel lbl_WakeUpMs = new JLabel(
        		de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_UPNP_SEARCHTIME"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 25);
        gbc.gridx = 0;
        gbc.gridy = 1;
        pnl_network.add(lbl_WakeUpMs, gbc);
        
        final JSpinner jsp_WakeUpMs = new JSpinner();
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = 1;
        pnl_network.add(jsp_WakeUpMs, gbc);
        
        // Converts milliseconds to whole seconds by integer division, so 4500 becomes 4. Zero or
        // more than 9 seconds would not fit the 1..9 model, so it falls back to 3. In that case
        // AppSettings.pollMs stays unchanged until the spinner is moved.
        int pollSec=AppSettings.pollMs/1000;
        if (pollSec<=0 || pollSec>9){
        	pollSec=3;
        }
        jsp_WakeUpMs.setModel(new SpinnerNumberModel(pollSec, 1, 9, 1));
        
        jsp_WakeUpMs.addChangeListener(new ChangeListener() {
        	public void stateChanged(ChangeEvent e) {
        		// Writes back whole seconds times 1000, so a spinner value of 5 becomes 5000.
        		AppSettings.pollMs=((SpinnerNumberModel)jsp_WakeUpMs.getModel()).getNumber().intValue()*1000;
        	}
        });
      
        JLabel lbl_timeout = new JLabel(
        		de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_SYNC_TIMEOUT"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 25);
        gbc.gridx = 0;
        gbc.gridy = 2;
        pnl_network.add(lbl_timeout, gbc);
        
        final JSpinner jsp_timeout = new JSpinner();

        // Uses the same conversion as the search time, limited to 1..3 seconds. Here the fallback
        // of 2 seconds is also written to AppSettings.timeoutMs, so the setting and the spinner
        // agree from the start.
        int timeoutSec=AppSettings.timeoutMs/1000;
        if (timeoutSec<=0 || timeoutSec>3){
        	timeoutSec=2;
        	AppSettings.timeoutMs=2000;
        }
        
        jsp_timeout.setModel(new SpinnerNumberModel(timeoutSec, 1, 3, 1));
        jsp_timeout.addChangeListener(new ChangeListener() {
        	public void stateChanged(ChangeEvent e) {
        		AppSettings.timeoutMs=((SpinnerNumberModel)jsp_timeout.getModel()).getNumber().intValue()*1000;
        	}
        });
        		
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = 2;
        pnl_network.add(jsp_timeout, gbc);

        // Add the filler to the end of the tab
        gbc = new GridBagConstraints();
        JLabel dummyFiller = new JLabel();
        gbc.gridwidth = 2;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 3;
        pnl_network.add(dummyFiller, gbc);

        // Add network tab to dialog
        tabpn_prefs.addTab(title, pnl_network);

        /*
         * Extended preferences
         */
        title = de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_ADVANCED");
        JPanel pnl_extended = new JPanel(new GridBagLayout());
        pnl_extended.setBorder(new EmptyBorder(10, 10, 10, 10));
        JLabel lbl_toggleChannelNameSuffix = new JLabel(
                Localizer
                        .translate("OVERPLOT_CHANNEL_NAME_SUFFIX"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 25);
        gbc.gridx = 0;
        gbc.gridy = 0;
        pnl_extended.add(lbl_toggleChannelNameSuffix, gbc);
        // Add the actual checkbox and check box action handler
        final JCheckBox cbx_overplotChannelNameSuffix = new JCheckBox("");
        cbx_overplotChannelNameSuffix
                .setSelected(Carma4Settings.overplotChannelNameSuffix);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = 0;
        pnl_extended.add(cbx_overplotChannelNameSuffix, gbc);
        cbx_overplotChannelNameSuffix.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent arg0) {
                JCheckBox source = (JCheckBox) arg0.getSource();
                // Only the static setting changes; nothing in this dialog stores it in prefs.
                Carma4Settings.overplotChannelNameSuffix = source
                        .isSelected();
            }
        });
        boolean debugModeAvailable = Carma4Defaults.debugModeAvailable;
        JLabel lbl_toggleDebugMode = new JLabel(
                Localizer
                        .translate("DEBUG_MODE_TEXT"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 25);
        gbc.gridx = 0;
        gbc.gridy = 1;
        pnl_extended.add(lbl_toggleDebugMode, gbc);
        // Add the actual checkbox and check box action
        // handler
        final JCheckBox cbx_debugMode = new JCheckBox("");
        cbx_debugMode.setSelected(this.debugMode);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = 1;
        pnl_extended.add(cbx_debugMode, gbc);
        cbx_debugMode.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent arg0) {
                JCheckBox source = (JCheckBox) arg0.getSource();
                // Only the field changes here; the close handler compares it with initDebugMode.
                PreferencesDialog.this.debugMode = source
                        .isSelected();
            }
        });

        // KSD ///////////////////////////////////////////////////////////////
        /*
         * Enabled KSD BM mode
         */
        JLabel lbl_toggleKSDMode = new JLabel(
                Localizer
                        .translate("KSD_BM_MODE"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 25);
        gbc.gridx = 0;
        gbc.gridy = 2;
        pnl_extended.add(lbl_toggleKSDMode, gbc);
        // Add the actual checkbox
        this.cbx_ksdMode = new JCheckBox("");
        this.cbx_ksdMode.setSelected(this.initKsdMode);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = 2;
        pnl_extended.add(this.cbx_ksdMode, gbc);
        // ////////////////////////////////////////////////////////////////////

        // Listener
        this.cbx_ksdMode.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent arg0) {
                JCheckBox source = (JCheckBox) arg0.getSource();
                boolean selected = source.isSelected();
                PreferencesDialog.this.ksdMode = selected;
                // The menu entry follows the checkbox immediately, while the mode itself is stored
                // on close.
                MainWindowController.getInstance().getMenuBar().setKsdFinalFrEnabled(
                        selected);
                
                // KSD mode is refused while extended mode is on. After the error message the box
                // is unchecked, which calls this listener again with selected false, so ksdMode is
                // cleared and the menu entry is disabled.
                if (selected && Carma4Settings.enableExtendedMode) {
                    MainWindowController.getInstance().showMessageOnEdt(
                    		PreferencesDialog.this,
                            Localizer
                                    .translate("ERROR_KSD_DNX"),
                            Localizer.translate("INFO"),
                            JOptionPane.ERROR_MESSAGE);
                    // error set to off
                    PreferencesDialog.this.cbx_ksdMode.setSelected(false);
                }    
            }
        });
        
        /*
         * newsfeed viewer
         */
        JLabel lbl_newsfeed = new JLabel(
        		de.torratix.rcp.core.util.localization.Localizer.translate("PREFERENCES_NEWSFEED_TEXT"));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 25);
        gbc.gridx = 0;
        gbc.gridy = 3;
        pnl_extended.add(lbl_newsfeed, gbc);
        // Add the actual checkbox
        final JCheckBox cbx_newsfeed = new JCheckBox("");
        // Defaults to showing the newsfeed when the key has never been stored.
        cbx_newsfeed.setSelected(this.aap.getBoolean("show_newsfeed", true));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.gridx = 1;
        gbc.gridy = 3;
        pnl_extended.add(cbx_newsfeed, gbc);
        // Listener
        cbx_newsfeed.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent arg0) {
                JCheckBox source = (JCheckBox) arg0.getSource();
                // Written at once; Carma4Settings reads it at the next start.
                aap.putBoolean("show_newsfeed", source.isSelected());
            }
        });
        
        /*
         * Fill up the remaining space
         */
        JLabel lbl_dummy = new JLabel();
        gbc = new GridBagConstraints();
        gbc.gridwidth = 2;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 4;
        pnl_extended.add(lbl_dummy, gbc);

        // Add extended preferences tab to dialog
        tabpn_prefs.addTab(title, pnl_extended);

        // Add preferences to dialog.
        add(tabpn_prefs, BorderLayout.CENTER);
        
        /*
         * Bottom section
         */
        JPanel pnl_bottomSection = new JPanel(new FlowLayout(FlowLayout.CENTER,
                5, 0));
        pnl_bottomSection.setBorder(new EmptyBorder(10, 10, 10, 10));

        /*
         * Creates the restore default button
         */
        JButton jb_restoreDefaults = new JButton(
                Localizer.translate("RESTORE_DEFAULTS"));
        jb_restoreDefaults.setActionCommand(Localizer
                .translate("RESTORE_DEFAULTS"));
        jb_restoreDefaults.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Nothing changes unless the user answers yes. On yes, the settings are flagged to
                // reset defaults and a restart is requested through confirmRestart.
                int selected = MainWindowController.getInstance().showHtmlConfirm(
                		PreferencesDialog.this,
                        Localizer
                                .translate("RESTORE_DEFAULTS_CONFIRM"),
                        Localizer
                                .translate("INFO"));

                if (selected == JOptionPane.YES_OPTION) {
                    Carma4Settings.getInstance().setResetCarmaDefaults(
                            true);
                    RestartApplicationAction onAction = new RestartApplicationAction(
                            PreferencesDialog.this);
                    onAction.confirmRestart();
                }
            }
        });
        pnl_bottomSection.add(jb_restoreDefaults);

        /*
         * Creates the close button
         */
        this.jb_close = new JButton(Localizer.translate("CLOSE"));
        // Derives a bold version of the button's current font and keeps its other style bits.
        this.jb_close.setFont(this.jb_close.getFont().deriveFont(
                this.jb_close.getFont().getStyle() | Font.BOLD));
        this.jb_close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Collects the held values: the font offset from the spinner, and the skin name as
                // now stored, which differs from initLnf if the skin listener has run.
                PreferencesDialog.this.newFontSize = ((SpinnerNumberModel) jsp_fontSize.getModel())
                        .getNumber().intValue();
                String initLnfNew = aap.getString(
                        "carma_lookAndFeel",
                        "Torratix Dark");

                // update prefs
                aap.putInt(
                		"application_font_offset",
                        PreferencesDialog.this.newFontSize);
                aap.put(
                		"language",
                        Carma4Settings.language);
                aap.putBoolean(
                        "ksd_mode",
                        PreferencesDialog.this.ksdMode);
                Carma4Settings.KSD_MODE = PreferencesDialog.this.ksdMode;
                // The window title is refreshed only when KSD mode actually changed.
                if (initKsdMode != PreferencesDialog.this.ksdMode) {
					MainWindowController.getInstance().updateTitle();
				}
                // The timing spinners are saved before the branches below, so they are stored in
                // all three outcomes.
                saveTimingPreferences();
                // A debug mode change takes precedence: it is stored and promptRestart is used,
                // and any font, language or skin change then does not reach the confirmRestart
                // branch. For example, toggling debug and changing the font from 0 to 1 leads only
                // to promptRestart.
                if (initDebugMode != PreferencesDialog.this.debugMode) {
                    aap.putBoolean(
                    		"debug_mode",
                    		PreferencesDialog.this.debugMode);
                    RestartApplicationAction onAction = new RestartApplicationAction(
                            PreferencesDialog.this);
                    onAction.promptRestart();
				} else if (initFontSize != PreferencesDialog.this.newFontSize
                        || !initLocale.equals(Carma4Settings.language)
                        || !initLnf.equals(initLnfNew)) {
                    // A restart is offered when the font offset, language key or stored skin
                    // differs from its value at opening.
                    RestartApplicationAction onAction = new RestartApplicationAction(
                            PreferencesDialog.this);
                    onAction.confirmRestart();
                } else {
                	// Only this branch disposes the dialog directly; the restart branches pass it
                	// to RestartApplicationAction as parent.
                	PreferencesDialog.this.dispose();
                }
            }
        });
        pnl_bottomSection.add(this.jb_close);

        add(pnl_bottomSection, BorderLayout.SOUTH);
        
        // Stored timing values are applied last, once all spinners exist. The defaults are 0 for
        // the countdown, 2 for the playback delay and 100 for the impulse response start.
        PreferencesDialog carmaPrefDialog = this;
        int cd = carmaPrefDialog.aap.getInt("COUNTDOWN_TIME", 0);
        carmaPrefDialog.jsp_countdown.setValue(cd);
        int cd2 = carmaPrefDialog.aap.getInt("PLAYBACK_DELAY", 2);
        carmaPrefDialog.jsp_countdown2.setValue(cd2);
        
        int irOffset = carmaPrefDialog.aap.getInt("IR_START_OFFSET", 100);
        SpinnerNumberModel model = ((SpinnerNumberModel) carmaPrefDialog.jsp_irOffset.getModel());
        model.setValue(irOffset);
        
        // Sizes the dialog to the preferred sizes of the finished tabs and the bottom buttons.
        pack();
    }

    /**
     * Reads the current values of the three measurement spinners and writes them under the same
     * keys the constructor reads them from. The close handler calls it on every close.
     */
    public final void saveTimingPreferences() {
        int countdown = ((SpinnerNumberModel) this.jsp_countdown.getModel())
                .getNumber().intValue();
        aap.putInt("COUNTDOWN_TIME", countdown);

        int countdown2 = ((SpinnerNumberModel) this.jsp_countdown2.getModel())
                .getNumber().intValue();
        aap.putInt("PLAYBACK_DELAY", countdown2);
        
        int irStart = ((SpinnerNumberModel) this.jsp_irOffset.getModel())
                .getNumber().intValue();
        aap.putInt("IR_START_OFFSET", irStart);
    }
}
