/*
 * A panel wrapping a single text field for playlist information; no behaviour is defined here.
 */
package de.elbevan.gui.component;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class RcpPlaylistInfoPanel
  extends JPanel
{
  private static final long serialVersionUID = 1L;
  private JTextField jtf_infoPanel;
}
