package com.drametix.token.auth.gui;

import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAUserManager;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Panel to enable/disable persistent passphrase usage.
 * 
 *
 */
public final class PersistentPassphrasePanel extends JPanel implements ComponentListener, Observer {

	private JPasswordField newPasswordField;
	private JPasswordField retypePasswordField;
	private JTextField passphraseField;
	private JButton changeButton;
	private JButton clearButton;
	private JButton setButton;
	private JTextField statusField;
	private PasswordContainer passwordContainer;
	
	/**
	 * getPassword may re-prompt for the admin password if it timed out, and returns null if that
	 * login fails.
	 */
	private void refreshStatus() {
		try {
			TSAUserManager tsa = new TSAUserManager();
			boolean isEnabled = tsa.isPersistentPassphraseSet(this.passwordContainer.getPassword());
		
			// All three buttons follow the same flag: enabled only while a persistent passphrase
			// is set.
			setControlsEnabled(isEnabled);
		} catch (Exception e) {
			TSAException.printTsException(e);
			
			MsgBox.show("Error", e.getLocalizedMessage());
		}
	}
	
	private void setControlsEnabled(boolean isEnabled) {
		this.setButton.setEnabled(isEnabled);
		this.changeButton.setEnabled(isEnabled);
		this.clearButton.setEnabled(isEnabled);
		
		if(isEnabled) {
			this.statusField.setText("Yes");
		} else {
			this.statusField.setText("No");
			
			//Clear the passphrase field
			this.passphraseField.setText("");
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
	 */
	public void componentShown(ComponentEvent e) {
		// The status is re-queried from the user manager on every show, not cached.
		refreshStatus();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
	 */
	public void componentHidden(ComponentEvent e) {
		//Clear all fields
		clearFields();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
	 */
	public void componentMoved(ComponentEvent e) {
		//Nothing to do
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
	 */
	public void componentResized(ComponentEvent e) {
		//Nothing to do
	}

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) {
		//Time's up, clear all sensitive info
		clearFields();
	}

	/**
	 * Also called from update when this panel observes the PasswordContainer, so typed secrets are
	 * cleared on timeout.
	 */
	private void clearFields() {
		this.newPasswordField.setText("");
		this.retypePasswordField.setText("");
		this.passphraseField.setText("");
	}
}
