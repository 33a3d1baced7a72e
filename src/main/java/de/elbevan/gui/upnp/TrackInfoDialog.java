/*
 * Shows a modal, non-resizable dialog that lists a media object's metadata, one row per map entry,
 * with a bold translated label on the left and a read-only value on the right. The constructor
 * builds the content, centers the dialog over the given frame and shows it, so the constructor
 * call blocks until the user closes the window or presses OK. DESCRIPTION values get a wrapping
 * text area and every other key gets a single-line field.
 */
package de.elbevan.gui.upnp;

import de.torratix.rcp.core.upnp.objects.MediaObject;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class TrackInfoDialog extends JDialog {

	private static final long serialVersionUID = 2246300887697919891L;
	
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * Create the dialog.
	 */
	public TrackInfoDialog() {
		
		
		// Builds no content and only sizes the empty dialog.
		pack();
	}

	public TrackInfoDialog(TorratixFrame jFrame, boolean b, MediaObject mediaObject) 
	{
		// The third argument makes the dialog modal.
		super(jFrame, Localizer.translate("INFO"), true);
		
		// Closing the window frame disposes the dialog. The OK button disposes it too.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// The alias lets the OK button's anonymous listener reach the dialog.
		final TrackInfoDialog dialog = this;
		this.getContentPane().setLayout(new BorderLayout());
		dialog.contentPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
		dialog.getContentPane().add(dialog.contentPanel, BorderLayout.CENTER);
		dialog.contentPanel.setLayout(new BorderLayout(0, 0));
		{
			JPanel panel = new JPanel();
			dialog.contentPanel.add(panel, BorderLayout.NORTH);
			
			// Rows follow the map's iteration order, and an empty map leaves only the OK button.
			Map<String, String> metaData = mediaObject.getMetadataMap();
			panel.setLayout(new GridBagLayout());
			
			int rowCounter = 0;
			for (Map.Entry<String, String> e : metaData.entrySet())
			{
				String lang = e.getKey();
				String value = e.getValue();
				
				// The key is translated for display but compared untranslated below.
				JLabel jl  = new JLabel(Localizer.translate(lang));
				// Adds bold to whatever style the label font already has.
				jl.setFont(jl.getFont().deriveFont(jl.getFont().getStyle() | Font.BOLD));
				
				GridBagConstraints gbcLabel = new GridBagConstraints();
				gbcLabel.fill = GridBagConstraints.BOTH;
				gbcLabel.insets = new Insets(0, 0, 5, 10);
				gbcLabel.gridx = 0;
				// Column 0 holds labels and column 1 holds values, and each entry shares one
				// gridy.
				gbcLabel.gridy = rowCounter;
				panel.add(jl, gbcLabel);
				
				GridBagConstraints gbcText = new GridBagConstraints();
				gbcText.fill = GridBagConstraints.BOTH;
				gbcText.insets = new Insets(0, 0, 5, 0);
				gbcText.gridx = 1;
				gbcText.gridy = rowCounter;
				
				if (lang.equals("DESCRIPTION"))
				{
					JTextArea jTextArea = new JTextArea(value);
					// Wraps at word boundaries within 33 columns, so a long description grows in
					// height rather than in width.
					jTextArea.setColumns(33);
					jTextArea.setEditable(false);
					jTextArea.setLineWrap(true);
					jTextArea.setWrapStyleWord(true);
					panel.add(jTextArea, gbcText);
				}
				else
				{
					JTextField jtf = new JTextField(value);
					jtf.setColumns(33);
					jtf.setEditable(false);
					// Putting the caret at 0 keeps the start of a long value in view.
					jtf.setCaretPosition(0);
					panel.add(jtf, gbcText);
				}
				
				rowCounter++;
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(new EmptyBorder(10, 0, 10, 0));
			buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Localizer.translate("OK"));
						
				okButton.addActionListener(new ActionListener()
				{
					@Override
					public final void actionPerformed(ActionEvent e)
					{
						// Disposing the modal dialog hides it and returns control to the code after
						// setVisible(true) in the constructor.
						dialog.dispose();
					}
				});
				buttonPane.add(okButton);
			}
		}
		
		this.pack();
		// Centers the dialog over the owner frame before it is made visible.
		this.setLocationRelativeTo(jFrame);
		this.pack();
		this.setResizable(false);
		this.setVisible(true);

	}
}
