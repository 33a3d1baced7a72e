package de.torratix.carma4.gui.dialog.ksd;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Dialog that lets the user choose a channel
 */
public class KsdDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();

	/**
	 * Show a channel selection dialog and return the selected channel
	 * 
	 * @param parent
	 * @param prompt
	 * @param meas
	 * @return selected channel index, or -1 if none was chosen
	 */
	public static int chooseChannel(final Window parent, final String prompt, final CarmaMeasurement meas) {
		// create a dialog with the prompt
		final KsdDialog d = new KsdDialog(parent, prompt, meas);
		// show the dialog
		d.showDialog();
		// return what the user selected
		return d.userSelection;
	}

	/**
	 * Create the dialog.
	 */
	private KsdDialog(final Window parent, final String prompt, final CarmaMeasurement meas) {
		super(parent, prompt);
		// Application modality blocks all other windows. chooseChannel reads userSelection right
		// after showDialog, so the result only reflects the choice if showing waits until the
		// dialog closes.
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		this.meas = meas;
		final KsdDialog dialog = this;
		this.setLayout(new BorderLayout());
		this.add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 10));
		contentPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
		final JPanel questionPanel = new JPanel(new BorderLayout());
		final JLabel questionLabel = new JLabel("<html>" + Localizer.translate("CHANNEL_NUMBER_INFO") + "</html>");
		questionLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
		questionLabel.setBorder(new EmptyBorder(0, 0, 5, 0));
		questionPanel.add(questionLabel, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// add a button for every channel
		for (int i = 0; i < this.meas.getChannelCount(); i++) {
			// The channel name is used as a localization key.
			final JButton chanelButton = new JButton(Localizer.translate(((CarmaChannel) this.meas.getChannelList().get(i)).getName()));
			chanelButton.addActionListener(new ChannelButtonListener(i));
			buttonPanel.add(chanelButton);
		}
		questionPanel.add(buttonPanel, BorderLayout.SOUTH);
		contentPanel.add(questionPanel, BorderLayout.CENTER);
		// fit the frame to the size
		this.pack();
	}

	@Override
	public final void closeDialog() {
		this.dispose();
	}

	/**
	 * The user's choice in answer to the prompt.
	 */
	private int userSelection = -1;

	/**
	 * The measurement
	 */
	private CarmaMeasurement meas;

	/**
	 * Action listener for channel selection buttons
	 */
	private final class ChannelButtonListener implements ActionListener {

		/**
		 * The dialog
		 */
		private KsdDialog parent;

		/**
		 * The channel of which this button is
		 */
		private int channelIndex;

		public ChannelButtonListener(final int index) {
			// Holds the enclosing dialog so the listener can write its selection and close it.
			this.parent = KsdDialog.this;
			this.channelIndex = index;
		}

		@Override
		public void actionPerformed(final ActionEvent arg0) {
			// The selection is stored before closing so it is in place when the blocking show
			// returns.
			this.parent.userSelection = this.channelIndex;
			// close this dialog
			this.parent.closeDialog();
		}
	}
}
