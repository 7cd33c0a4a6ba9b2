/*
 * Collects helpers for the token tools: checks of database and NAE logins, console prompts for
 * credentials and choices, and a check that a dynamically loaded class declares a required
 * interface. It also keeps a shared SecureRandom and parses durations and delimited lists. The
 * credential methods loop on PrompterTool.getInput and the test methods until a login works, then
 * store the values in the caller's map. PrompterTool keeps one reader and an end-of-input flag in
 * static fields shared by every prompt.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.NAEException;
import com.ingrian.security.nae.NAESession;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Provides a set of method utilities for use with the Token API.
 */
public class Utils
{
    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.Utils");

    /**
     * Leaves the credentials set on tokenVaultManager even when the test fails; success is shown
     * only by getTokenVaultListExt returning without a TokenException.
     */
    public static void testDatabaseConnection(String username,
            String password, TokenVaultManager tokenVaultManager)
            throws TokenException
    {
        HashMap<String, String> map = new HashMap<String, String>();
        tokenVaultManager.setCredentials(username, password);
        // test actual database connection by requesting info from database
        tokenVaultManager.getTokenVaultListExt(map);
    }
    
    public static void testNAEConnection(String username, String password)
			throws NAEException
	{
		// Opens a session with these credentials and closes it at once; a login failure surfaces
		// as the NAEException from getSession.
		NAESession session = NAESession.getSession(username, password
				.toCharArray());
		session.closeSession();
	}

    public static char[] readPassword(String prompt) throws Exception
	{
    	Console console = System.console();
		// System.console() is null when the program has no interactive console, such as with
		// redirected input; getDatabaseCredentials then falls back to unmasked input.
		if (console == null)
		{
			throw new Exception("Couldn't get Console instance");
		} else {
			return console.readPassword(prompt);
		}


	}
    
    /**
     * Prompts until a username and password pass testDatabaseConnection, then stores them under
     * DatabaseUserName and DatabasePassword. After a failed test, both are asked for again.
     * Stops with IllegalStateException when input ends.
     */
    public static void getDatabaseCredentials(HashMap map, TokenVaultManager tokenVaultManager)
    {
        String username = null;
        String password = null;
        boolean retry = true;
                
        while (retry)
        {
            // Cleared at the start of each round and set again only when the connection test
            // fails, so the outer loop ends after the first working pair.
            retry = false;
            do
            {
                System.out.print("Enter the database username: ");
                username = (PrompterTool.getInput());
                // getInput returns an empty string at end of input, so without this check the
                // blank-name loop would spin forever.
                if (PrompterTool.endOfInput)
                    throw new IllegalStateException("Input ended while reading the database username");
            }while (username.trim().length() == 0);

            // Reset on each round; once the console read throws, the rest of this round reads the
            // password unmasked from PrompterTool.
            boolean tryConsole = true;
            do
            {
                if (tryConsole)
                {
                    try
					{
						char[] passwordArray = Utils.readPassword("Enter the database password: ");
						// An empty console answer leaves password null, so the loop asks again.
						if ((passwordArray != null) && (passwordArray.length > 0)) {
							password = new String(passwordArray);
						}
					}catch (Exception e)
                    {
                        tryConsole = false;
                        password = null;
                    }
                }
                if (!tryConsole)
                {
                    System.out
                            .print("\n  Warning: The password will not be masked!!\n\n");
                    System.out.print("Enter the database password: ");
                    password = (PrompterTool.getInput());
                    if (PrompterTool.endOfInput)
                        throw new IllegalStateException("Input ended while reading the database password");
                }
            }while ((password == null) || (password.trim().length() == 0));

            
            try
            {
            	Utils.testDatabaseConnection(username, password, tokenVaultManager);
                map.put("DatabaseUserName", username);
                map.put("DatabasePassword", password);              
            }catch (TokenException e)
            {
                password = null;
                System.out.println(e.getMessage());
                retry = true;
            }
        }
        
    }

