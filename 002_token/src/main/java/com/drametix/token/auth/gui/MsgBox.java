package com.drametix.token.auth.gui;

import javax.swing.JOptionPane;

/**
 * This class can be used to display message boxes to a user.
 * 
 *
 */
public class MsgBox {

	/**
	 * Display some modal message to the user, providing a title, a message and a set of OK/Cancel options that the user
	 * may select.
	 * <br>
	 *  
	 * @param title The title of the message box.
	 * @param message The message to display
	 * @param okCancel If this is true then true will be returned if OK is clicked, false will be return if cancel is clicked.
	 * @return true if the user pressed ok, false otherwise
	 */
	public static boolean show(String title, String message, boolean okCancel) {
		// The first option is the default button. The dialog always uses the warning icon.
		Object[] options = null;
		if(okCancel) {
			String[] okCancelOpts = {"OK","Cancel"};
			options = okCancelOpts;
		} else {
			String[] okOpt = {"OK"};
			options = okOpt;
		}

		//Display the box in the center of the screen
	    int n = JOptionPane.showOptionDialog(null,
	                                   message,
	                                   title,
	                                   JOptionPane.DEFAULT_OPTION,
	                                   JOptionPane.WARNING_MESSAGE,
	                                   null,
	                                   options,
	                                   options[0]);
	   
	    // YES_OPTION is 0, the index of "OK". Cancel gives 1 and closing the window gives
	    // CLOSED_OPTION (-1), so both return false. With only "OK" shown, closing the window also
	    // returns false.
	    return n==JOptionPane.YES_OPTION;
	}
	
	/**
	 * 
	 * @param title
	 * @param message
	 * @return true if OK is pressed, false otherwise
	 */
	public static boolean show(String title, String message) {
		return show(title, message, false);
	}

	/**
	 * Manual demo of both dialog forms.
	 */
	public static void main(String [] args) {
		boolean okPressed = MsgBox.show("Message", "There was an error with your username/passsword combination, or the username does not exist.  Please try " +
				"again");
		System.out.println("Ok pressed? " + okPressed);
		
		okPressed = MsgBox.show("Message", "There was an error with your username/passsword combination, or the username does not exist.  Please try " +
				"again", true);
		System.out.println("Ok pressed? " + okPressed);
	}

}
