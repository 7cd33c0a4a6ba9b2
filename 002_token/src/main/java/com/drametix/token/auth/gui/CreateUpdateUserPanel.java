/*
 * Builds the form that creates or updates a token service user together with that user's NAE,
 * database and optional persistent passphrase credentials. Each credential is typed twice and
 * checked before anything is stored. On Create, the fields are validated in order, a duplicate
 * user needs confirmation, and the values are packed into a LoginInfoPersistent and saved with the
 * admin password from the shared PasswordContainer. Load fills the NAE, DB and passphrase fields
 * of an existing user from the decrypted user data. Every path that builds credential objects
 * blanks them in a finally block.
 */
package com.drametix.token.auth.gui;

import com.drametix.token.auth.LoginInfoPersistent;
import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAGeneralException;
import com.drametix.token.auth.TSAUserManager;
import com.drametix.token.auth.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public final class CreateUpdateUserPanel extends JPanel
{
	private JTextField tsUserField = null;
	private JPasswordField tsPasswordField = null;
	private JPasswordField tsRetypeField = null;
	private JButton loadButton = null;
	private JTextField naeUserField = null;
	private JPasswordField naePasswordField = null;
	private JPasswordField naeRetypeField = null;
	private JTextField dbUserField = null;
	private JPasswordField dbPasswordField = null;
	private JPasswordField dbRetypeField = null;
	private JPasswordField passphraseField = null;
	private JPasswordField passphraseRetypeField = null;
	private JButton createButton = null;
	private JButton resetButton = null;
	/**
	 * One listener serves all three buttons and tells them apart by object identity with the event
	 * source.
	 */
	private ActionListener buttonListener =
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (e.getSource() == createButton)
				{
					createOrUpdateUser();
				}
				else if (e.getSource() == resetButton)
				{
					clearFields();
				}
				else if (e.getSource() == loadButton)
				{
					loadTsUser();
				}
			}
		};
	private PasswordContainer passwordContainer = null;

	/**
	 * The container is stored after the layout is built; the handlers only read it when a button
	 * fires, by which time it is set.
	 */
	CreateUpdateUserPanel(PasswordContainer pc)
	{
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		buildLayout();
		TitledBorder tb = BorderFactory.createTitledBorder("Create/Update a Token Service User");
		this.setBorder(tb);
		passwordContainer = pc;
	}

	private void buildLayout()
	{
		buildTsUserPanel();
		buildNaePanel();
		buildDbPanel();
		buildPassphrasePanel();
		buildButtonPanel();
	}

	private void buildButtonPanel()
	{
		JPanel tmp = new JPanel();
		tmp.setLayout(new FlowLayout());

		createButton = new JButton("Create");
		resetButton = new JButton("Reset");

		createButton.addActionListener(buttonListener);
		resetButton.addActionListener(buttonListener);

		// Enter on the focused Create button runs the same action as clicking it; Reset has no key
		// handler.
		createButton.addKeyListener(new KeyAdapter()
									{
										public void keyPressed(KeyEvent ke)
										{
											int code = ke.getKeyCode();
											if (code == KeyEvent.VK_ENTER)
											{
												createOrUpdateUser();
											}
										}
									}
									);
		tmp.add(createButton);
		tmp.add(resetButton);

		add(tmp);
	}

	private void buildTsUserPanel()
	{
		JPanel tmp = new JPanel();
		TitledBorder td = BorderFactory.createTitledBorder("Token Service User");
		tmp.setBorder(td);

		tmp.add(new JLabel("TS User:"));
		tsUserField = new JTextField(10);
		tmp.add(tsUserField);

		loadButton = new JButton("Load TS User");
		loadButton.addActionListener(buttonListener);
		tmp.add(loadButton);

		tmp.add(new JLabel("Password:"));
		tsPasswordField = new JPasswordField(10);
		tmp.add(tsPasswordField);

		tmp.add(new JLabel("Re-type Password:"));
		tsRetypeField = new JPasswordField(10);
		tmp.add(tsRetypeField);

		add(tmp);
	}
	private void buildNaePanel()
	{
		JPanel tmp = new JPanel();
		TitledBorder td = BorderFactory.createTitledBorder("NAE/DataSecure User");
		tmp.setBorder(td);

		tmp.add(new JLabel("NAE User:"));
		naeUserField = new JTextField(10);
		tmp.add(naeUserField);

		tmp.add(new JLabel("Password:"));
		naePasswordField = new JPasswordField(10);
		tmp.add(naePasswordField);

		tmp.add(new JLabel("Re-type Password:"));
		naeRetypeField = new JPasswordField(10);
		tmp.add(naeRetypeField);

		add(tmp);
	}
	private void buildDbPanel()
	{
		JPanel tmp = new JPanel();
		TitledBorder td = BorderFactory.createTitledBorder("Database User");
		tmp.setBorder(td);

		tmp.add(new JLabel("DB User:"));
		dbUserField = new JTextField(10);
		tmp.add(dbUserField);

		tmp.add(new JLabel("Password:"));
		dbPasswordField = new JPasswordField(10);
		tmp.add(dbPasswordField);

		tmp.add(new JLabel("Re-type Password:"));
		dbRetypeField = new JPasswordField(10);
		tmp.add(dbRetypeField);

		add(tmp);
	}
	private void buildPassphrasePanel()
	{
		JPanel tmp = new JPanel();
		TitledBorder td = BorderFactory.createTitledBorder("Persistent Passphrase");
		tmp.setBorder(td);
		tmp.setLayout(new BorderLayout());

		JPanel explainPanel = new JPanel();
		TitledBorder etd = BorderFactory.createTitledBorder("When to Use");
		explainPanel.setBorder(etd);
		explainPanel.setLayout(new BorderLayout());
		explainPanel.add(
				new JLabel("Set the persistent passphrase when the DrameTix/Ingrian JCE Provider has the following properties enabled:"),
				BorderLayout.NORTH
				);
		explainPanel.add(new JLabel("  Symmetric_Key_Cache_Enabled and Persistent_Cache_Enabled"), BorderLayout.CENTER);
		explainPanel.add(new JLabel("Note that these properties are not enabled by default."), BorderLayout.SOUTH);
		tmp.add(explainPanel, BorderLayout.NORTH);

		JPanel passphrasePanel = new JPanel();
		passphrasePanel.setLayout(new FlowLayout());
		passphrasePanel.add(new JLabel("Passphrase:"));
		passphraseField = new JPasswordField(10);
		passphrasePanel.add(passphraseField);

		passphrasePanel.add(new JLabel("Re-type Passphrase:"));
		passphraseRetypeField = new JPasswordField(10);
		passphrasePanel.add(passphraseRetypeField);

		tmp.add(passphrasePanel, BorderLayout.CENTER);

		add(tmp);
	}

	/**
	 * Checks the TS, NAE and DB groups in that order, then the passphrase; the first failure shows
	 * its own message, focuses the offending field and stops before the user store is touched.
	 */
	private boolean createOrUpdateUser()
	{
		if (!validateUserFields("Token Service", tsUserField, tsPasswordField, tsRetypeField) )
			return false;
		if (!validateUserFields("NAE", naeUserField, naePasswordField, naeRetypeField) )
			return false;
		if (!validateUserFields("DB", dbUserField, dbPasswordField, dbRetypeField) )
			return false;
		// Passing true lets both passphrase fields be empty, since the passphrase is optional,
		// while unequal values still fail.
		if (!validatePasswords("Persistent Passphrase", passphraseField, passphraseRetypeField, true))
			return false;

		LoginInfoPersistent lip = null;
		try
		{
			TSAUserManager tm = new TSAUserManager();
			String tsUser = tsUserField.getText();
			boolean update = false;
			// If the user exists, confirm this should be an update
			if (tm.hasUser(tsUser))
			{
				// The yes/no answer decides the path: declining returns without saving, and
				// accepting switches the success message to Updated.
				update = MsgBox.show("User Exists", "User, '" + tsUser + "', already exists.  Update?", true);
				if (!update)
					return false;
			}

			// The LoginInfoPersistent holds fresh password arrays taken from the fields, so the
			// finally block can blank them without touching the field contents.
			lip = new LoginInfoPersistent(naeUserField.getText(), naePasswordField.getPassword(),
										  dbUserField.getText(), dbPasswordField.getPassword(),
										  passphraseField.getPassword()
										 );
			tm.createOrUpdateUser(passwordContainer.getPassword(), tsUserField.getText(), tsPasswordField.getPassword(), lip, true);

			MsgBox.show(
						(update? "Updated ":"Created ") + "User",
						(update? "Updated" : "Created ") + " Token Service user, '" + tsUser + "'"
					   );
			// The form is emptied only after a successful save; on an error the entered values
			// stay for correction.
			clearFields();
		}
		catch (Exception e)
		{
			TSAException.printTsException(e);
			MsgBox.show("Error", e.getLocalizedMessage());
			return false;
		}
		finally
		{
			// Utils.clearObject blanks the passphrase and both NAE and DB passwords inside lip; it
			// ignores null, which covers the early returns and a failed construction.
			Utils.clearObject(lip);
		}

		return true;
	}

	/**
	 * Requires a non-empty user name that exists in the store, then decrypts all users' data with
	 * the admin password and copies the chosen user's NAE, DB and passphrase values into both
	 * entry and retype fields, leaving the TS password fields for the user to fill.
	 */
	public void loadTsUser()
	{
		String tsUser = tsUserField.getText();
		if (tsUser.length() == 0)
		{
			System.err.println("Enter a user name");
			MsgBox.show("Error", "Enter a user name");
			tsUserField.requestFocus();
			return;
		}

		LoginInfoPersistent lip = null;
		HashMap map = null;
		char[] passphraseChars = null;
		try
		{
			TSAUserManager tm = new TSAUserManager();
			if (!tm.hasUser(tsUser))
			{
				System.err.println("User doesn't exist: " + tsUser);
				MsgBox.show("Error Loading User", "Token Service User does not exist: " + tsUser);
				return;
			}

			// The map is keyed by token service user name with LoginInfoPersistent values; the
			// cast in the next line relies on that.
			map = tm.getAllUserData(passwordContainer.getPassword());
			lip = (LoginInfoPersistent)map.get(tsUser);

			naeUserField.setText(lip.getNaeUser());
			naePasswordField.setText(new String( lip.getNaePassword()));
			naeRetypeField.setText(new String( lip.getNaePassword()));

			dbUserField.setText(lip.getDbUser());
			dbPasswordField.setText(new String( lip.getDbPassword()));
			dbRetypeField.setText(new String( lip.getDbPassword()));

			passphraseChars = lip.getPersistentPassphrase();
			// The passphrase is optional; the passphrase fields are filled only when the user has
			// one, and emptied otherwise.
			if (passphraseChars != null)
			{
				passphraseField.setText(new String( passphraseChars));
				passphraseRetypeField.setText(new String(passphraseChars));
			}
			else
			{
				passphraseField.setText("");
				passphraseRetypeField.setText("");
			}
			System.out.println("Note: Token service user passwords are not stored.  Re-enter them in the edit controls.");
			tsPasswordField.requestFocus();

		}
		catch (TSAException tsa)
		{
			TSAGeneralException.printTsException(tsa);
			MsgBox.show("Error", tsa.getLocalizedMessage());
			return;
		}
		finally
		{
			// Blanks the chosen entry, every entry in the map and the passphrase copy, in that
			// order; each call ignores null, so an early failure is handled.
			Utils.clearObject(lip);
			Utils.clearObject(map);
			Utils.clearObject(passphraseChars);
		}
	}

	/**
	 * Rejects an empty user name first, then applies the stricter password check that forbids
	 * empty passwords.
	 */
	private boolean validateUserFields(String uType, JTextField user, JPasswordField pass, JPasswordField retype)
	{
		if (user.getText().length() == 0)
		{
			System.err.println("Enter a " + uType + " user name");
			MsgBox.show("Error", "Enter a " + uType + " user name");
			user.requestFocus();
			return false;
		}
		return validatePasswords(uType, pass, retype, false);
	}

	/**
	 * The message reflects the mode: for the NAE group with empty input not allowed it reads "NAE
	 * passwords do not match, or are zero length."; with empty allowed it ends right after
	 * "match".
	 */
	private boolean validatePasswords(String uType, JPasswordField pass, JPasswordField retype, boolean zeroLengthOK)
	{
		if (!GuiUtils.passwordsMatch(pass, retype, zeroLengthOK))
		{
			String errMsg = uType + " passwords do not match";
			if (zeroLengthOK)
			{
				errMsg += ".";
			}
			else
			{
				errMsg += ", or are zero length.";
			}
			System.err.println(errMsg);
			MsgBox.show("Error", errMsg);
			pass.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Resets every text and password field, including the token service name, so Reset and a
	 * successful save leave an empty form.
	 */
	private void clearFields()
	{
		tsUserField.setText("");
		tsPasswordField.setText("");
		tsRetypeField.setText("");
		naeUserField.setText("");
		naePasswordField.setText("");
		naeRetypeField.setText("");
		dbUserField.setText("");
		dbPasswordField.setText("");
		dbRetypeField.setText("");
		passphraseField.setText("");
		passphraseRetypeField.setText("");
	}
}
