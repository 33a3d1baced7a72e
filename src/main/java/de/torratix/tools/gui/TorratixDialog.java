package de.torratix.tools.gui;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Base dialog that routes the window close button and ESC through closeDialog, and shows a wait
 * cursor while its glass pane is visible.
 */
public class TorratixDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	protected static Insets labelInsets = new Insets(5,0,0,10);

	protected static Insets fieldInsets = new Insets(5,0,0,0);

	protected Window owner;

	/**
	 * Create a non-modal dialog
	 * @param window
	 * @param title
	 */
	public TorratixDialog(Window window, final String title) {
		super(window, title);
		this.owner = window;
		// The wait cursor only appears while the glass pane is visible; see setGlassPaneVisible.
		this.getGlassPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		this.setEscAction();

		this.setResizable(false);
		// Every close path calls closeDialog, so a subclass that overrides it controls how the
		// dialog closes; DO_NOTHING_ON_CLOSE below keeps Swing from hiding the dialog by itself.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(WindowEvent windowevent) {
				TorratixDialog.this.closeDialog();
			}
		});

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

	}

	/**
	 * Create a non-modal dialog without owner and title
	 */
	protected TorratixDialog() {
		this((Window) null, "");
	}

	/**
	 * Create a non-modal dialog belonging to a frame
	 * @param owner
	 * @param title
	 */
	public TorratixDialog(final Frame owner, final String title) {
		this((Window) owner, title);
	}

	/**
	 * Create a non-modal dialog bekonging to a dialog
	 * @param owner
	 * @param title
	 */
	public TorratixDialog(final Dialog owner, final String title) {
		this((Window) owner, title);
	}

	/**
	 * Creates a (possibly) modal dialog
	 * @param owner
	 * @param title
	 * @param modal
	 */
	public TorratixDialog(final Frame owner, final String title, final boolean modal) 
	{
		this(owner, title);
		if (modal)
			this.setModalityType(ModalityType.APPLICATION_MODAL);
		else
			this.setModalityType(ModalityType.MODELESS);
	}

	/**
	 * Creates a (possibly) modal dialog
	 * @param owner
	 * @param title
	 * @param modal
	 */
	public TorratixDialog(final Dialog owner, final String title, final boolean modal) 
	{
		this(owner, title);
		if (modal)
			this.setModalityType(ModalityType.APPLICATION_MODAL);
		else
			this.setModalityType(ModalityType.MODELESS);
	}


	/**
	 * Shows the dialog (packs a non-resizable dialog)
	 *
	 */	
	public void showDialog() {
		this.showCentered(!isResizable());
	}
	/**
	 * Shows the dialog centered on its owner, packing it first if requested
	 */	
	public void showCentered(boolean pack) {
		// Packing before positioning means the centering uses the final size.
		if (pack)
			this.pack();
		// With a null owner the dialog is centered on the screen.
		this.setLocationRelativeTo(this.owner);
		setVisible(true);	
	}

	/**
	 * set the glass pane e.g. to invisible after finishing/cancelling a process
	 * @param visible
	 */
	public void setGlassPaneVisible(boolean visible) {
		this.getGlassPane().setVisible(visible);
	}
	/**
	 * Create a titled border with title title and font font.
	 * @param title String labelling the border
	 * @param font Font of the label
	 * @return the created border
	 */
	public static Border createTitledBorder(String title, Font font) {
		TitledBorder titled = new TitledBorder(title);
		titled.setTitleFont(font);
		// The empty border adds 5 pixels of padding on every side inside the titled frame.
		CompoundBorder compound = new CompoundBorder(titled, new EmptyBorder(5,5,5,5));
		return compound;
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void onShow() {};

	/**
	 * Hook for subclasses to redisplay their content; does nothing by default.
	 */
	public void refreshView() {}

	/**
	 * Closes the dialog
	 */
	public void closeDialog() {
		dispose();
	}

	// Closes the dialog when ESC is pressed anywhere in the window
	private void setEscAction() { 
		KeyStroke escKey = KeyStroke.getKeyStroke( 
				KeyEvent.VK_ESCAPE, 0, false); 
		JRootPane pane = getRootPane(); 
		AbstractAction action = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override 
			public void actionPerformed(ActionEvent evt) { 
				TorratixDialog.this.closeDialog(); 
			} 
		}; 
		// WHEN_IN_FOCUSED_WINDOW makes ESC work whichever child component has focus.
		pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escKey, "ESCAPE"); 
		pane.getActionMap().put("ESCAPE", action); 
	} 
}
