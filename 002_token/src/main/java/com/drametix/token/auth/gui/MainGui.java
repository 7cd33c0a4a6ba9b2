/*
 * Builds the admin tool window, but only after the shared PasswordContainer reports a successful
 * admin login. On success it creates a tabbed frame holding six panels, then centers and shows it.
 * Every panel receives that same container. Two tabs reuse ModifyTokenServiceUserPanel, each with
 * a different IUpdateTokenServiceUser action.
 */
package com.drametix.token.auth.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Maingui
 * 
 *
 */
public final class MainGui {

	private JFrame frame = null;
	private JTabbedPane tabbedPane = null;
	
	private int tabCount = 6;
	
	private JPanel [] panels = null;
	
	public MainGui() {
		initialize();
	}
	
	private void initialize() {
		// tabbedPane is assigned only after login succeeds, so it doubles as the marker that the
		// window was already built.
		if (tabbedPane != null) {
			System.err.println("Already initialized!!! Fix your code!!!");
			return;
		}
		
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// One container is handed to every panel, so they share one cached admin password and one
		// timeout.
		PasswordContainer pc = new PasswordContainer(frame);
		
		// login(false) uses the first-time prompt text. On cancel or failure the frame is disposed
		// before it is ever shown, and no tabs are built.
		if(!pc.login(false)) {
			frame.dispose();
			return;
		}
		
		frame.setTitle("DrameTix Tokenization Authorization Tool");
		
		// The size must be set before centerOnScreen, which reads frame.getSize().
		frame.setSize(900, 400);
		
		tabbedPane = new JTabbedPane();
		
		// tabCount must equal the six panels assigned and the six addTab calls below.
		panels = new JPanel[tabCount];
		
		panels[0] = new ShowAllUsersPanel(pc); //All users
		panels[1] = new CreateUpdateUserPanel(pc); //Add/Update user
		panels[2] = new ModifyTokenServiceUserPanel(pc, new ResetTokenServiceUserPassword(pc)); //Reset password
		panels[3] = new ModifyTokenServiceUserPanel(pc, new DeleteUserPanel(pc)); //Delete user
		panels[4] = new ConsistencyCheckPanel(pc); //Consistency Check
		panels[5] = new PersistentPassphrasePanel(pc); //Persistent passphrase
		
		tabbedPane.addTab("All Users", panels[0]);
		tabbedPane.addTab("Create/Update User", panels[1]);
		tabbedPane.addTab("Reset User Password", panels[2]);
		tabbedPane.addTab("Delete User", panels[3]);
		tabbedPane.addTab("Consistency Check", panels[4]);
		tabbedPane.addTab("Persistent Passphrase", panels[5]);
		
		Container contentPane = frame.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(tabbedPane);
		
		centerOnScreen();
		
		frame.setVisible(true);
	}
	
	private void centerOnScreen() {
		Dimension screenSize = frame.getToolkit().getScreenSize();
		// For example, a 1920x1080 screen and a 900x400 frame give x = 960 - 450 = 510 and y = 360
		// - 200 = 160, placing the frame a third of the way down.
		frame.setLocation((screenSize.width/2)-(frame.getSize().width/2), (screenSize.height/3)-(frame.getSize().height/2));
	}
	
}
