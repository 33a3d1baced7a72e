/*
 * Defines a Swing action labelled for showing subscription info, for use by buttons or menu items
 * that accept an Action.
 */
package de.torratix.carma4.gui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Placeholder action for showing subscription information
 */
public class ShowSubscriptionInfoAction extends AbstractAction
{
    /**
     * Fixed because AbstractAction is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Standard Consructor
     */
    public ShowSubscriptionInfoAction()
    {
        // The name is stored as the action's NAME value, which Swing buttons and menu items built
        // from this action show as their text.
        super("Show Subscription Info");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
    }
}
