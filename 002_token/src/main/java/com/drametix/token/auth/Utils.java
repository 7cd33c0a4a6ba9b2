package com.drametix.token.auth;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for random data, console input, validation and clearing of sensitive arrays and
 * records, plus a few instance helpers.
 */
public final class Utils
{
	public Utils()
	{
		;
	}

	/**
	 * This method returns the requested number of random bytes
	 */
	public byte[] getRandomData(int numBytes) throws TSAGeneralException
	{
		try
		{
			// Any failure, including an unavailable algorithm or a negative numBytes, is wrapped
			// in TSAGeneralException.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			byte[] rval = new byte[numBytes];
			sr.nextBytes(rval);
			return rval;
		}
		catch (Exception e)
		{
			throw new TSAGeneralException(e);
		}
	}

	public boolean isValidDirectory(String dir)
	{
		boolean rval = false;
		
		// Returns true only for a non-blank path that is an existing, writable directory.
		if (dir != null && dir.trim().length() != 0)
		{
			File d = new File(dir);
			if (d != null && d.isDirectory() && d.canWrite())
				rval = true;
		}
		
		return rval;
	}

	public String getJarDirectory() throws TSAGeneralException
	{
		boolean dbg = debugLevel();
		// The code-source location is URL-encoded, so spaces in the path arrive as %20.
		String baseDirectory = (this.getClass()).getProtectionDomain().getCodeSource().getLocation().getPath();
		// Change any %20 for ' ' in the path
		baseDirectory =	baseDirectory.replaceAll("%20", " ").trim();
		if (dbg)
			System.out.println("baseDirectory: " + baseDirectory);

		// Strip a trailing versioned jar file name from the path
		String path = baseDirectory.replaceAll("[a-zA-Z]*-[0-9].[0-9].[0-9].[0-9][0-9][0-9].jar$", "");
		if (dbg)
		{
			System.out.println("baseDirectory minus .jar: " + path);
		}
		// Adjust path to have a separator at the end...
		if (!path.endsWith("/") && !path.endsWith("\\"))
			path += "/";

		if (dbg)
			System.out.println("jar directory: " + path);
		return path;
	}

	/**
	 * Get input from the keyboard
	 * @return A character array containing the information typed by the user up to the return from the keyboard, or null at the end of input
	 * @throws TSAAccountAccessException Will throw this exception if throwOnInvalidInput is set and no characters were entered
	 * @throws TSAGeneralException Will throw if an IO error occurs
	 */
	public static char[] getInputChars(boolean throwOnInvalidInput) throws TSAAccountAccessException, TSAGeneralException
	{
		char[] source = null;
		char[] rval = null;
		
		BufferedReader brin = new BufferedReader(new InputStreamReader(System.in));
		try
		{
			// A single read of at most 256 characters; input beyond what this one call returns is
			// not read.
			source = new char[256];
			int len = brin.read(source);
			if (len == -1)
				return null;
			// Up to two trailing line-end characters are dropped, so "abc\r\n" (len 5) becomes
			// "abc" (len 3).
			if (len > 0)
			{
				if (source[len - 1] == '\n' || source[len - 1] == '\r')
				{
					len--;
				}
			}

			if (len > 0)
			{
				if (source[len - 1] == '\n' || source[len - 1] == '\r')
				{
					len--;
				}
			}

			rval = new char[len];
			System.arraycopy(source, 0, rval, 0, len);

			// The read buffer is blanked so only rval holds the typed characters; the caller owns
			// rval and should clear it.
			clearObject(source);

			// A bare Enter yields a zero-length array, which throws only when throwOnInvalidInput
			// is set.
			if (throwOnInvalidInput)
				validateCredential(rval);
		}
		catch (IOException e)
		{
			throw new TSAGeneralException(e);
		}
		
		return rval;
	}
	
	public String getInputString()
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try
		{
			// Returns null at end of input, or "" after printing an IO error.
			return br.readLine();
		}
		catch (IOException e)
		{
			System.err.println(e.getLocalizedMessage());
			return "";
		}
	}
	
	public void validateCredentials(String usr, char[] pwd) throws TSAAccountAccessException
	{
		// A user name of only whitespace is rejected; the password is checked for length only.
		if (usr == null || usr.trim().length() == 0)
		{
			throw new TSAAccountAccessException("Invalid user.");
		}
		if (pwd == null || pwd.length == 0)
		{
			throw new TSAAccountAccessException("Invalid password.");
		}
	}

	/**
	 * Verifies that the supplied credential, either a user name or a password, that the ptr is not null, and the supplied array has greater than 0 bytes
	 * @param candidate The input from the keyboard
	 * @throws TSAAccountAccessException Throws if the array is null, or length is <=0
	 */
	public static void validateCredential(char[] candidate) throws TSAAccountAccessException
	{
		if (candidate == null || candidate.length == 0)
		{
			throw new TSAAccountAccessException();
		}
	}
	
	/**
	 * Clears a character array
	 * @param ptr The object to be cleared
	 */
	public static void clearObject(char[] ptr)
	{
		// Character arrays are overwritten with spaces, byte arrays with zeros.
		if (ptr != null)
			Arrays.fill(ptr, ' ');
	}

	/**
	 * Clears a byte array
	 * @param ptr The object to be cleared
	 */
	public static void clearObject(byte[] ptr)
	{
		if (ptr != null)
			Arrays.fill(ptr, (byte)0);
	}

	/**
	 * Clears a UserInfo object
	 * @param ptr The information to be cleared
	 */
	public static void clearObject(UserInfo ptr)
	{
		if (ptr == null)
			return;
		
		clearObject(ptr.ciphertext);
		clearObject(ptr.salt);
	}

	/**
	 * Clears the passphrase and both stored passwords; user names are left as they are.
	 */
	public static void clearObject(LoginInfoPersistent ptr)
	{
		if (ptr == null)
			return;

		clearObject(ptr.passphrase);

		if (ptr.loginInfo != null)
			clearObject(ptr.loginInfo.naePassword);
		if (ptr.loginInfo != null)
			clearObject(ptr.loginInfo.dbPassword);
	}

	/**
	 * Every value must be a LoginInfoPersistent or the cast throws ClassCastException.
	 */
	public static void clearObject(HashMap ptr)
	{
		if (ptr == null)
			return;

		Set<Map.Entry> set = ((HashMap)ptr).entrySet();
        for (Map.Entry entry : set)
        {
            LoginInfoPersistent value = (LoginInfoPersistent)entry.getValue();
			clearObject(value);
			// Putting back under an existing key is not a structural change, so the iteration is
			// not invalidated.
			ptr.put(entry.getKey(), value);
        }
	}

	/**
	 * Cached debug setting: -1 until the "debug" system property is read, then 1 if it is "y" or "yes", else 0
	 */
	private static int debugFlag = -1;
	/**
	 * The property is read once; later changes to "debug" have no effect.
	 */
	public static boolean debugLevel()
	{
		if (debugFlag == -1)
		{
			String dbg = System.getProperty("debug");
			if (dbg == null || dbg.length() == 0)
				debugFlag = 0;
			else if (    dbg.compareToIgnoreCase("y") == 0
					  || dbg.compareToIgnoreCase("yes") == 0
					)
			{
				debugFlag = 1;
			}
			else
				debugFlag = 0;
		}		

		return debugFlag == 1? true : false;
	}
}
