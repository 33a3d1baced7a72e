/*
 * Reacts to a new octave-band selection by deferring, through invokeLater, an update of the shared
 * Analyser range, followed by a rebuild of the dialog's table and a recomputation.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.math.Analyser;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

final class OctaveBandListener implements ItemListener {

    OctaveBandListener(AcousticalParamsDialog d) {
        dialog = d;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // The index is captured now, so the deferred task uses the selection from this event.
            final int selectedIndex = dialog.jcobx_octaveBandRange.getSelectedIndex();
            SwingUtilities.invokeLater(new Runnable() {
                private final int bandRange;

                {
                    bandRange = selectedIndex;
                }

                @Override
                public final void run() {
                    // The range is set first because resetTableModel reads the frequencies from
                    // Analyser and the worker reads the range from it.
                    Analyser.getInstance().setOctaveBandRange(bandRange);
                    dialog.resetTableModel();
                    dialog.refreshResults();
                }
            });
        }
    }

    private AcousticalParamsDialog dialog;
}
