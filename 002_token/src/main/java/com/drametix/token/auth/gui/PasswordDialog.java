/*
 * A modal dialog asks for one password. The constructor builds, centers and shows it, and it
 * returns only after the dialog closes. The caller then reads didCancel and getPassword, and
 * should call cleanup afterward to blank the field. Enter in the field or on OK, or a click on OK,
 * marks the dialog accepted. Any other way of closing leaves it counted as cancelled.
 */
package com.drametix.token.auth.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Password dialog
 * 
 * 
 */
public final class PasswordDialog extends JDialog implements ActionListener {

	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPasswordField passwordField = null;

	/**
	 * This starts true, so closing by Escape, Cancel or the window's close box all count as a
	 * cancel.
	 */
	private boolean cancelled = true;

	public static void main(String[] args) {
		// With a null label, string concatenation makes the label read "  null".
		PasswordDialog pd = new PasswordDialog(null, null, null);
		// The field is read directly after the constructor returns, which works because the dialog
		// is modal and the field is still filled.
		System.out.println("Bye-bye.  Got: " + Arrays.toString(pd.passwordField.getPassword()));
		System.out.println("Ok? " + !pd.didCancel());
	}

	public PasswordDialog(JFrame parent, String title, String passwordLabel) {
		super(parent, title, true);

		// This size is what centerOnScreen reads, since pack runs only afterward. For example, on
		// a 1920x1080 screen x = 960 - 175 = 785 and y = 360 - 52 = 308.
		this.setSize(350, 105);

		this.setLayout(new BorderLayout());

		buildPasswordPanel(passwordLabel);
		buildButtonPanel();

		centerOnScreen();

		this.pack();
		this.setResizable(false);
		// Showing a modal dialog blocks here until dispose or setVisible(false) ends it.
		this.setVisible(true);
	}

	/**
	 * Retrieve the password that was input by the user.
	 */
	public char[] getPassword() {
		// JPasswordField returns a new char array. It is empty once cleanup has run, so read the
		// password before calling cleanup.
		return passwordField.getPassword();
	}

	/**
	 * Determine if the user clicked the Cancel button.
	 * 
	 * @return true if the user cancelled, false otherwise
	 */
	public boolean didCancel() {
		return cancelled;
	}

	public void cleanup() {
		if(passwordField != null) {
			passwordField.setText("");
		}
	}
		
	
	private void buildPasswordPanel(String passwordLabel) {
		//Main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		
		//Add password section
		passwordField = new JPasswordField(15);
		// Inside the anonymous KeyAdapter, this refers to the adapter, so the dialog is captured
		// in a final local.
		final PasswordDialog thisDialog = this;
		passwordField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				
				// Enter accepts and Escape cancels. Both dispose the dialog, which releases the
				// blocked constructor.
				if(keyCode == KeyEvent.VK_ENTER) {
					cancelled = false;
					thisDialog.dispose();
				} else if(keyCode == KeyEvent.VK_ESCAPE) {
					cancelled = true;
					thisDialog.dispose();
				}
			}
		});
		mainPanel.add("West", new JLabel("  " + passwordLabel));
		mainPanel.add("Center", passwordField);
		
		//Add empty labels just for fun
		mainPanel.add("East", new JLabel("  "));
		mainPanel.add("North", new JLabel("  "));
		

		//Add the panel to the main frame
		this.add("Center", mainPanel);
	}

	private void buildButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());

		addButtons(buttonPanel);

		this.add("South", buttonPanel);
	}

	private void addButtons(JPanel buttonPanel) {
		buttonPanel.add(okButton = new JButton("OK"));
		okButton.addActionListener(this);
		final PasswordDialog thisDialog = this;
		// The same keys are handled on the OK button, so the keyboard still works after focus
		// moves off the field.
		okButton.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int keyCode = e.getKeyCode();
				
				if(keyCode == KeyEvent.VK_ENTER) {
					cancelled = false;
					thisDialog.dispose();
				} else if(keyCode == KeyEvent.VK_ESCAPE) {
					cancelled = true;
					thisDialog.dispose();
				}
			}
		});
		
		buttonPanel.add(cancelButton = new JButton("Cancel"));
		cancelButton.addActionListener(this);
	}
	
	private void centerOnScreen() {
		Dimension screenSize = this.getToolkit().getScreenSize();
		this.setLocation((screenSize.width/2)-(this.getSize().width/2),
		(screenSize.height/3)-(this.getSize().height/2));
	}

	/**
	 * OK clears cancelled; Cancel leaves it at its initial true.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okButton) {
			cancelled = false;
			this.setVisible(false);
		} else if (event.getSource() == cancelButton) {
			this.setVisible(false);
		}
		// dispose runs for either button and ends the modal wait.
		this.dispose();
	}
	
}