    public static void getNAECredentials(HashMap map)
	{
		String username = null;
		String password = null;
		boolean retry = true;

		while (retry)
		{
			retry = false;
			do
			{
				System.out.print("Enter the Data Secure username: ");
				username = (PrompterTool.getInput());
				if (PrompterTool.endOfInput)
					throw new IllegalStateException("Input ended while reading the Data Secure username");
			} while (username.trim().length() == 0);

			do
			{
				// Unlike the database prompt, this never tries the console, so the Data Secure
				// password is always echoed.
				System.out
						.print("\n  Warning: The password will not be masked!!\n\n");
				System.out.print("Enter the Data Secure password: ");
				password = (PrompterTool.getInput());
				if (PrompterTool.endOfInput)
					throw new IllegalStateException("Input ended while reading the Data Secure password");
			} while (password.trim().length() == 0);

			try
			{
				Utils.testNAEConnection(username, password);
				map.put("NAEUserName", username);
				map.put("NAEPassword", password);
			} catch (NAEException e)
			{
				System.out.println(e.getMessage());
				retry = true;
			}
		}
	}

    
    static void verifyInterface(Class<?> interfaze, Class<?> clazz)
            throws TokenException
    {
        // getInterfaces lists only the interfaces the class itself declares, so one inherited from
        // a superclass or through another interface does not count here.
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces.length == 0)
        {
            logger.debug(
                    "hasInterface",
                    "Class, '" + clazz.getName()
                            + "' has no interfaces. Expecting interface, '"
                            + interfaze.getName() + "'");
            throw new TokenException("Class, '" + clazz.getName()
                    + "' has no interfaces. Expecting interface, '"
                    + interfaze.getName() + "'");
        }

        boolean verified = false;
        for (Class<?> anInterface : interfaces)
        {
            // Compared by identity, so the interface must be the same Class object from the same
            // class loader.
            if (anInterface == interfaze)
            {
                verified = true;
                break;
            }
        }

