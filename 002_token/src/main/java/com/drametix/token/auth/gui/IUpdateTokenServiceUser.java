package com.drametix.token.auth.gui;

import com.drametix.token.auth.TSAUserManager;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;

/**
 * Interface that is used by the ModifyTokenServiceUserPanel to implement certain actions, such as the 
 * action performed by the panel's action button.
 * 
 *
 */
public interface IUpdateTokenServiceUser {

	/**
	 * Perform an action on a user.
	 * 
	 * @param userList All users to display in the display box.
	 * @param userIndex The index of the clicked item.
	 * @param userMgr An instance of TSAUserManager.
	 * @return true if the action completed successfully, false otherwise.  If this method returns false, then no other actions in the list of selected
	 * actions within the displayed list will be performed.
	 */
	public boolean doButtonAction(DefaultListModel userList, int userIndex, TSAUserManager userMgr);
	
	/**
	 * Get the name of the action (button)
	 * 
	 * @return button name
	 */
	public String getButtonActionLabel();
	
	/**
	 * Get outter GB title
	 */
	public String getOutterGBTitle();
	
	/**
	 * Get inner GB title
	 */
	public String getInnerGBTitle();
	
	/**
	 * Add controls to the panel
	 */
	public void addControls(JPanel panel);
	
	/**
	 * Whether to display the admin user
	 */
	public boolean displayAdmin();
	
}
