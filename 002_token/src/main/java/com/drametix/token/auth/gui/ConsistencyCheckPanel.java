/*
 * Shows a panel that runs the user store's consistency check with the held admin password and
 * displays everything the check prints. During the check, System.out and System.err are swapped
 * for a stream that appends written bytes to a read-only text area, and they are restored
 * afterward. The check runs on the Check button and again each time the panel is shown, and
 * showing the panel also resets the password container's timer. The Clear button empties the area.
 */
package com.drametix.token.auth.gui;

import com.drametix.token.auth.TSAException;
import com.drametix.token.auth.TSAGeneralException;
import com.drametix.token.auth.TSAUserManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public final class ConsistencyCheckPanel extends JPanel implements ComponentListener
{
	private JTextArea outputArea = null;
	private JButton checkButton = null;
	private JButton clearButton = null;
	private PasswordContainer passwordContainer = null;
	/**
	 * Overriding both array writes turns each written chunk into text appended to outputArea
	 * instead of storing it in the wrapped byte buffer; outputArea must be built before anything
	 * is printed here.
	 */
	PrintStream capturePrintStream = new PrintStream(new FilterOutputStream(new ByteArrayOutputStream())
														{
															public void write(byte[] b) throws IOException
															{
																String aString = new String(b);
																outputArea.append(aString);
															}

															public void write(byte[] b, int off, int len)
															{
																String aString = new String(b, off , len);
																outputArea.append(aString);
															}
														}
												);
	/**
	 * Captured when the panel is created so runCheck can put the process-wide streams back after
	 * each check.
	 */
	PrintStream originalOut = System.out;
	PrintStream originalErr = System.err;

	public ConsistencyCheckPanel(PasswordContainer passwordContainer)
	{
		this.passwordContainer = passwordContainer;
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		buildLayout();
		addComponentListener(this);
	}

	private void buildLayout()
	{
		JPanel jpanel = new JPanel();

		this.add(Box.createRigidArea(new Dimension(0, 20)));

		jpanel.setLayout(new BorderLayout());

		TitledBorder title = BorderFactory.createTitledBorder("Check Consistency");
		jpanel.setBorder(title);
		outputArea = new JTextArea();
		outputArea.setEditable(false);
		Font font = new Font("Courier New", Font.PLAIN, 14);
		outputArea.setFont(font);
		jpanel.add(BorderLayout.CENTER, new JScrollPane(outputArea));
		checkButton = new JButton("Check Consistency");
		checkButton.addActionListener(new ActionListener()
										{
											public void actionPerformed(ActionEvent e)
											{
												runCheck();
											}
										}
								);

		JPanel tmp = new JPanel();
		tmp.add(BorderLayout.SOUTH, checkButton);
		clearButton = new JButton("Clear");
		clearButton.addActionListener(new ActionListener()
										{
											public void actionPerformed(ActionEvent e)
											{
												outputArea.setText("");
											}
										}
								);
		tmp.add(BorderLayout.SOUTH, clearButton);
		jpanel.add(BorderLayout.SOUTH, tmp);
		this.add(jpanel);
	}

	private void runCheck()
	{
		try
		{
			TSAUserManager tm = new TSAUserManager();
			// The redirection is process-wide, so anything printed to either stream while the
			// check runs, from any code, appears in the panel.
			System.setOut(capturePrintStream);
			System.setErr(capturePrintStream);
			tm.checkConsistency(passwordContainer.getPassword());
			System.setOut(originalOut);
			System.setErr(originalErr);
		}
		catch (TSAGeneralException e)
		{
			// Restored before the error is reported so whatever printTsException writes goes to
			// the original streams rather than the panel.
			System.setOut(originalOut);
			System.setErr(originalErr);
			TSAException.printTsException(e);
		}
	}

	public void componentHidden(ComponentEvent e)
	{
		;
	}

	public void componentMoved(ComponentEvent e)
	{
		;
	}

	public void componentResized(ComponentEvent e)
	{
		;
	}

	/**
	 * Each time the panel is shown it runs a fresh check, appending to earlier output because the
	 * area is only emptied by the Clear button.
	 */
	public void componentShown(ComponentEvent e)
	{
		passwordContainer.resetTimer();
		runCheck();
	}
}
