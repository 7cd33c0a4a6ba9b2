package com.drametix.token.auth.gui;

import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAUserManager;

import com.drametix.token.auth.Utils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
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
	
	PersistentPassphrasePanel(PasswordContainer pc) {
		this.passwordContainer = pc;
		// update() clears the typed secrets when the admin password times out.
		this.passwordContainer.addObserver(this);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createTitledBorder("Persistent Passphrase"));
		
		JPanel statusPanel = new JPanel(new FlowLayout());
		statusPanel.add(new JLabel("Persistent passphrase set:"));
		statusField = new JTextField(5);
		statusField.setEditable(false);
		statusPanel.add(statusField);
		statusPanel.add(new JLabel("Current Passphrase:"));
		passphraseField = new JTextField(15);
		passphraseField.setEditable(false);
		statusPanel.add(passphraseField);
		add(statusPanel);
		
		JPanel newPanel = new JPanel(new FlowLayout());
		newPanel.setBorder(BorderFactory.createTitledBorder("New Passphrase"));
		newPanel.add(new JLabel("Passphrase:"));
		newPasswordField = new JPasswordField(10);
		newPanel.add(newPasswordField);
		newPanel.add(new JLabel("Re-type Passphrase:"));
		retypePasswordField = new JPasswordField(10);
		newPanel.add(retypePasswordField);
		add(newPanel);
		
		setButton = new JButton("Set");
		changeButton = new JButton("Change");
		clearButton = new JButton("Clear");
		
		// Set and Change both store the new passphrase; Clear removes it. Each applies to the
		// admin and to every user.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				char[] passphrase = null;
				try {
					if(e.getSource() == clearButton) {
						if(!MsgBox.show("Clear", "Remove the persistent passphrase from all users?", true)) {
							return;
						}
					} else if(GuiUtils.passwordsMatch(newPasswordField, retypePasswordField, false)) {
						passphrase = newPasswordField.getPassword();
					} else {
						MsgBox.show("Error", "The passphrases don't match, or are zero-length.");
						newPasswordField.requestFocus();
						return;
					}
					new TSAUserManager().setPersistentPassphrase(passwordContainer.getPassword(), passphrase);
					clearFields();
				} catch (Exception ex) {
					TSAException.printTsException(ex);
					MsgBox.show("Error", ex.getLocalizedMessage());
				} finally {
					Utils.clearObject(passphrase);
				}
				refreshStatus();
			}
		};
		setButton.addActionListener(al);
		changeButton.addActionListener(al);
		clearButton.addActionListener(al);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(setButton);
		buttonPanel.add(changeButton);
		buttonPanel.add(clearButton);
		add(buttonPanel);
		
		addComponentListener(this);
	}
	
	/**
	 * getPassword may re-prompt for the admin password if it timed out, and returns null if that
	 * login fails.
	 */
	private void refreshStatus() {
		try {
			TSAUserManager tsa = new TSAUserManager();
			boolean isEnabled = tsa.isPersistentPassphraseSet(this.passwordContainer.getPassword());
		
			// Set is enabled only while no persistent passphrase is set; Change and Clear only
			// while one is.
			setControlsEnabled(isEnabled);
			if(isEnabled) {
				char[] passphrase = tsa.getPersistentPassphrase(this.passwordContainer.getPassword());
				this.passphraseField.setText(new String(passphrase));
				Utils.clearObject(passphrase);
			}
		} catch (Exception e) {
			TSAException.printTsException(e);
			
			MsgBox.show("Error", e.getLocalizedMessage());
		}
	}
	
	private void setControlsEnabled(boolean isEnabled) {
		this.setButton.setEnabled(!isEnabled);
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
		// Showing the tab counts as activity and restarts the admin password timeout. The status
		// is re-queried from the user manager on every show, not cached.
		this.passwordContainer.resetTimer();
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
