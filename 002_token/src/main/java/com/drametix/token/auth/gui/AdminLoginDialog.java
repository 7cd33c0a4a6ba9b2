/*
 * Collects an admin password in a modal dialog that asks for it twice and reports whether the user
 * confirmed it. Construction lays out the fields, positions the window and shows it, so the
 * constructor blocks until the dialog is hidden. After that, callers read didCancel and
 * getPassword, then call cleanup to blank the fields. A PasswordCompareActionListener is given
 * both password fields and the match label. The OK paths (button or Enter) close the dialog only
 * when that listener reports a match, while Escape and Cancel close it with cancelled left true.
 */
package com.drametix.token.auth.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SpringLayout;

public final class AdminLoginDialog extends JDialog
{
	private JPasswordField passwordField = null;
	private JPasswordField retypeField = null;
	private JLabel matchLabel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	/**
	 * Starts true and becomes false only when an OK path closes the dialog with matching
	 * passwords, so closing the window any other way reads as a cancel.
	 */
	private boolean cancelled = true;
	private PasswordCompareActionListener compareListener = null;
	
	/**
	 * Shows the dialog with no owner frame and prints the result; the constructor has already
	 * waited for the user, so didCancel is final here.
	 */
	public static void main(String[] args)
	{
		AdminLoginDialog ald = new AdminLoginDialog(null);
		if (!ald.didCancel())
			System.out.println("Password: " + new String(ald.getPassword()));
		else
		{
			System.err.println("User cancelled");
		}
		ald.cleanup();
	}
	
	/**
	 * Because the dialog is modal, the setVisible(true) at the end blocks the calling thread until
	 * a handler hides it, so every result is ready when construction returns.
	 */
	public AdminLoginDialog(JFrame parent)
	{
		super(parent, "DrameTix TM Authorization Tool", true);
		setSize(400, 200);
		this.setResizable(false);
		buildLayout();
		centerOnScreen();
		setVisible(true);
	}

	public boolean didCancel()
	{
		return cancelled;
	}

	/**
	 * JPasswordField returns a fresh char array on each call, which the caller owns and can blank
	 * when done.
	 */
	public char[] getPassword()
	{
		return passwordField.getPassword();
	}

	/**
	 * Empties both password fields and calls the compare listener's own cleanup; it is meant to
	 * run after the password has been read.
	 */
	public void cleanup()
	{
		if (passwordField != null)
			passwordField.setText("");
		if (retypeField != null)
			retypeField.setText("");
		if (compareListener != null)
			compareListener.cleanup();
	}

	private void centerOnScreen()
	{
		Dimension dim = getToolkit().getScreenSize();
		Dimension thisDim = getSize();
		// Centers horizontally and puts the window's middle one third of the way down: a 400x200
		// dialog on a 1920x1080 screen lands at x = 960 - 200 = 760, y = 360 - 100 = 260.
		setLocation(dim.width / 2 - thisDim.width / 2, dim.height / 3 - thisDim.height / 2);
	}

	void buildLayout()
	{
		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		// Support for the OK/Cancel buttons - Enter has the same effect as the OK button, and Escape has the same effect as the Cancel button
		KeyAdapter keyListener = new KeyAdapter()
		{
			// One listener is added to both password fields and both buttons, so Enter and Escape
			// behave the same wherever focus sits.
			public void keyPressed(KeyEvent e)
			{
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_ENTER)
				{
					// On a mismatch the dialog stays open and focus goes back to the first
					// password field for re-entry.
					if (compareListener.passwordsMatch())
					{
						cancelled = false;
						setVisible(false);
						dispose();
					}
					else
					{
						passwordField.requestFocus();
					}
				}
				else if (code == KeyEvent.VK_ESCAPE)
				{
					cancelled = true;
					setVisible(false);
					dispose();
				}
			}
		};

		// Build all of the labels and text fields
		JLabel label = new JLabel("Enter an admin password:");
		add(label);
		layout.putConstraint(SpringLayout.WEST, label, 15, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, label, 13, SpringLayout.NORTH, this);


		JLabel label2 = new JLabel("Password:");
		add(label2);
		layout.putConstraint(SpringLayout.WEST, label2, 25, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, label2, 40, SpringLayout.NORTH, this);

		passwordField = new JPasswordField(15);
		passwordField.addKeyListener(keyListener);
		add(passwordField);
		layout.putConstraint(SpringLayout.WEST, passwordField, 160, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, passwordField, 35, SpringLayout.NORTH, this);

		JLabel label3 = new JLabel("Re-type Password:");
		add(label3);
		layout.putConstraint(SpringLayout.WEST, label3, 25, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, label3, 70, SpringLayout.NORTH, this);

		retypeField = new JPasswordField(15);
		retypeField.addKeyListener(keyListener);
		add(retypeField);
		layout.putConstraint(SpringLayout.WEST, retypeField, 160, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, retypeField, 65, SpringLayout.NORTH, this);

		JLabel label4 = new JLabel("Passwords match?");
		add(label4);
		layout.putConstraint(SpringLayout.WEST, label4, 25, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, label4, 100, SpringLayout.NORTH, this);

		matchLabel = new JLabel("No");
		add(matchLabel);
		layout.putConstraint(SpringLayout.WEST, matchLabel, 160, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, matchLabel, 100, SpringLayout.NORTH, this);

		// The listener receives both fields and the match label before any handler can fire, since
		// the key and button handlers both call passwordsMatch on it.
		compareListener = new PasswordCompareActionListener();
		compareListener.setFields(passwordField, retypeField, matchLabel);

		// Ok and Cancel buttons
		ActionListener buttonListener =
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getSource().equals(okButton))
					{
						// Only let the user leave if both of the passwords match
						if (compareListener.passwordsMatch())
						{
							setVisible(false);
							cancelled = false;
						}
						else
						{
							passwordField.requestFocus();
						}
					}
					else if (e.getSource().equals(cancelButton))
					{
						setVisible(false);
					}
					else
					{
						System.err.println("I don't know what that was!!");
					}
				}
			};

		// Adding the listener to the dialog itself means it also receives the dialog's show, hide,
		// move and resize events.
		addComponentListener(compareListener);

		okButton = new JButton("Ok");
		okButton.addActionListener(buttonListener);
		okButton.addKeyListener(keyListener);
		add(okButton);
		layout.putConstraint(SpringLayout.WEST, okButton, 125, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, okButton, 140, SpringLayout.NORTH, this);

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(buttonListener);
		cancelButton.addKeyListener(keyListener);
		add(cancelButton);
		layout.putConstraint(SpringLayout.WEST, cancelButton, 205, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, cancelButton, 140, SpringLayout.NORTH, this);
	}

}
