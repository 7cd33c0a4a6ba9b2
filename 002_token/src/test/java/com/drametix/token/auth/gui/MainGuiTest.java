/*
 * Drives the tool's Swing window end to end: each test seeds a temporary user store through
 * TSAUserManager, starts TokenServiceAuth.main while a background task answers the login dialogs,
 * then selects tabs, fills fields and presses buttons, and checks both the widgets and the store
 * read back through TSAUserManager. Widgets are touched only through edt, which waits on the event
 * dispatch thread. A test must start answer before the press that opens dialogs and wait on
 * answered after it, since press does not return until the button's action, dialogs included, is
 * over. The frame field holds the main window that start finds, and close uses it to stop the
 * admin password timer.
 */
package com.drametix.token.auth.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.drametix.token.auth.LoginInfoPersistent;
import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAUserManager;
import com.drametix.token.auth.TokenServiceAuth;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledIf;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TokenServiceAuth window, started through the tool's main and worked as a person would:
 * dialogs are answered by typing into their password fields and pressing their buttons, tabs are
 * selected and the panels' buttons pressed. Needs a display (run under xvfb-run); skipped without.
 */
@DisabledIf("java.awt.GraphicsEnvironment#isHeadless")
public class MainGuiTest {

	/**
	 * The admin password: storeWithUsers creates the admin with it, and login replies and direct
	 * store checks pass it.
	 */
	static final String ADMIN = "adminpw";

	/**
	 * A fresh directory for each test, so every test begins with a store that has no admin and no
	 * users.
	 */
	@TempDir
	Path store;

	/**
	 * Set by start; stays null when a test fails before the window shows, which close checks.
	 */
	JFrame frame;

	@BeforeEach
	void storeHere() {
		// Points the store at this test's directory before main or TSAUserManager reads it.
		System.setProperty("StorageLocation", store.toString());
		// Keeps any UseGUI setting from an earlier test out of this one.
		System.clearProperty("UseGUI");
	}

	@AfterEach
	void close() throws Exception {
		// The timer is reached through the frame, so it is stopped only once start has found one;
		// stopping it first keeps it from firing a re-login dialog while windows are disposed.
		if (frame != null) {
			Timer t = timer();
			if (t != null) {
				t.stop();
			}
		}
		// Disposes every window, dialogs included, so that the next test's start and nextDialog
		// see none of this test's windows.
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		System.clearProperty("StorageLocation");
	}

	// ---- the person at the window ----

	record Reply(String button, String... typed) {
	}

	/**
	 * The typed strings go into the dialog's password fields in order; none means the button is
	 * pressed on an unchanged dialog.
	 */
	static Reply reply(String button, String... typed) {
		return new Reply(button, typed);
	}

