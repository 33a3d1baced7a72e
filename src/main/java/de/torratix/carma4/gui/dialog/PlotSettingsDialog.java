/*
 * Provides a base for plot settings dialogs: a vertical top panel that subclasses fill, and a bold
 * Close button that calls closeDialog. Item events from registered controls go to the abstract
 * onSelectionChanged. The init flag, set in the constructor, blocks those events until a subclass
 * clears it, so populating the controls does not trigger callbacks.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class PlotSettingsDialog extends TorratixDialog implements
  ItemListener {

  private static final long serialVersionUID = 4840563463823837835L;

  protected JButton jB_close;

  protected JPanel jp_top;
  
  protected DataPanel dataPanel = null;  

  public PlotSettingsDialog(Window owner, String title, DataPanel dataPanel) {
    super(owner, Localizer.translate(title));    
    this.dataPanel = dataPanel;    
    
    // Nothing in this class sets init back to false, so no event reaches onSelectionChanged until
    // a subclass clears it.
    init = true;

    setLayout(new BorderLayout());

    jp_top = new JPanel();
    jp_top.setLayout(new BoxLayout(jp_top, BoxLayout.Y_AXIS));
    jp_top.setBorder(new EmptyBorder(10, 10, 0, 10));

    add(jp_top, BorderLayout.CENTER);
    
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
    buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    jB_close = new JButton(Localizer.translate("CLOSE"));
    jB_close.setFont(jB_close.getFont().deriveFont(jB_close.getFont().getStyle() | Font.BOLD));
    jB_close.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        closeDialog();
      }
    });
    
    buttonPanel.add(jB_close);
    
    add(buttonPanel, BorderLayout.SOUTH);    
    
    setModal(true);

  }

  public abstract void onSelectionChanged();

  protected boolean init;

  @Override
  public void itemStateChanged(ItemEvent ie) {

    // While init is true, every item event is dropped, including programmatic selections made
    // during setup.
    if (init) {
      return;
    }

    // A combo box fires DESELECTED for the old item and SELECTED for the new one. Passing only
    // SELECTED runs onSelectionChanged once per change, while other sources such as check boxes
    // pass both states.
    if (ie.getSource() instanceof JComboBox) {
      if (ie.getStateChange() != ItemEvent.SELECTED) {
        return;
      }
    }

    onSelectionChanged();
  }

}
