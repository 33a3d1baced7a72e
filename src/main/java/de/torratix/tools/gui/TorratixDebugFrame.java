/*
 * Shows appended debug text in a scrollable window that is hidden rather than disposed on close,
 * so it can be shown again with its text intact. Text is added on the Swing event thread, and the
 * area keeps only the newest characters up to the limit.
 */
package de.torratix.tools.gui;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class TorratixDebugFrame extends JFrame {
	private static final long	serialVersionUID	= 6627562232869848919L;
	private JScrollPane			jscrollPane;
	private JTextArea			jtextArea;
	/**
	 * Longest text kept: 1024 * 128 - 1 = 131071 characters.
	 */
	private int					maxTextLength		= 1024 * 128 - 1;

	public TorratixDebugFrame() {
		super( "DEBUG" );
		jtextArea = new JTextArea();
		jtextArea.setColumns( 50 );
		jtextArea.setLineWrap( false );
		jtextArea.setRows( 40 );
		{
			jscrollPane = new JScrollPane();
			jscrollPane.setAutoscrolls( false );
			jscrollPane.setViewportView( jtextArea );
		}
		this.getContentPane().add(
				jscrollPane, BorderLayout.CENTER );
		this.setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );
		pack();
	}

	public TorratixDebugFrame(Image icon) {
		this();
		if ( icon != null )
			this.setIconImage( icon );
	}

	// das update der textArea nun "als wäre es ein grafisches Ereignis"
	// über invokeLater handeln
	public final void appendText(
			final String text) {
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				String retString = jtextArea.getText() + text + "\n";
				int len = retString.length();
				// Number of leading characters to drop. With 131100 characters after appending,
				// the first 29 go; shorter text drops none.
				int maxChars = Math.max( 0, len - maxTextLength );
				retString = retString.substring(
						maxChars, len );
				jtextArea.setText( retString );
			}
		} );
	}
}
