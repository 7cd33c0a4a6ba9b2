/*
 * Compares the contents of two password fields, optionally rejecting empty input, so a value must
 * be retyped identically to be accepted.
 */
package com.drametix.token.auth.gui;

import java.util.Arrays;

import javax.swing.JPasswordField;

public final class GuiUtils
{
	static boolean passwordsMatch(JPasswordField pf1, JPasswordField pf2, boolean zeroLengthOK)
	{
		char[] ar1 = pf1.getPassword();
		char[] ar2 = pf2.getPassword();
		
		if (!zeroLengthOK && (ar1.length == 0 || ar2.length == 0))
		{
			return false;
		}
		else if (Arrays.equals(ar1, ar2))
		{
			return true;
		}
		else
			return false;
	}
}
