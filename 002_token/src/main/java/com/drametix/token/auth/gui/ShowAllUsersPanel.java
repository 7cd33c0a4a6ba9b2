package com.drametix.token.auth.gui;

import com.drametix.token.auth.LoginInfoPersistent;
import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAGeneralException;
import com.drametix.token.auth.TSAUserManager;
import com.drametix.token.auth.TokenServiceAuth;
import com.drametix.token.auth.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * <p>Description: Creates a GUI for listing all Token Service users</p>
 */

public final class ShowAllUsersPanel extends JPanel
    implements ComponentListener, Observer {


  /**
   * Main constructor. Creates a new ShowAllUsersPanel
   * @param container The password container this panel observes. When the
   * password container notifies its observers, the passwords
   * in the table are masked.
   */
  ShowAllUsersPanel(PasswordContainer container) {

    super(new BorderLayout());

    passwordContainer  = container;
    // Registering here is what lets update() mask the table whenever the container notifies its
    // observers.
    passwordContainer.addObserver(this);

    // The table model is built before the buttons that act on it are added.
    initTable();
    addButtonPanel();

    // listener for this tab
    addComponentListener(this);

  }// end constructor






  /**
   * Creates the button below the panel
   */
  private void addButtonPanel() {

    JPanel buttonPanel = new JPanel();

    JButton showUserPasswordsB = new JButton("Show User Passwords");
    buttonPanel.add(showUserPasswordsB);
    showUserPasswordsB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        revealPasswords();
      }
    });


    JButton hideAllPasswordsB = new JButton("Hide All Passwords");
    hideAllPasswordsB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        maskPasswords();
      }
    });
    buttonPanel.add(hideAllPasswordsB);

    add(BorderLayout.SOUTH, buttonPanel);

  }// end addButtonPanel






  /**
   * Prompts for a password and re-displays the passwords entered
   * for the selected user. If no user is selected a warning
   * is displayed.
   */
  private void revealPasswords() {

    //see which user is selected
    int row = table.getSelectedRow();
    // getSelectedRow returns -1 when no row is selected.
    if ( row < 0 ) {
      MsgBox.show("Error", "Select a Token Service user");
      return;
    }
    // Column 0 holds the Token Service username, which is the key from getAllUserData.
    String username = (String) tableModel.getValueAt(row, 0);
    System.out.println("Getting info for user: " + username);

    // prompt for user's pwd
    PasswordDialog pd = new PasswordDialog(null,
        "Get Login Info",
        "  Enter " + username + "'s Password:  ");
    char[] passwd = pd.getPassword();
    // A cancel, or a null or empty password, returns before any lookup, so nothing needs clearing.
    if ( pd.didCancel() || passwd == null || passwd.length == 0 ) {
      System.out.println("Cancelled");
      return;
    }

    // Declared outside the try so the finally block can clear it. It is still null here if the
    // lookup threw.
    LoginInfoPersistent persistent = null;

    try {

      TokenServiceAuth tsa = new TokenServiceAuth();
      persistent = tsa.getLoginInfoPersistentForUser(username, passwd);
      // Only columns 2, 4 and 5 (the NAE password, DB password and persistent passphrase) are
      // overwritten. The user name columns stay as loaded.
      tableModel.setValueAt(new String(persistent.getNaePassword()), row, 2);
      tableModel.setValueAt(new String(persistent.getDbPassword()), row, 4);
      char[] passphrase = persistent.getPersistentPassphrase();
      // With no passphrase, column 5 keeps its loaded value, which is an empty string.
      if ( passphrase != null ) {
        tableModel.setValueAt(new String(passphrase), row, 5);
      }


    }
    catch(TSAException e) {
      TSAGeneralException.printTsException(e);
      MsgBox.show("Error", e.getLocalizedMessage());
    }



    finally {

      // clear content from memory
      Utils.clearObject(passwd);
      // This runs on success and on failure, so the typed password and the looked-up record are
      // cleared either way.
      Utils.clearObject(persistent);

    }



  }// end revealPasswords





  /**
   * Clears the passwords from the table. Their length in * is used.
   */
  private void maskPasswords() {

    // The dot matches any character except line terminators, so "abc1" becomes "****" and keeps
    // its length. Masking an already masked or empty cell changes nothing.
    for ( int i = 0; i < tableModel.getRowCount(); i++ ) {

      String newNAEPasswd = ((String)tableModel.getValueAt(i, 2)).
          replaceAll(".", "*");
      String newDBPasswd = ((String) tableModel.getValueAt(i, 4)).
          replaceAll(".", "*");
      // The cast needs a non-null String in column 5. loadUsers stores "" when there is no
      // passphrase.
      String persistentPasswd = ((String) tableModel.getValueAt(i, 5)).
          replaceAll(".", "*");
      tableModel.setValueAt(newNAEPasswd, i, 2);
      tableModel.setValueAt(newDBPasswd, i, 4);
      tableModel.setValueAt(persistentPasswd, i, 5);
    }

  }// end maskPasswords








  /**
   * Sets up the "table" of user information and adds it
   * to this panel
   */
  private void initTable() {

    //**** create the table *****

    // model
    tableModel = new DefaultTableModel() {

      // No cell is editable, so passwords change only through reveal and mask.
      public boolean isCellEditable(int row, int col) { return false; }
    };
    // columns
    String[] names = { "Token Service User", "NAE User", "NAE Password", "DB User", "DB Password", "Persistent Passphrase" };
    for ( int i = 0; i < names.length; i++ ) {
      tableModel.addColumn(names[i]);
    }
    table = new JTable(tableModel);
    table.setPreferredScrollableViewportSize(new Dimension(500, 700));
    // With single selection, revealPasswords always acts on exactly one row.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // double clicking reveals the passwords of the selected user
    table.addMouseListener(new MouseAdapter() {

      public void mouseClicked(MouseEvent me) {

        // A single click only selects the row. The second click of a double click reveals the
        // passwords for that row.
        if ( me.getClickCount() == 2 ) {

          revealPasswords();

        } // end if
      } // end mouseClicked
    });

    // lay out the table
    add(BorderLayout.CENTER, new JScrollPane(table));

  }// end initTable







  /**
   * Loads the user information table with columns of username,
   * NAE username, NAE password, DB username, DB password and
   * persistent passphrase
   */
  private void loadUsers() {



    HashMap users = null;
    LoginInfoPersistent person = null;
    TSAUserManager userManager = null;
    Object[] rowData = null;

    try {

      userManager = new TSAUserManager();
      // Any failure here aborts before a row is added, and the message is shown.
      users       = userManager.getAllUserData(passwordContainer.getPassword());

    }

    // abort
    catch(Exception e) {
      MsgBox.show("Error", e.getLocalizedMessage());
      TSAException.printTsException(e);
      return;
    }

    // One array is reused for every row. DefaultTableModel.addRow copies it into a new Vector, so
    // later writes do not touch rows already added.
    rowData = new Object[table.getColumnCount()];


    // populate table
    for( Iterator i = users.entrySet().iterator(); i.hasNext(); ) {


      // startup/null out
      person = null;


      try {

        Map.Entry curEntry = (Map.Entry) i.next();
        person        = (LoginInfoPersistent)curEntry.getValue();
        rowData[0]    = curEntry.getKey();
        rowData[1]    = person.getNaeUser();
        rowData[2]    = new String(person.getNaePassword());
        // The plain password exists only briefly. The table only ever receives the masked form.
        rowData[2]    = ((String)rowData[2]).replaceAll(".", "*");

        rowData[3]    = person.getDbUser();
        rowData[4]    = new String(person.getDbPassword());
        rowData[4]    = ((String)rowData[4]).replaceAll(".", "*");

        // masking persistent password
        if ( person.getPersistentPassphrase() != null ) {
          rowData[5] = new String(person.getPersistentPassphrase());
          rowData[5]    = ((String)rowData[5]).replaceAll(".", "*");
        }
        else {
          // An empty string rather than null, so maskPasswords can cast and mask column 5 for
          // every row.
          rowData[5] = "";
        }

        tableModel.addRow(rowData);

      } // end try adding user data

      finally {
        Utils.clearObject(person);
      }

    } // end for each user

    // Clears the whole result map once all rows are built.
    Utils.clearObject(users);

  }// end loadUsers





  // **************************************************************************
  // **************************************************************************
  // *************  COMPONENT LISTENERS  **************************************
  // **************************************************************************
  // **************************************************************************

  public void componentMoved(ComponentEvent e) {
  }// end componentMoved

  public void componentResized(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {

    passwordContainer.resetTimer();

    // Users are reloaded each time the tab is shown. componentHidden empties the table, so rows do
    // not pile up.
    loadUsers();

  }// end componentShown

  public void componentHidden(ComponentEvent e) {

    //clear the table
    int count = tableModel.getRowCount();
    for(int i = 0; i < count; i++) {
      // The count is taken before the loop because getRowCount shrinks as rows are removed.
      // Removing row 0 count times empties the table.
      tableModel.removeRow(0);
    }

  }// end componentHidden







  /**
   * Called when the password container notifies its observers.
   * The password fields in the table are masked
   * @param o ignored
   * @param arg ignored
   */
  public void update(Observable o, Object arg) {

    // Masks every row, whatever the notification carries.
    maskPasswords();

  }// end update




  /********* ATTRIBUTES **********/


  private PasswordContainer   passwordContainer  = null;
  private JTable              table              = null;
  private DefaultTableModel   tableModel         = null;



}// end class
