package com.drametix.token.auth.gui;

import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAGeneralException;
import com.drametix.token.auth.TSAUserManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel to allow modifying of user ID's (resetting, deleting, etc.)
 * 
 *
 */
public final class ModifyTokenServiceUserPanel extends JPanel implements ComponentListener {

	private JList userList = null;
	private JButton actionButton = null;
	private JButton refreshButton = null;
	private JScrollPane scrollPane = null;
	
	private PasswordContainer passwordContainer = null;
	
	IUpdateTokenServiceUser serviceUser = null;
	
	private DefaultListModel listModel = null;
	
	/**
	 * Create a new panel that allows the user to update Token Service users in some fashion.
	 * 
	 * @param serviceUser The inteface that will provide "what does an update do?" functionality.
	 */
	public ModifyTokenServiceUserPanel(PasswordContainer passwordContainer, IUpdateTokenServiceUser serviceUser) {
		// serviceUser must be set before buildLayout, which calls its label, title and addControls
		// methods.
		this.serviceUser = serviceUser;
		this.passwordContainer = passwordContainer;
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); //Top-to-bottom layout
		
		buildLayout();

		setBorder(BorderFactory.createTitledBorder(this.serviceUser.getOutterGBTitle()));
		
		// The panel listens to itself, so each time its tab is shown the list is reloaded and the
		// admin password timeout restarts.
		this.addComponentListener(this);
	}
	
	/** 
	 * Build the UI
	 */
	private void buildLayout() {
		addUserListPanel();
		addButtonPanel();
	}
	
	/**
	 * Add the user section.
	 */
	private void addUserListPanel() {
		JPanel panel = new JPanel();
		
		//Add spacer
		this.add(Box.createRigidArea(new Dimension(0, 20)));
		
		panel.setMaximumSize(new Dimension(500, 125));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(serviceUser.getInnerGBTitle()));
		
		listModel = new DefaultListModel();
		
		userList = new JList(listModel);
		scrollPane = new JScrollPane(userList);
		panel.add(scrollPane);
		
		// addControls adds to the same X_AXIS panel, so the action's own controls sit to the right
		// of the list.
		serviceUser.addControls(panel);
		
		add(panel);
	}
	
	/**
	 * Add the buttons section
	 */
	private void addButtonPanel() {
		JPanel panel = new JPanel();
		
		actionButton = new JButton(serviceUser.getButtonActionLabel());
		refreshButton = new JButton("Refresh List");
		
		
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() == actionButton) {
					performAction();
				} else if(e.getSource() == refreshButton) {
					onRefreshClicked();
				}
			}
		};
		
		actionButton.addActionListener(al);
		refreshButton.addActionListener(al);
		
		panel.add(actionButton);
		panel.add(refreshButton);
		
		add(panel);
	}
	
	/**
	 * Refresh the user list from the ID's stored in the database.
	 */
	private void refreshUsers() {
		try {
			// The list is emptied first, so a failed fetch leaves it empty rather than stale.
			listModel.removeAllElements();
			
			TSAUserManager userMgr = new TSAUserManager();
			// displayAdmin decides whether the admin account is listed for this action.
			ArrayList userList = userMgr.getUsersList(serviceUser.displayAdmin());
			//Sort the list for display purposes
			Collections.sort(userList);
			
			for (Iterator iter = userList.iterator(); iter.hasNext();) {
				listModel.addElement(iter.next());
			}
		} catch (TSAGeneralException e) {
			TSAException.printTsException(e);
		}
	}

	/**
	 * Perform the action on all selected items in the list box.
	 */
	private void performAction() {
		int [] userIndices = userList.getSelectedIndices();
		
		if(userIndices.length == 0) {
			MsgBox.show("Error", "Please select a user to modify.");
			return;
		}
		
		try {
			TSAUserManager userMgr = new TSAUserManager();
			// Indices run from highest to lowest, so an action that removes its row from listModel
			// does not shift the rows still to be processed.
			for(int i=userIndices.length-1; i>=0; i--) {
				if(!serviceUser.doButtonAction(listModel, userIndices[i], userMgr)) {
					// A false result stops the remaining users and skips the refresh. Users
					// already processed keep their changes.
					return;
				}
			}
		} catch (TSAGeneralException e) {
			// An exception also stops the loop, but the list is still refreshed afterwards.
			TSAException.printTsException(e);
		}
		
		//Refresh the user list
		refreshUsers();
	}
	
	/**
	 * Refresh the list of user names that we have access to.
	 */
	private void onRefreshClicked() {
		refreshUsers();
	}

	/** Required by ComponentListener */
	public void componentHidden(ComponentEvent e) {
		
	}

	/** Required by ComponentListener */
	public void componentMoved(ComponentEvent e) {
		
	}

	/** Required by ComponentListener */
	public void componentResized(ComponentEvent e) {
		
	}

	/** Required by ComponentListener */
	public void componentShown(ComponentEvent e) {
		// Showing the tab counts as activity and restarts the admin password timeout.
		this.passwordContainer.resetTimer();
		refreshUsers();
	}
	
}
