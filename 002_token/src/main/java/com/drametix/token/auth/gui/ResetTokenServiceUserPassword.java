package com.drametix.token.auth.gui;

import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAUserManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Allows for resetting the user's system password.
 * 
 *
 */
public final class ResetTokenServiceUserPassword implements IUpdateTokenServiceUser {

	private JPasswordField newPasswordField = null;
	private JPasswordField retypePasswordField = null;
	
	private JButton clearButton = null;
	
	private PasswordContainer passwordContainer = null;
	
	/**
	 * Package-private; the panels share the one PasswordContainer created after login.
	 */
	ResetTokenServiceUserPassword(PasswordContainer passwordContainer) {
		this.passwordContainer = passwordContainer;
	}
	
	/* (non-Javadoc)
	 * @see com.drametix.token.auth.gui.IUpdateTokenServiceUser#doButtonAction(javax.swing.DefaultListModel, int, com.drametix.token.auth.TSAUserManager)
	 */
	public boolean doButtonAction(DefaultListModel userList, int userIndex, TSAUserManager userMgr) {
		// List elements are expected to be user name Strings.
		String userName = (String) userList.getElementAt(userIndex);
		
		System.out.println("Resetting password for: " + userName);

		// First check to see if the passwords match
		if (GuiUtils.passwordsMatch(newPasswordField, retypePasswordField, false)) {
			// They do, now we an attempt to reset the password
			try {
				// The stored admin password authorises the reset, then the container is updated to
				// the new one. If that update fails, the reset is reversed using the new password
				// as the credential, so the account and the container stay in step.
				boolean isAdmin = userMgr.isAdminUser(userName);
				//Changing the admin password is an extra-check procedure
				if(isAdmin) {
					// Resetting the admin account requires the current admin password again, even
					// within an active session.
					PasswordDialog passwordDialog = new PasswordDialog(null, "Enter Admin", "Current admin password: ");
					
					if(passwordDialog.didCancel()) { //User cancelled, don't need to do anything.
						System.out.println("User cancelled admin password change");
						return false;
					}
					
					//Compare the passord entered
					if(!this.passwordContainer.matchesPassword(passwordDialog.getPassword())) {
						MsgBox.show("Error", "Admin password not set: Invalid password");
						passwordDialog.cleanup();
						return false;
					}
					
					passwordDialog.cleanup();
				}
				
				// Try to reset the password of the current user
				userMgr.resetUserPassword(this.passwordContainer.getPassword(), userName, newPasswordField.getPassword());
				
				//Set the admin password as well (if this is changing the admin password)
				if(isAdmin && !this.passwordContainer.setPasswordIfMatches(this.passwordContainer.getPassword(), newPasswordField.getPassword())) { 
					//Scenario: Admin password was 1 and we changed it to 2.  Then we failed to actually
					//set the admin password.  So we roll back above and set the admin password to "1" again.
					//This keeps the admin password in synch.
					userMgr.resetUserPassword(newPasswordField.getPassword(), userName, this.passwordContainer.getPassword());
					return false;
				}
				
				return true;
			} catch (Exception e) {
				TSAException.printTsException(e);
				MsgBox.show("Error", e.getLocalizedMessage());
				// Returning false stops the remaining selected users in the calling panel.
				return false;
			}
		} else {
			// They don't, go back to the new password entry field and
			// highlight it

			// May be a zero-length password -- neither case is allowed
			System.err.println("The passwords don't match, or are zero-length");

			MsgBox.show("Error", "The passwords don't match, or are zero-length.");
			
			// Focus returns to the first field. False also stops the remaining selected users.
			newPasswordField.requestFocus();

			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.drametix.token.auth.gui.IUpdateTokenServiceUser#getButtonActionLabel()
	 */
	public String getButtonActionLabel() {
		return "Set Password";
	}
	
	/* (non-Javadoc)
	 * @see com.drametix.token.auth.gui.IUpdateTokenServiceUser#getOutterGBTitle()
	 */
	public String getOutterGBTitle() {
		return "Reset one or more passwords";
	}
	
	/* (non-Javadoc)
	 * @see com.drametix.token.auth.gui.IUpdateTokenServiceUser#getInnerGBTitle()
	 */
	public String getInnerGBTitle() {
		return "Users";
	}
	
	/* (non-Javadoc)
	 * @see com.drametix.token.auth.gui.IUpdateTokenServiceUser#addControls(javax.swing.JPanel)
	 */
	public void addControls(JPanel panel) {
		// A 2-pixel gap between the user list and the password box.
		panel.add(Box.createRigidArea(new Dimension(2,0)));
		
		JPanel passwordPanel = new JPanel();
		passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.Y_AXIS));
		passwordPanel.setBorder(BorderFactory.createTitledBorder("New Password"));
		
		passwordPanel.add(new JLabel("Password"));
		passwordPanel.setMaximumSize(new Dimension(300, 150));
		newPasswordField = new JPasswordField(10);
		passwordPanel.add(newPasswordField);
		
		passwordPanel.add(new JLabel("Re-type Password"));
		retypePasswordField = new JPasswordField(10);
		passwordPanel.add(retypePasswordField);
		
		clearButton = new JButton("Clear");
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clear only empties the two fields. No user is changed.
				newPasswordField.setText("");
				retypePasswordField.setText("");
			}
		});
		
		passwordPanel.add(clearButton);
		
		panel.add(passwordPanel);
	}
	
	/* (non-Javadoc)
	 * @see com.drametix.token.auth.gui.IUpdateTokenServiceUser#displayAdmin()
	 */
	public boolean displayAdmin() {
		// The admin account is listed so its password can be reset here too.
		return true;
	}

	
}