        if (verified == false)
        {
            logger.debug("hasInterface", "Class, '" + clazz.getName()
                    + "', does not implement required interface, '"
                    + interfaze.getName() + "'");
            throw new TokenException("Class, '" + clazz.getName()
                    + "', does not implement required interface, '"
                    + interfaze.getName() + "'");
        }
    }

    /**
     * Shared by all callers through the synchronized getSecureRandom; createSecureRandom also
     * writes this field.
     */
    private static SecureRandom secureRandom = null;
    private static int callCount = 0;
    
    static synchronized SecureRandom getSecureRandom() throws TokenException
    {
        if (secureRandom != null)
        {
            // reseed once every 1000 calls
            if (++callCount % 1000 == 0)
            {
                // createSecureRandom replaces the shared field with the new instance, so the
                // object seeded and returned below is this new instance.
                SecureRandom sr = createSecureRandom();
                secureRandom.setSeed(sr.generateSeed(20)); // use 20 if SHA1PRNG
            }
            return secureRandom;
        }

        secureRandom = createSecureRandom();

        return secureRandom;
    }

    private static SecureRandom createSecureRandom() throws TokenException
    {
        try
        {
            // Asks for SHA1PRNG from the SUN provider first, then from any provider; if both fail,
            // the TokenException carries the first failure's message.
            secureRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
            return secureRandom;
        }catch (Exception e1)
        {
            try
            {
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
                return secureRandom;
            }catch (Exception e2)
            {
                logger.error("createRandomObject",
                        "Failed to get a SecureRandom instance: "
                                + e1.getMessage());
                throw new TokenException(
                        "Failed to get a SecureRandom instance: "
                                + e1.getMessage());
            }
        }
    }

    public static long getTime(String millAsString, String otherTag)
    {
        long millValue = 0;
        // ms is tested before s and m because 250ms also ends with s, which would otherwise leave
        // 250m to parse; here 250ms gives 250.
        if (millAsString.endsWith("ms"))
        {
            int pos1 = millAsString.indexOf("ms");
            String millString = millAsString.substring(0, pos1);
            millValue = Long.valueOf(millString).longValue();
        } else if (millAsString.endsWith("s"))
        {
            int pos1 = millAsString.indexOf("s");
            String millString = millAsString.substring(0, pos1);
            // For example 30s gives 30000, and below 5m gives 300000, 2h gives 7200000 and 1d
            // gives 86400000.
            millValue = Long.valueOf(millString).longValue() * 1000;
        } else if (millAsString.endsWith("m"))
        {
            int pos1 = millAsString.indexOf("m");
            String millString = millAsString.substring(0, pos1);
            millValue = Long.valueOf(millString).longValue() * 60 * 1000;
        } else if (millAsString.endsWith("h"))
        {
            int pos1 = millAsString.indexOf("h");
            String millString = millAsString.substring(0, pos1);
            millValue = Long.valueOf(millString).longValue() * 60 * 60 * 1000;
        } else if (millAsString.endsWith("d"))
        {
            int pos1 = millAsString.indexOf("d");
            String millString = millAsString.substring(0, pos1);
            millValue = Long.valueOf(millString).longValue() * 24 * 60 * 60
                    * 1000;
        } else
        {
            // Without a suffix the unit comes from otherTag: 2 with otherTag h gives 7200000. An
            // unknown otherTag leaves the result 0, and text that is not a number throws
            // NumberFormatException.
            if (otherTag.equals("ms"))
            {
                millValue = Long.valueOf(millAsString).longValue();
            } else if (otherTag.equals("s"))
            {
                millValue = Long.valueOf(millAsString).longValue() * 1000;
            } else if (otherTag.equals("m"))
            {
                millValue = Long.valueOf(millAsString).longValue() * 60 * 1000;
            } else if (otherTag.equals("h"))
            {
                millValue = Long.valueOf(millAsString).longValue() * 60 * 60
                        * 1000;
            } else if (otherTag.equals("d"))
            {
                millValue = Long.valueOf(millAsString).longValue() * 24 * 60
                        * 60 * 1000;
            }
        }
        return millValue;
    }

    public static Set<String> delimitedStringToSet(String delim, String strToConvert)
    {
        String[] strings = null;
        Set<String> set = null;
        
        // Null or empty input gives an empty set, never null.
        if (strToConvert == null || strToConvert.length() == 0)
            set = new HashSet<String>(0);
        else
        {
            logger.debug("delimitedStringToSet", "Source: " + strToConvert);
            // split treats delim as a regular expression and drops trailing empty strings. Entries
            // are upper-cased, so with delim , the text a,b,A gives the set {A, B}.
            strings = strToConvert.split(delim);
            set = new HashSet<String>(strings.length);
            for (int i = 0; i < strings.length; i++)
            {
                logger.debug("delimitedStringToSet", "Adding to set: " + strings[i].toUpperCase());
                set.add(strings[i].toUpperCase());
            }
        }
        return set;
    }

    public static class PrompterTool
    {
        // Bit mask values for response choices

        static final int YES = 0x0001;
        static final int NO = 0x0002;
        static final int SKIP = 0x0004;
        static final int QUIT = 0x0008;
        static final int ALL = 0x0010;
        /**
         * Added to a mask in promptChoice and removed before a default is returned.
         */
        static final int HAS_DEFAULT = 0x0100;

        static String appendOption(String prompt, String promptAppend,
                boolean abbreviated)
        {
            String s = prompt;

            // The separator goes only between options, so the first one has none.
            if (prompt.length() > 0)
                s += '|';

            if (abbreviated)
                s += promptAppend.substring(0, 1);
            else
                s += promptAppend;

            return s;
        }

        /**
         * Options are listed in the order Yes, No, All, Skip, Quit; YES|NO|QUIT gives
         * [Yes|No|Quit], and 0 gives an empty string.
         */
        static String buildOptionsPrompt(int mask)
        {
            String s = "";

            if (mask == 0)
                return s;

            boolean abbreviated = false;

            if ((mask & YES) != 0)
                s = appendOption(s, "Yes", abbreviated);

            if ((mask & NO) != 0)
                s = appendOption(s, "No", abbreviated);

            if ((mask & ALL) != 0)
                s = appendOption(s, "All", abbreviated);

            if ((mask & SKIP) != 0)
                s = appendOption(s, "Skip", abbreviated);

            if ((mask & QUIT) != 0)
                s = appendOption(s, "Quit", abbreviated);

            if (s.length() > 0)
                s = '[' + s + ']';

            return s;
        }

        static int promptChoice(String prompt, int choiceMask)
        {

            // A mask of exactly HAS_DEFAULT means all of Yes, No, Skip and Quit: 0x100 becomes
            // 0x10F, which has no single default.
            if (choiceMask == HAS_DEFAULT)
                choiceMask |= YES + NO + SKIP + QUIT;

            int choice = 0;
            String response;
            boolean hasDefault;

            hasDefault = maskHasDefault(choiceMask);
            while (true)
            {
                // Show the prompt
                System.out.print(prompt + buildOptionsPrompt(choiceMask) + ' ');

                response = getInput();

                // An empty answer picks the default only when the mask holds one choice:
                // YES|HAS_DEFAULT returns 1 and prints it as a number.
                if (hasDefault && response.length() == 0)
                {
                    choice = choiceMask & ~HAS_DEFAULT;
                    System.out.println("You chose the default: " + choice);
                    return choice;
                }

                // Answers are matched whatever the mask allows, so a returns ALL even when ALL is
                // not offered; only s and q are accepted for Skip and Quit, not the full words.
                if (response.compareToIgnoreCase("a") == 0
                        || response.compareToIgnoreCase("all") == 0)
                {
                    return ALL;
                }

                if (response.compareToIgnoreCase("y") == 0
                        || response.compareToIgnoreCase("yes") == 0)
                {
                    return YES;
                }

                if (response.compareToIgnoreCase("n") == 0
                        || response.compareToIgnoreCase("no") == 0)
                {
                    return NO;
                }

                if (response.compareToIgnoreCase("s") == 0)
                {
                    return SKIP;
                }

                if (response.compareToIgnoreCase("q") == 0)
                {
                    return QUIT;
                }

                // Reachable with 0 only on the first pass, since the mask gains HAS_DEFAULT at the
                // end of each pass; an unrecognized answer then returns 0.
                if (choiceMask == 0)
                    return 0;

                // Checked after the default test, so at end of input a mask with a default still
                // returns it; otherwise the empty reads would loop forever.
                if (endOfInput)
                    throw new IllegalStateException("Input ended while reading the choice");

                if (response.trim().length() > 0)
                    System.err.println("Invalid entry: '" + response
                            + "'.  Please try again.");
                else
                    System.err.println("Please try again.");

                choiceMask |= HAS_DEFAULT;
            }
        }

        /**
         * The HAS_DEFAULT bit itself is ignored: a mask of just YES also counts as having a
         * default, while YES|NO does not.
         */
        protected static boolean maskHasDefault(int mask)
        {
            int maskedValue = mask & ~HAS_DEFAULT;
            return (maskedValue == NO || maskedValue == YES || maskedValue == SKIP || maskedValue == QUIT);
        }

        private static BufferedReader br;
        private static java.io.InputStream brIn;
        /**
         * Set by each getInput call that reads a line or hits the end; a read error leaves it
         * unchanged.
         */
        private static boolean endOfInput;

        /**
         * Returns an empty string at end of input or on a read error, never null. One reader is kept
         * per System.in, so lines it has read ahead are not lost to the next call.
         */
        public static String getInput()
        {
            if (brIn != System.in)
                br = new BufferedReader(new InputStreamReader(brIn = System.in));
            try
            {
                String s = br.readLine();
                endOfInput = (s == null);
                if (s != null)
                    return s;
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            return "";
        }
    }
    
}
