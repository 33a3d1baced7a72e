/*
 * Applies a CSD quick-setting preset. It records in the application preferences that quick
 * settings are enabled and which preset index was chosen. It then pushes the preset's short-time
 * FFT parameters into the Analyser singleton. Last, it sets the CSD panel's frequency range and
 * floor and marks the preset index in the panel's bottom panel.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.csd.BottomPanelCSD;
import de.torratix.carma4.gui.panels.csd.DataPanelCSD;
import de.torratix.carma4.gui.util.QuickSettingsCSD;
import de.torratix.carma4.gui.util.SpectrogramSettings;
import de.torratix.tools.TorratixPrefs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LoadQuickSettingAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    private SpectrogramSettings quickSettingCSD;
    private DataPanelCSD dataPanel;
    private int index;
    
    public LoadQuickSettingAction(QuickSettingsCSD quickSetting, DataPanel dPanel, int ind) {
        super(Localizer.translate(quickSetting.toString()));
        quickSettingCSD = quickSetting.createSettings();
        // The cast throws ClassCastException unless a DataPanelCSD is passed.
        dataPanel = (DataPanelCSD) dPanel;
        index = ind;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        applyQuickSetting();
    }
    
    /**
     * Public so the preset can be applied without an ActionEvent; the panel's measurement must be
     * present, since its sample rate is read below.
     */
    public final void applyQuickSetting() {
        TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
        prefs.put("csd_quick_settings", "enable");
        prefs.putInt("csd_quick_settings_preset", index);
        Analyser analyser = Analyser.getInstance();
        analyser.setSfftSnapTime(quickSettingCSD.isSnapTime());
        analyser.setSfftSize(quickSettingCSD.getSfftSize());
        analyser.setSfftSmoothing(quickSettingCSD.getSmoothing());
        analyser.setSfftSlices(quickSettingCSD.getSlices());
        // The sample rate feeds both the overlap, which the preset gives as a time-based block
        // shift, and the upper frequency limit passed to setRangeAndUpdate.
        final int fs = dataPanel.getMeasurement().getFs();
        analyser.setSfftOverlapFromTime(quickSettingCSD.getBlockShift(), fs);
        analyser.setSfftRiseTime(quickSettingCSD.getRiseTime());
        
        // The lower frequency is derived from the configured frequency-domain x minimum, the upper
        // one from the sample rate.
        int freqMin = Carma4Settings.frequencyDomainXmin.getFMin();
        // The floor comes straight from the preset, while both frequency limits are computed by
        // the preset from the values passed in.
        dataPanel.setRangeAndUpdate(quickSettingCSD.getFreqMin(freqMin), quickSettingCSD.getFreqMax(fs), quickSettingCSD.getFloor());
        ((BottomPanelCSD) dataPanel.getBottomPanel()).setQuickSettingIndex(index);
    }
    
}
