package com.drametix.token.auth.gui;

import com.drametix.token.auth.ITokenServiceAuth;
import com.drametix.token.auth.TSAAccountAccessException;
import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAUserManager;
import com.drametix.token.auth.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Observable;

import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * Password container that will remember the admin password for specified amount of time before 
 * re-prompting for the admin password.
 * 
 */
public final class PasswordContainer extends Observable {

	private JFrame frame = null;
	
	private Timer timeoutTimer = null;
	/**
	 * 2 * 1000 * 30 * 5 = 300000 ms, which is 5 minutes.
	 */
	private int timeoutMillis = 2 * 1000 * 30 * 5;//5 mins = 2 * 1000 * 30 * 5;
	
	//Primary synchronization object
	private Object lock = new Object();
	
	//The password
	private char [] password = null;
	
	/**
	 * Counts calls to matchesPassword and setPasswordIfMatches over the container's whole life. It
	 * is never reset.
	 */
	private int attemptCount = 0;
	
	public PasswordContainer(JFrame frame) {
		this.frame = frame;
	}
	
	/**
	 * Get the password, this will prompt the user if the active period had timed-out
	 * 
	 * @return the password entered by the user
	 */
	public char [] getPassword() {
		synchronized (lock) {
			// A null password means the timeout cleared it. The timer is stopped so it cannot fire
			// during the prompt.
			if(password == null) {
				stopTimer();
				System.out.println("Prompt for password");
				if(!login(true)) {
					return null;
				}
			}
			// Returns a copy, so callers can wipe theirs without wiping the stored one. Null is
			// returned if re-login fails.
			return password.clone();
		}
	}
	
	/** 
	 * Start the timer
	 * 
	 * 
	 * NOTE: If the timer has been started before, it is stopped and started again with the new timeout
	 */
	private void startTimer() {
		if(timeoutTimer != null) {
			stopTimer();
		}
		
		// A successful re-login calls startTimer, which replaces this timer with a fresh one.
		timeoutTimer = new Timer(timeoutMillis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				synchronized (lock) {
					//Clear the password
					Utils.clearObject(password);
					password = null;
					
					//Forward the message to all observers
					setChanged();
					notifyObservers();
					
					if(!login(true)) { //user cancelled the password
						System.out.println("User cancelled.  Shutting down!!!");
						// Any failed re-login (cancel, five bad tries, or an error) ends the
						// application.
						System.exit(-1);
					}
				}
			}
		});
		timeoutTimer.start();
	}
	
	private void stopTimer() {
		if(timeoutTimer == null) {
			return;
		}
		
		timeoutTimer.stop();
		timeoutTimer = null;
	}
	
	public void resetTimer() {
		stopTimer();
		startTimer();
	}
	
	/**
	 * Returns true only after the password validates or the first admin is created. The timer is
	 * started only then. Every false path leaves password null.
	 */
	public boolean login(boolean isPromptAgain) {
		//Prompt the user for password (modal operation)
		try {
			//Establish a TS Admin connection
			ITokenServiceAuth userMgr = new TSAUserManager();
			
			//First, check to see if an admin user has been created 
			if(userMgr.hasAdminUser()) {
				//If it has, then the user is logging in
				int count = 0;
				
				//Keep asking for this password if the user doesn't cancel
				while(count < 5) { //Prompt 5 times
					// Modal: the constructor blocks until the dialog closes.
					PasswordDialog loginDialog = new PasswordDialog(frame, "DrameTix TM Authorization Tool", isPromptAgain ? "Admin password timed-out: " : "Admin password: ");
					
					//If the user cancelled the login, shut down
					if(loginDialog.didCancel()) {
						System.out.println("Cancelled login");
						password = null;
						return false;
					}
					
					password = loginDialog.getPassword();
					// cleanup empties the field text. The array already returned by getPassword is
					// a separate copy, kept in password.
					loginDialog.cleanup();
					
					try {
						//try to validate the admin user password, this will throw an exception if it fails.
						userMgr.validateAdminUser(password);
					} catch (TSAAccountAccessException ex) {
						TSAException.printTsException(ex);
						
						// Cancel on the error box aborts the login. OK retries until five
						// failures.
						if(!MsgBox.show("Error", ex.getLocalizedMessage(), true)) {
							password = null;
							return false;
						}
						
						count++;
						
						//That failed for whatever reason.  Loop again.
						continue;
					}
					startTimer();
					
					//We successfully validated the user
					return true;
				}
				
				//Too many failed attempts
				System.err.println("Admin login failed after 5 attempts.  Exiting.");
				password = null;
				return false;
			} else { //If it hasn't, then we will force the user to create one
				// No admin exists yet, so the password entered here becomes the admin password
				// without a validation step.
				AdminLoginDialog loginDialog = new AdminLoginDialog(frame);
				
				//If the user cancelled the login prompt, shut down.
				if(loginDialog.didCancel()) {
					System.err.println("User cancelled.  Exiting.");
					password = null;
					return false;
				}
				
				password = loginDialog.getPassword();
				loginDialog.cleanup();
				
				//Create the admin user now
				new TSAUserManager().createInitialUser(password);
				startTimer();
				return true;
			}
		} catch (Exception ex) {
			MsgBox.show("Error",ex.getLocalizedMessage());
			TSAException.printTsException(ex);
			password = null;
			return false;
		}
	}
	
	private void throttleAttempts() {
		attemptCount++;
		// After 50 checks, each further check waits one second. An interrupt only cuts that wait
		// short.
		if (attemptCount > 50) {
			// Slow down bruteforce attempts
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {			
			}
		}
	}
	
	/**
	 * @param candidate password
	 * @return whether candidate matches current password
	 */
	public boolean matchesPassword(char [] candidate) {
		throttleAttempts();
		// Arrays.equals is true when both arrays are null and false when only one is.
		return Arrays.equals(password, candidate);
	}
	
	/**
	 * Sets current password only when current password equals candidate.
	 * @param candidate password
	 * @param newPassword new password
	 * @return whether password has been changed
	 */
	public boolean setPasswordIfMatches(char [] candidate, char [] newPassword) {
		throttleAttempts();
		
		if(candidate == null || newPassword == null) return false;
		
		if(Arrays.equals(password, candidate)) {
			System.out.println("Changing admin password");
			// Stores a copy, so the caller may wipe its array.
			password = newPassword.clone();
			
			return true;
		}
		
		MsgBox.show("Error", "Invalid admin password");
		return false;
	}
}
