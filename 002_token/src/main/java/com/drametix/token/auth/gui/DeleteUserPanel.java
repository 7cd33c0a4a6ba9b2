/*
 * Supplies the titles, button label and delete action for a user-list screen driven through
 * IUpdateTokenServiceUser. The action deletes the selected user from the store with the admin
 * password and, only when that succeeds, removes the user from the list model.
 */
package com.drametix.token.auth.gui;

import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAUserManager;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;

public final class DeleteUserPanel implements IUpdateTokenServiceUser
{
	private PasswordContainer passwordContainer = null;
	
	DeleteUserPanel(PasswordContainer pc)
	{
		passwordContainer = pc;
	}
	
	public String getOutterGBTitle()
	{
		return "Delete One or More Token Service Users";
	}

	public String getInnerGBTitle()
	{
		return "Token Service Users";
	}

	/**
	 * Any exception leaves the model unchanged and returns false after reporting it; the same
	 * index is read and removed, so selected must be valid for the model.
	 */
	public boolean doButtonAction(DefaultListModel model, int selected, TSAUserManager tm)
	{
		String userName = (String)model.getElementAt(selected);
		System.out.println("Removing: " + userName);
		try
		{
			tm.deleteUser(passwordContainer.getPassword(), userName);
			model.removeElementAt(selected);
			return true;
		}
		catch (Exception e)
		{
			TSAException.printTsException(e);
			System.err.println("Failed trying to remove '" + userName + "': " + e.getLocalizedMessage());
			MsgBox.show("Error", e.getLocalizedMessage());
		}
		
		return false;
	}

	public String getButtonActionLabel()
	{
		return "Delete User";
	}
	
	public boolean displayAdmin()
	{
		return false;
	}
	
	public void addControls(JPanel panel)
	{
		;
	}
}