	/**
	 * Answers the next dialogs in turn: types into each one's password fields and presses the
	 * named button. Yields the text each dialog showed.
	 */
	static CompletableFuture<List<String>> answer(Reply... replies) {
		// Runs on the common pool, not the event thread, so it can wait for a dialog while the
		// event thread is busy showing it.
		return CompletableFuture.supplyAsync(() -> {
			List<String> shown = new ArrayList<>();
			// Identity set: a dialog just answered may still be showing until its queued click
			// runs, and it must not be picked a second time.
			Set<Window> done = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Reply r : replies) {
				Dialog d = nextDialog(done);
				done.add(d);
				edt(() -> {
					List<JPasswordField> fields = all(d, JPasswordField.class);
					// The i-th typed string fills the i-th password field in tree order; more
					// strings than fields throws and fails the future.
					for (int i = 0; i < r.typed().length; i++) {
						fields.get(i).setText(r.typed()[i]);
					}
					// All the dialog's labels joined with spaces, which tests then search with
					// contains.
					shown.add(all(d, JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining(" ")));
				});
				JButton b = button(d, r.button());
				// Queued and not waited for: if the click opens the next dialog, it would not
				// finish until that dialog is answered, which only this loop does.
				SwingUtilities.invokeLater(b::doClick);
			}
			return shown;
		});
	}

	/**
	 * Polls the window list every 50 ms for up to 20 seconds for a showing dialog not yet
	 * answered.
	 */
	static Dialog nextDialog(Set<Window> done) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && !done.contains(w)) {
					return (Dialog) w;
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and falls through to the failure below.
				break;
			}
		}
		throw new AssertionError("no dialog appeared");
	}

	/**
	 * Waits up to 30 seconds for all replies; the empty task that follows returns only after
	 * events queued so far, the last click among them, have run.
	 */
	static List<String> answered(CompletableFuture<List<String>> replies) throws Exception {
		List<String> shown = replies.get(30, TimeUnit.SECONDS);
		edt(() -> {
		});
		return shown;
	}

	/**
	 * Wraps invokeAndWait's checked exceptions so lambdas can call it; it must not be called from
	 * the event thread itself.
	 */
	static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Depth first, parent before children, so list indexes follow the component tree order that
	 * the tests rely on, as in f.get(3) for the second form field group.
	 */
	static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	/**
	 * Matches the text exactly, so "OK" and "Ok" are different buttons.
	 */
	static JButton button(Component c, String text) {
		return all(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	/** Presses the button; returns when its action is over, dialogs it opened included. */
	static void press(Component c, String text) {
		JButton b = button(c, text);
		edt(b::doClick);
	}

	static void type(JTextField f, String text) {
		edt(() -> f.setText(text));
	}

	// ---- the program ----

	/** Starts the tool as `java TokenServiceAuth` does and logs in with the given replies. */
	JFrame start(Reply... login) throws Exception {
		// Answering starts before main, because main does not return until the login dialogs are
		// answered.
		CompletableFuture<List<String>> replies = answer(login);
		TokenServiceAuth.main(new String[0]);
		answered(replies);
		// The last showing frame wins; with none, frame stays null and the assert fails.
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing()) {
				frame = (JFrame) f;
			}
		}
		assertNotNull(frame, "the main window is showing");
		return frame;
	}

	JFrame startLoggedIn() throws Exception {
		// One password field and an "OK" button, as shown once an admin exists.
		return start(reply("OK", ADMIN));
	}

	Container tab(String title) {
		JTabbedPane tabs = all(frame, JTabbedPane.class).get(0);
		// An unknown title gives -1 from indexOfTab and getComponentAt then throws; the empty task
		// lets listeners run by the selection finish before the test reads the panel.
		edt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
		edt(() -> {
		});
		return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
	}

	/** What the admin password timer runs when its five minutes are up. */
	void timeOut(Reply relogin) throws Exception {
		// Calls the timer's listeners at once instead of waiting the five minutes; the re-login
		// dialog they open is answered by relogin.
		Timer t = timer();
		CompletableFuture<List<String>> replies = answer(relogin);
		edt(() -> {
			for (ActionListener l : t.getActionListeners()) {
				l.actionPerformed(new ActionEvent(t, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		assertTrue(answered(replies).get(0).contains("Admin password timed-out"));
	}

	Timer timer() throws Exception {
		JTabbedPane tabs = all(frame, JTabbedPane.class).get(0);
		// Reads the private field passwordContainer of the first tab's component, then its
		// timeoutTimer.
		return (Timer) field(field(tabs.getComponentAt(0), "passwordContainer"), "timeoutTimer");
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses, and throws
	 * NoSuchFieldException otherwise.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * For user "alice" this stores password "alicepw" with nae user "naealice", nae password
	 * "naealicepw", db user "dbalice", db password "dbalicepw" and passphrase "phrasealice".
	 */
	static void storeWithUsers(String... users) throws Exception {
		TSAUserManager m = new TSAUserManager();
		m.createInitialUser(ADMIN.toCharArray());
		for (String u : users) {
			m.createOrUpdateUser(ADMIN.toCharArray(), u, (u + "pw").toCharArray(), new LoginInfoPersistent("nae" + u,
					("nae" + u + "pw").toCharArray(), "db" + u, ("db" + u + "pw").toCharArray(), ("phrase" + u).toCharArray()), true);
		}
	}

	/**
	 * Fails with TSAException on a wrong password or unknown user, as resetAUsersPassword and
	 * deleteAUser check.
	 */
	static LoginInfoPersistent login(String user, String password) throws Exception {
		return new TSAUserManager().getLoginInfoPersistentForUser(user, password.toCharArray());
	}

	/**
	 * Finds the user's row by the first column; table rows are not in a fixed order.
	 */
	static int row(JTable table, String user) {
		for (int i = 0; i < table.getRowCount(); i++) {
			if (user.equals(table.getValueAt(i, 0))) {
				return i;
			}
		}
		throw new AssertionError("no row for " + user);
	}

	// ---- the jobs ----

	@Test
	void firstRunCreatesTheAdminAndOpensTheWindow() throws Exception {
		// An empty store asks for a new admin password twice and has an "Ok" button.
		start(reply("Ok", ADMIN, ADMIN));
		new TSAUserManager().validateAdminUser(ADMIN.toCharArray());
		JTabbedPane tabs = all(frame, JTabbedPane.class).get(0);
		assertEquals(6, tabs.getTabCount());
		assertEquals("Persistent Passphrase", tabs.getTitleAt(5));
	}

	@Test
	void allUsersListsMaskedAndShowsOneUsersPasswords() throws Exception {
		storeWithUsers("alice", "bob");
		startLoggedIn();
		Container panel = tab("All Users");
		JTable table = all(panel, JTable.class).get(0);
		// Two users were stored besides the admin, and the admin row is left out.
		assertEquals(2, table.getRowCount(), "admin is not listed");
		int alice = row(table, "alice");
		assertEquals("naealice", table.getValueAt(alice, 1));
		assertEquals("**********", table.getValueAt(alice, 2));

		edt(() -> table.setRowSelectionInterval(alice, alice));
		// A wrong password gives an error dialog with only a button; the row stays masked.
		CompletableFuture<List<String>> replies = answer(reply("OK", "wrongpw"), reply("OK"));
		press(panel, "Show User Passwords");
		answered(replies);
		assertEquals("**********", table.getValueAt(alice, 2));

		replies = answer(reply("OK", "alicepw"));
		press(panel, "Show User Passwords");
		assertTrue(answered(replies).get(0).contains("Enter alice's Password"));
		assertEquals("naealicepw", table.getValueAt(alice, 2));
		assertEquals("dbalice", table.getValueAt(alice, 3));
		assertEquals("dbalicepw", table.getValueAt(alice, 4));
		assertEquals("phrasealice", table.getValueAt(alice, 5));
		// Only the selected row is revealed; bob's stays masked.
		assertEquals("*******", table.getValueAt(row(table, "bob"), 4));
	}

	@Test
	void createThenLoadAndUpdateAUser() throws Exception {
		storeWithUsers();
		startLoggedIn();
		Container panel = tab("Create/Update User");
		List<JTextField> f = all(panel, JTextField.class);
		// Values in form order: user, password and retype, then nae user, nae password and retype,
		// db user, db password and retype, passphrase and retype.
		String[] values = {"carol", "carolpw", "carolpw", "naeC", "naeCpw", "naeCpw", "dbC", "dbCpw", "dbCpw", "phraseC", "phraseC"};
		for (int i = 0; i < values.length; i++) {
			type(f.get(i), values[i]);
		}
		CompletableFuture<List<String>> replies = answer(reply("OK"));
		press(panel, "Create");
		assertTrue(answered(replies).get(0).contains("Created  Token Service user, 'carol'"));
		LoginInfoPersistent carol = login("carol", "carolpw");
		assertEquals("naeC", carol.getNaeUser());
		assertEquals("dbCpw", new String(carol.getDbPassword()));
		assertEquals("phraseC", new String(carol.getPersistentPassphrase()));
		assertEquals("", f.get(0).getText(), "the form is cleared");

		type(f.get(0), "carol");
		// Loading needs no password; fields left untyped afterwards keep the loaded values, as dbC
		// below shows.
		press(panel, "Load TS User");
		assertEquals("naeC", f.get(3).getText());
		assertEquals("dbCpw", new String(((JPasswordField) f.get(7)).getPassword()));
		type(f.get(3), "naeC2");
		type(f.get(1), "carolpw2");
		type(f.get(2), "carolpw2");
		// The first dialog confirms the update of an existing user, the second reports it.
		replies = answer(reply("OK"), reply("OK"));
		press(panel, "Create");
		List<String> shown = answered(replies);
		assertTrue(shown.get(0).contains("User, 'carol', already exists.  Update?"));
		assertTrue(shown.get(1).contains("Updated Token Service user, 'carol'"));
		carol = login("carol", "carolpw2");
		assertEquals("naeC2", carol.getNaeUser());
		assertEquals("dbC", carol.getDbUser());
		assertEquals("phraseC", new String(carol.getPersistentPassphrase()));
	}

	@Test
	void loadingAUserWithoutAPassphraseEmptiesThePassphraseFields() throws Exception {
		// Dave is stored with no passphrase at all.
		storeWithUsers("alice");
		new TSAUserManager().createOrUpdateUser(ADMIN.toCharArray(), "dave", "davepw".toCharArray(),
				new LoginInfoPersistent("naeD", "naeDpw".toCharArray(), "dbD", "dbDpw".toCharArray()), true);
		startLoggedIn();
		Container panel = tab("Create/Update User");
		List<JTextField> f = all(panel, JTextField.class);
		// Alice is loaded first so her passphrase fills the fields; loading dave must empty them,
		// or Create would save hers for him.
		type(f.get(0), "alice");
		press(panel, "Load TS User");
		type(f.get(0), "dave");
		press(panel, "Load TS User");
		type(f.get(1), "davepw");
		type(f.get(2), "davepw");
		CompletableFuture<List<String>> replies = answer(reply("OK"), reply("OK"));
		press(panel, "Create");
		answered(replies);
		assertEquals("", new String(login("dave", "davepw").getPersistentPassphrase()));
	}

	@Test
	void resetAUsersPassword() throws Exception {
		storeWithUsers("alice");
		startLoggedIn();
		Container panel = tab("Reset User Password");
		JList<?> users = all(panel, JList.class).get(0);
		// Unlike All Users and Delete User, this list includes the admin, first.
		assertEquals(List.of("admin", "alice"), List.of(users.getModel().getElementAt(0), users.getModel().getElementAt(1)));
		edt(() -> users.setSelectedValue("alice", false));
		List<JPasswordField> f = all(panel, JPasswordField.class);
		type(f.get(0), "alicepw2");
		type(f.get(1), "alicepw2");
		// No answer is started, as setting the password opens no dialog here.
		press(panel, "Set Password");
		assertEquals("naealice", login("alice", "alicepw2").getNaeUser());
		assertThrows(TSAException.class, () -> login("alice", "alicepw"));
	}

	@Test
	void deleteAUser() throws Exception {
		storeWithUsers("alice", "bob");
		startLoggedIn();
		Container panel = tab("Delete User");
		JList<?> users = all(panel, JList.class).get(0);
		// Only the two stored users are offered.
		assertEquals(2, users.getModel().getSize(), "admin is not offered");
		edt(() -> users.setSelectedValue("bob", false));
		press(panel, "Delete User");
		assertEquals(1, users.getModel().getSize());
		assertEquals("alice", users.getModel().getElementAt(0));
		assertEquals(List.of("alice"), new TSAUserManager().getUsersList());
		assertThrows(TSAException.class, () -> login("bob", "bobpw"));
	}

	@Test
	void consistencyCheckRunsWhenShownAndOnTheButton() throws Exception {
		storeWithUsers("alice");
		startLoggedIn();
		Container panel = tab("Consistency Check");
		JTextArea output = all(panel, JTextArea.class).get(0);
		// tab() waited for the check that runs when the tab is shown, so its output is already
		// there.
		assertTrue(output.getText().contains("User, 'alice' has an entry in the data container. Ok."), output.getText());
		assertTrue(output.getText().contains("No problems detected."));
		press(panel, "Clear");
		press(panel, "Check Consistency");
		assertTrue(output.getText().contains("No problems detected."));
	}

	@Test
	void setAndClearThePersistentPassphrase() throws Exception {
		storeWithUsers("alice");
		startLoggedIn();
		Container panel = tab("Persistent Passphrase");
		List<JTextField> f = all(panel, JTextField.class);
		// Text fields in tree order: status, current passphrase, new passphrase, retype.
		JTextField status = f.get(0), current = f.get(1), phrase = f.get(2), retype = f.get(3);
		assertEquals("No", status.getText());
		assertTrue(button(panel, "Set").isEnabled());
		assertFalse(button(panel, "Change").isEnabled() || button(panel, "Clear").isEnabled());

		type(phrase, "globalPP");
		type(retype, "other");
		CompletableFuture<List<String>> replies = answer(reply("OK"));
		press(panel, "Set");
		// A mismatch is reported in a dialog and the store is left unchanged.
		assertTrue(answered(replies).get(0).contains("don't match"));
		assertFalse(new TSAUserManager().isPersistentPassphraseSet(ADMIN.toCharArray()));

		type(retype, "globalPP");
		// A match sets it with no dialog, and existing users get it as well.
		press(panel, "Set");
		assertEquals("Yes", status.getText());
		assertEquals("globalPP", current.getText());
		assertFalse(button(panel, "Set").isEnabled());
		assertTrue(button(panel, "Change").isEnabled() && button(panel, "Clear").isEnabled());
		assertEquals("globalPP", new String(new TSAUserManager().getPersistentPassphrase(ADMIN.toCharArray())));
		assertEquals("globalPP", new String(login("alice", "alicepw").getPersistentPassphrase()));

		replies = answer(reply("OK"));
		press(panel, "Clear");
		// Clearing asks first and leaves users with a null passphrase, unlike dave's empty one.
		assertTrue(answered(replies).get(0).contains("Remove the persistent passphrase from all users?"));
		assertEquals("No", status.getText());
		assertEquals("", current.getText());
		assertFalse(new TSAUserManager().isPersistentPassphraseSet(ADMIN.toCharArray()));
		assertNull(login("alice", "alicepw").getPersistentPassphrase());
	}

	@Test
	void timeoutClearsTheShownPasswordsAndAsksForTheAdminPasswordAgain() throws Exception {
		storeWithUsers("alice");
		// Set before start, so the Persistent Passphrase tab shows it when opened.
		new TSAUserManager().setPersistentPassphrase(ADMIN.toCharArray(), "globalPP".toCharArray());
		startLoggedIn();
		Container users = tab("All Users");
		JTable table = all(users, JTable.class).get(0);
		// Row 0 is alice, the only listed user.
		edt(() -> table.setRowSelectionInterval(0, 0));
		CompletableFuture<List<String>> replies = answer(reply("OK", "alicepw"));
		press(users, "Show User Passwords");
		answered(replies);
		assertEquals("naealicepw", table.getValueAt(0, 2));

		timeOut(reply("OK", ADMIN));
		assertEquals("**********", table.getValueAt(0, 2));
		assertEquals("*********", table.getValueAt(0, 4));
		assertEquals("********", table.getValueAt(0, 5));

		Container phrase = tab("Persistent Passphrase");
		List<JTextField> f = all(phrase, JTextField.class);
		assertEquals("globalPP", f.get(1).getText());
		type(f.get(2), "typed");
		type(f.get(3), "typed");
		// A second timeout also empties what was typed but not yet set.
		timeOut(reply("OK", ADMIN));
		assertEquals("", f.get(1).getText());
		assertEquals("", f.get(2).getText());
		assertEquals("", f.get(3).getText());
		// Re-login leaves the admin password as it was.
		new TSAUserManager().validateAdminUser(ADMIN.toCharArray());
	}
}
