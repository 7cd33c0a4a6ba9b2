/*
 * Checks whether two password fields hold the same non-empty text and writes "Yes" or "No" to a
 * label. The caller must hand over the fields with setFields and register this as a
 * ComponentListener. Showing the component then starts a repeating Swing Timer that calls
 * actionPerformed once per second, and hiding it stops the timer. clear stops the timer before
 * dropping the field references, so no tick runs against null fields.
 */
package com.drametix.token.auth.gui;

import com.drametix.token.auth.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.Timer;

/**
 * Used to compare passwords
 * 
 *
 */
public final class PasswordCompareActionListener implements ActionListener, ComponentListener {

	private JPasswordField passwordField = null;
	private JPasswordField confirmField = null;
	private JLabel resultLabel = null;
	
	private Timer timer = null;
	/**
	 * This is the repeat interval of the timer, so the label lags typing by up to one second.
	 */
	private int delayMillis = 1000; // 1 second
	
	/**
	 * This must run before the timer starts, because passwordsMatch dereferences the fields
	 * without null checks.
	 */
	void setFields(JPasswordField passwordField, JPasswordField confirmField, JLabel resultLabel) {
		this.passwordField = passwordField;
		this.confirmField = confirmField;
		this.resultLabel = resultLabel;
	}
	
	/**
	 * The timer is stopped first because the fields are set to null just below, and a later tick
	 * would then dereference null.
	 */
	void clear() {
		stopTimer(); //Clear timer
		
		if(passwordField != null) {
			passwordField.setText("");
		}
		
		if(confirmField != null) {
			confirmField.setText("");
		}
		
		passwordField = null;
		confirmField = null;
		resultLabel = null;
	}
	
	public void cleanup() {
		clear();
	}
	
	void startTimer() {
		// Stopping any earlier timer keeps a second show from leaving two timers ticking.
		if(timer != null) {
			stopTimer();
		}
		
		timer = new Timer(delayMillis, this);
		timer.start();
	}
	
	void stopTimer() {
		if(timer == null) {
			return;
		}
		
		timer.stop();
		timer = null;
	}
	
	boolean passwordsMatch() {
		// getPassword returns fresh copies; the finally block wipes both copies however the method
		// returns.
		char [] password = passwordField.getPassword();
		char [] confirm = confirmField.getPassword();
		
		try
		{
			// If either field is empty the result is no match, so two blank fields show "No".
			if(password.length == 0 || confirm.length == 0) return false;
			boolean passwordsMatch = Arrays.equals(password, confirm);
			
			return passwordsMatch;
		} finally {
			Utils.clearObject(password);
			Utils.clearObject(confirm);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		//Check to see if the passwords match
		if(passwordsMatch()) {
			resultLabel.setText("Yes");
		} else {
			resultLabel.setText("No");
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
	 */
	public void componentHidden(ComponentEvent e) {
		stopTimer();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
	 */
	public void componentMoved(ComponentEvent e) {
	
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
	 */
	public void componentResized(ComponentEvent e) {
	
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
	 */
	public void componentShown(ComponentEvent e) {
		startTimer();
	}
	
}
