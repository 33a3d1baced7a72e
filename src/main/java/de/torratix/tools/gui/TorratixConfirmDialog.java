/*
 * Builds a modal dialog resembling a JOptionPane confirmation with an extra check box, and reports
 * both the pressed button and the check box state. The static show methods construct the dialog
 * and set the box's initial state. They then call setVisible(true), which blocks until a button
 * hides the dialog or the window is closed. Only then is the Result read from the fields the
 * button listeners wrote. Closing the window without a button leaves the selection at
 * CANCEL_OPTION.
 */
package de.torratix.tools.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class TorratixConfirmDialog extends JDialog {

	private static final long	serialVersionUID	= 1L;
	private final JPanel		contentPanel		= new JPanel();

	private String				msg;
	private String				checkBoxText;
	private int					optionType;
	private int					msgType;
	/**
	 * Starts as CANCEL_OPTION so that dismissing the window counts as cancel; only the button
	 * listeners change it.
	 */
	private int userSelection		= JOptionPane.CANCEL_OPTION;

	/**
	 * Create the dialog.
	 */
	private TorratixConfirmDialog(
			JFrame parent, String msg, String title, String checkBoxText, int optionType, int msgType) {
		// The true argument makes the dialog modal, which is what lets the show methods read the
		// result right after setVisible returns.
		super( parent, title, true );
		this.msg = msg;
		this.msgType = msgType;
		this.optionType = optionType;
		this.checkBoxText = checkBoxText;
		userSelection = JOptionPane.CANCEL_OPTION;
		getContentPane().setLayout(
				new BorderLayout() );
		getContentPane().add(
				contentPanel, BorderLayout.CENTER );
		contentPanel.setLayout(
				new BorderLayout() );
		contentPanel.setBorder( new EmptyBorder(
				2, 2, 2, 2 ) );
		{
			{
				{
					JPanel messagePane = new JPanel(
							new GridBagLayout() );
					messagePane.setBorder( new EmptyBorder(
							10, 10, 5, 10 ) );
					{
						JLabel iconLbl = new JLabel();
						Icon icon = null;
						// Message types without a matching branch, such as PLAIN_MESSAGE, leave
						// the icon null, so the label stays empty.
						if ( this.msgType == JOptionPane.WARNING_MESSAGE )
							icon = UIManager.getIcon( "OptionPane.warningIcon" );
						else if ( this.msgType == JOptionPane.ERROR_MESSAGE )
							icon = UIManager.getIcon( "OptionPane.errorIcon" );
						else if ( this.msgType == JOptionPane.INFORMATION_MESSAGE )
							icon = UIManager.getIcon( "OptionPane.infoIcon" );
						else if ( this.msgType == JOptionPane.QUESTION_MESSAGE )
							icon = UIManager.getIcon( "OptionPane.questionIcon" );
						iconLbl.setIcon( icon );
						iconLbl.setIconTextGap( 0 );
						GridBagConstraints gbc_iconLbl = new GridBagConstraints();
						gbc_iconLbl.insets = new Insets(
								0, 0, 10, 10 );
						gbc_iconLbl.anchor = GridBagConstraints.NORTH;
						messagePane.add(
								iconLbl, gbc_iconLbl );
					}
					{
						JLabel msgLbl = new JLabel(
								"<html>" + this.msg + "</html>" );
						GridBagConstraints gbc_msgLbl = new GridBagConstraints();
						gbc_msgLbl.insets = new Insets(
								0, 0, 10, 0 );
						gbc_msgLbl.fill = GridBagConstraints.BOTH;
						// The message sits in column 1, right of the icon; the button row below it
						// (gridy 1) spans both columns.
						gbc_msgLbl.gridx = 1;
						messagePane.add(
								msgLbl, gbc_msgLbl );
					}
					{
						GridBagConstraints gbc_buttonPane = new GridBagConstraints();
						gbc_buttonPane.gridy = 1;
						gbc_buttonPane.gridwidth = 2;
						JPanel buttonPanel = new JPanel( new FlowLayout(
								FlowLayout.CENTER ) );
						// YES_NO_CANCEL falls through to share the Yes and No buttons and adds
						// Cancel in its own check. Any other option type, such as DEFAULT_OPTION,
						// gets no buttons, leaving the window's close control as the only way out.
						switch ( this.optionType ) {
							case JOptionPane.YES_NO_CANCEL_OPTION:
							case JOptionPane.YES_NO_OPTION: {
								JButton yesButton = new JButton(
										UIManager.getString( "OptionPane.yesButtonText" ) );
								yesButton.addActionListener( new ActionListener() {
									@Override
									public final void actionPerformed(
											ActionEvent event ) {
										userSelection = JOptionPane.YES_OPTION;
										// Hiding the modal dialog releases the blocked
										// setVisible(true) call in the show method, which then
										// reads userSelection.
										setVisible( false );
									}
								} );
								yesButton.setSelected( true );
								buttonPanel.add( yesButton );

								JButton noButton = new JButton(
										UIManager.getString( "OptionPane.noButtonText" ) );
								noButton.addActionListener( new ActionListener() {
									@Override
									public final void actionPerformed(
											ActionEvent event ) {
										userSelection = JOptionPane.NO_OPTION;
										setVisible( false );
									}
								} );

								buttonPanel.add( noButton );
								if ( this.optionType == JOptionPane.YES_NO_CANCEL_OPTION ) {
									JButton cancelButton = new JButton(
											UIManager.getString( "OptionPane.cancelButtonText" ) );
									cancelButton.addActionListener( new ActionListener() {
										@Override
										public final void actionPerformed(
												final ActionEvent event ) {
											userSelection = JOptionPane.CANCEL_OPTION;
											setVisible( false );
										}
									} );

									buttonPanel.add( cancelButton );
								}
								break;
							}
							case JOptionPane.OK_CANCEL_OPTION: {
								JButton okButton = new JButton(
										UIManager.getString( "OptionPane.okButtonText" ) );
								okButton.addActionListener( new ActionListener() {
									@Override
									public final void actionPerformed(
											final ActionEvent event ) {
										userSelection = JOptionPane.OK_OPTION;
										setVisible( false );
									}
								} );
								okButton.requestFocus();
								buttonPanel.add( okButton );

								JButton cancelButton = new JButton(
										UIManager.getString( "OptionPane.cancelButtonText" ) );
								cancelButton.addActionListener( new ActionListener() {
									@Override
									public final void actionPerformed(
											final ActionEvent event ) {
										userSelection = JOptionPane.CANCEL_OPTION;
										setVisible( false );
									}
								} );
								buttonPanel.add( cancelButton );
								break;
							}
						}
						messagePane.add(
								buttonPanel, gbc_buttonPane );
					}
					contentPanel.add(
							messagePane, BorderLayout.CENTER );
				}
				// Added after the message pane, into the SOUTH region beneath it; the show methods
				// set its initial state after construction.
				jcbx_BooleanUserSelection = new JCheckBox( this.checkBoxText );
				contentPanel.add(
						jcbx_BooleanUserSelection, BorderLayout.SOUTH );
			}
			setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
			pack();
		}
	}

	private JCheckBox	jcbx_BooleanUserSelection;

	/**
	 * Inner, non-static class, so each Result is created by a dialog instance. It holds a
	 * JOptionPane option constant and the check box state.
	 */
	public final class Result {
		private int		selection;
		private boolean	checked;

		public Result(
				int selection, boolean checked) {
			this.selection = selection;
			this.checked = checked;
		}

		public final int getSelection() {
			return this.selection;
		}

		public final boolean isChecked() {
			return this.checked;
		}
	}

	/**
	 * Always offers OK and Cancel. msgType is the message type that picks the icon.
	 */
	public static Result show(
			JFrame mainFrame, String msg, String title, String checkBoxText,
			boolean initialCheckBoxState, int msgType) {
		TorratixConfirmDialog dialog = new TorratixConfirmDialog(
				mainFrame, msg, title, checkBoxText,
				JOptionPane.OK_CANCEL_OPTION, msgType );
		dialog.jcbx_BooleanUserSelection.setSelected( initialCheckBoxState );
		dialog.setLocationRelativeTo( mainFrame );
		dialog.setVisible( true );
		// Runs only after the modal dialog has been hidden or disposed, so the selection is final.
		return dialog.createResult();
	}

	/**
	 * Same as show, but the caller chooses the buttons through a JOptionPane option type.
	 */
	public static Result showWithOptions(
			JFrame mainFrame, String msg, String title, String checkBoxText,
			boolean initialCheckBoxState, int optionType, int msgType) {
		TorratixConfirmDialog dialog = new TorratixConfirmDialog(
				mainFrame, msg, title, checkBoxText,
				optionType, msgType );
		dialog.jcbx_BooleanUserSelection.setSelected( initialCheckBoxState );
		dialog.setLocationRelativeTo( mainFrame );
		dialog.setVisible( true );
		return dialog.createResult();
	}

	private Result createResult() {
		return new Result(
				this.userSelection, this.jcbx_BooleanUserSelection.isSelected() );
	}
}
