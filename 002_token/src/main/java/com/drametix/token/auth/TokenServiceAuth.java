package com.drametix.token.auth;

import com.drametix.token.TokenServiceDob;
import com.drametix.token.auth.gui.MainGui;

/**
 * Usage java [-options] -jar TokenServiceAuthAgent.jar [args...]
 * 
 * Options:
 *  -DStorageLocation=<Directory> where to store tsausers.dat and tsadata.dat. Defaults to current directory
 *  -DUseGUI=<y|n> whether or not to use a GUI, or just display command line output. Defaults to use GUI
 *  -DmaskPassword=<y|n> whether or not password should be obfuscated. Defaults to password obfuscated
 *  
 *  -DPrintStackTrace=[y | yes] always prints a stack trace when there is an exception.
 * 
 * Args:
 *  -init
 *      Prompts for admin password, then generates files for the initial system
 *  
 *  -cu <TokenServiceUser> <TokenServiceUserPassword> <NAE User> <NAE Password> <DB User> <DB Password> [persistent passphrase]
 *      Prompts for the token service admin password, and if necessary creates the initial user files, then
 *      adds or updates TokenServiceUser and glues it to the given NAE User and DB User.
 * 
 *  -du <TokenServiceUser>
 *      Prompts for admin password, then deletes the token service user.
 *  
 *  -sau
 *      Prompts for admin password, then shows all token service users and their NAE and DB users
 *  
 *  -rup <TokenServiceUser> <TokenServiceUserNewPassword>
 *      Prompts for admin password, then sets TokenServiceUser's password to TokenServiceUserNewPassword
 * 
 *  -cc
 *      Runs some basic integrity checks against the on disk data
 * 
 *  If maskPassword is set to 'y' for the commands "-cu" and "-rup" the passwords must be
 *  entered in encrypted format as returned by com.drametix.token.TokenServiceDob
 * 
 */
public final class TokenServiceAuth {
	/**
	 * Keeps all the actual heavy lifting out of this class. Contains only dispatch logic and error reporting.
	 */
	private ITokenServiceAuth   authService = null;

	private boolean maskPassword = false;
	/**
	 * Entry point
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			TokenServiceAuth  tsa_ = new TokenServiceAuth();
			tsa_.dispatch(args);
		} catch (TSAGeneralException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Instantiates the TokenServiceAuth object.
	 * 
	 * @throws TSAGeneralException
	 */
	public TokenServiceAuth() throws TSAGeneralException {
		authService = new TSAUserManager();
	}

	/**
	 * Dispatch the command line arguments.
	 * 
	 * @param args command line parameters
	 * 
	 * @throws Exception
	 */
	private void dispatch( String[] args) throws Exception {
		System.out.println( "DrameTix Tokenization Authorization Tool" );
		this.maskPassword = this.isMaskPasswordEnabled();
		// if the gui is enabled, then ignore any command line args, invoke the gui
		if ( isGuiEnabled() )
		{
			// print out the usage if they pass -help along with the GUI enabled
			if ( args.length > 0 ) 
			{
				if ( this.isHelpFlag( args[0] ) )
				{
					printUsage();
	                return;
				} 
				else 
				{
					System.out.println(  "Invoking the GUI." );
					System.err.print( "Command line arguments are ignored when using the GUI:" );
                	for ( int i = 0; i < args.length; i++ )
                	{
                		System.out.print( " " + args[i] );
                	}
					System.out.println();
				}
			} 
			else 
			{
				System.out.println(  "Invoking the GUI.  For help command line help, use -help" );
			}
			new MainGui();
			return;
		}
		else if ( args.length == 0 )
		{
			printUsage();
		} else if ( args[0].equals( "-init" ) ) {

            runInitCommand(args);
            
        } else if ( args[0].equals( "-cu" ) ) {

            runCreateOrUpdateCommand(args);
            
        } else if ( args[0].equals( "-du" ) ) {
        	
        	runDeleteCommand(args);
        	
        } else if ( args[0].equals( "-sau" ) ) {
            
        	runShowAllCommand(args);
            
        } else if ( args[0].equals( "-rup" ) ) {
            
        	runResetPasswordCommand(args);
            
        } else if ( args[0].equals( "-cc" ) ) {
            runCheckCommand(args);
        } else if ( this.isHelpFlag( args[0] ) ) {
        	printUsage();
        } else {
            reportUnknownArgs(args);
        }
	}
	
	/**
	 * Check if command line parameter is a help-flag
	 * @param s_
	 * @return true if -help; false otherwise
	 */
	private boolean isHelpFlag( String s_ ) {
		return s_.equals( "-?" ) || s_.equals( "-h" ) || 
			s_.equals( "-help" );
	}
	
	/**
     * Run initialization command
     * @param args  command line parameters
     */
	private void runInitCommand(String[] args) {
        if ( args.length != 1 ) {
        	System.err.println( "Invalid parameters for " + args[0] );
            printUsage();

        } else {
            char[]   adminPassword_ = null;
            
            try {
                // On a fresh store promptAdminPassword creates the admin; only an existing store
                // goes on to createInitialUser, which reports that the admin exists.
                boolean hasAdminUser_ = authService.hasAdminUser();
                adminPassword_ = promptAdminPassword();
                if ( hasAdminUser_ ) {
                    authService.createInitialUser( adminPassword_ );
                }

            } catch ( Exception ex ) {
            	TSAException.printTsException( ex );

            } finally {
                Utils.clearObject( adminPassword_ );
            }
        }		
	}
	
	private void runCreateOrUpdateCommand(String[] args) throws Exception {
		char[]   password_ = null;
        char[]   adminPassword_ = null;
        LoginInfoPersistent persistInfo_ = null;
        if ( args.length != 7 && args.length != 8 ) {
        	System.err.println( "Invalid parameters for " + args[0] );
            printUsage();
            return;

        } else if ( this.maskPassword) {
            String     encPass = null;
            String     encNAEPass = null;
            String     encDBPass = null;
            String     persistPass = null;
            
            // Parse incoming string into clear text
            com.drametix.token.TokenServiceDob dob = new TokenServiceDob();
            try {
                encPass = dob.processString(new String(args[2]));
                encNAEPass = dob.processString(new String(args[4]));
                encDBPass = dob.processString(new String(args[6]));
                if(args.length == 8) persistPass = dob.processString(new String(args[7]));
            }catch(Exception e) {
            	System.out.println("Exiting...Invalid Password!!");
            	return;
            }
            
            if ( encPass != null && encNAEPass != null && encDBPass != null )
            {
                password_ = encPass.toCharArray();
                
                if(args.length == 8 && persistPass == null) {
                	System.out.println("Exiting...Invalid Password!!");
                	return;
                }
                
                persistInfo_ = new LoginInfoPersistent( args[3], encNAEPass.toCharArray(), 
                        args[5], encDBPass.toCharArray(), args.length == 8 ? persistPass.toCharArray() : null );
            }
            else
            {
            	System.out.println("Exiting...Invalid Password!!");
            	return;
            }
            
        } else {
            password_ = args[2].toCharArray();
            
            persistInfo_ = new LoginInfoPersistent( args[3], args[4].toCharArray(), 
                    args[5], args[6].toCharArray(), args.length == 8 ? args[7].toCharArray() : null );
        }
        
        try {
            adminPassword_ = promptAdminPassword();
            authService.createOrUpdateUser( adminPassword_, args[1], password_,
                    persistInfo_, false );

        } catch ( Exception ex ) {
        	TSAException.printTsException( ex );

        } finally {
            Utils.clearObject( adminPassword_ );
            Utils.clearObject( persistInfo_ );
            Utils.clearObject( password_ );
        }
	}

	private void runDeleteCommand(String[] args) {
		if ( args.length != 2 ) 
        {
        	System.err.println( "Invalid parameters for " + args[0] );
            printUsage();

        } else {
            char[]  adminPassword_ = null;
            
            try {
                adminPassword_ = promptAdminPassword();
                authService.deleteUser( adminPassword_, args[1] );

            } catch ( Exception ex ) {
            	TSAException.printTsException( ex );

            } finally {
                Utils.clearObject( adminPassword_ );
            }
        }		
	}

	private void runShowAllCommand(String[] args) {
	    if ( args.length != 1 ) {
	        System.err.println( "Invalid parameters for " + args[0] );
	        printUsage();
	    } else {
	        char[]  adminPassword_ = null;
	        
	        try {
	            adminPassword_ = promptAdminPassword();
	            authService.showAllUsers( adminPassword_ );
	        } catch ( Exception ex ) {
	            TSAException.printTsException( ex );
	        } finally {
	            Utils.clearObject( adminPassword_ );
	        }
	    }		
	}

	private void runResetPasswordCommand(String[] args) throws Exception {
		char[]   adminPassword_ = null;
		char[]   newPassword_ = null;
        if ( args.length != 3 ) {
        	System.err.println( "Invalid parameters for " + args[0] );
            printUsage();

        } else {
            
            if ( this.maskPassword ) {
                String     encPass = null;
                
                // Parse incoming string into clear text
                com.drametix.token.TokenServiceDob dob = new TokenServiceDob();
                try {
                    encPass = dob.processString(new String(args[2]));
                }catch(Exception e) {
                	System.out.println("Exiting...Invalid Password!!");
                	return;
                }
                
                if ( encPass == null )
                {
                	System.out.println("Exiting...Invalid Password!!");
                	return;
                } else {
                    newPassword_ = encPass.toCharArray();
                }
            } else {
                newPassword_ = args[2].toCharArray();
            }
            
            try {
                adminPassword_ = promptAdminPassword();
                authService.resetUserPassword( adminPassword_, args[1], newPassword_ );

            } catch ( Exception ex ) {
            	TSAException.printTsException( ex );

            } finally {
                Utils.clearObject( adminPassword_ );
                Utils.clearObject( newPassword_ );
            }
        }		
	}

	private void runCheckCommand(String[] args) {
        char[]  adminPassword_ = null;
        
        try {
            adminPassword_ = promptAdminPassword();
            authService.checkConsistency( adminPassword_ );

        } catch ( Exception ex ) {
        	TSAException.printTsException( ex );

        } finally {
            Utils.clearObject( adminPassword_ );
        }
			
	}

	/**
     * @return a valid admin password if the password matches or an initial password is selected
     *          returns null otherwise
     */
    private char[] promptAdminPassword() 
    	throws TSAGeneralException, TSAAccountAccessException
    {
        char[] adminPassword_ = null;
        boolean hasAdminUser_ = authService.hasAdminUser();
        
        try {
            if ( !hasAdminUser_ )
            {
	    		System.err.println(  "Admin user does not exist.");
	    		System.out.println(  "Creating admin account." );
            }
            
            adminPassword_ = null;
            try 
            {
            	adminPassword_ = com.drametix.token.Utils.readPassword( "admin password (or hit Enter/Return to cancel): ");
            
            	// Check if the user wants to cancel
            	if ( adminPassword_ == null || adminPassword_.length == 0)
            	{
            		return null;
            	}
            } catch ( Exception e ) 
            {
            	System.out.println(  "WARNING: The password will not be masked!" );
            	System.out.println(  "Hit Enter/Return to cancel");
            	System.out.print(  "admin password: ");
            	adminPassword_ = Utils.getInputChars(false);
            	if ( adminPassword_ == null || adminPassword_.length == 0)
            	{
            		return null;
            	}
            }
            if ( !hasAdminUser_ )
            {
                authService.createInitialUser( adminPassword_ );
            }
            return adminPassword_;

        } catch ( TSAAccountAccessException ex ) {
        	if ( TSAException.printAllStackTraces() )
        	{
        		TSAException.printTsException( ex );
        	} 
        	
        } catch ( TSAGeneralException ex ) {
        	TSAException.printTsException( ex );
        }
        
        return null;		
	}

	/**
     * Print a report of the unknown arguments
     * 
     * @param args
     */
    private void reportUnknownArgs(String[] args) {
    	System.out.println();
        if ( !this.runDebugCommand( args[0] ) )
        {
        	System.err.print( "Unknown argument: '" + args[0] + "'" );
        }
    	for ( int i = 1; i < args.length; i++ )
    	{
    		System.out.print( " " + args[i] );
    	}
		System.out.println();
		this.printUsage();
	}
    
    /**
	 * Run a debug command
	 * @param commandStr
	 * @return true if it was a valid debug command, false otherwise
	 */
	private boolean runDebugCommand( String commandStr)
	{
		if ( commandStr.equals( "pjd" ) )
		{
			Utils utils = new Utils();
			try {
				System.out.println();
				System.out.println( "JAR Dir: " + utils.getJarDirectory() );
			} catch ( TSAGeneralException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
    
    /**
     * @return true if the system property "UseGUI" is unset or set to "y", or "yes"
     *          false if it is set to "n" or "no"
     */
	private boolean isGuiEnabled() {
		String useGUIStr_ = System.getProperty( "UseGUI" );
        
        if ( useGUIStr_ == null )
        {
        	return true;
        }
        
        if ( useGUIStr_.toLowerCase().equals( "y" ) || useGUIStr_.toLowerCase().equals( "yes" ) )
        {
            return true;
            
        } else if ( useGUIStr_.toLowerCase().equals( "n" ) || useGUIStr_.toLowerCase().equals( "no" ) )
        {
            return false;
        } 
        // Not an accepted value. Report and exit
    	System.err.println( "Invalid value for system property, 'UseGUI': '" + useGUIStr_ + "'" );
    	printUsage();
    	System.exit(-1);
    	return true;		
	}
	    
    /**
     * @return true if the system property "maskPassword" is unset or set to "y", or "yes"
     *          false if it is set to "n" or "no"
     */
	private boolean isMaskPasswordEnabled() {
		String maskPasswordStr = System.getProperty( "maskPassword" );
        
        if ( maskPasswordStr == null )
        {
        	return true;
        }
        
        if ( maskPasswordStr.toLowerCase().equals( "y" ) || maskPasswordStr.toLowerCase().equals( "yes" ) )
        {
            return true;
            
        } else if ( maskPasswordStr.toLowerCase().equals( "n" ) || maskPasswordStr.toLowerCase().equals( "no" ) )
        {
            return false;
        } 
        // Not an accepted value. Report and exit
    	System.err.println( "Invalid value for system property, 'maskPassword': '" + maskPasswordStr + "'" );
    	printUsage();
    	System.exit(-1);
    	return true;		
	}
	
	/**
     * Show the standard usage for the command line interface
     */
	private void printUsage() {
	    
		StringBuffer s_ = new StringBuffer();

		s_.append( "\nUsage: java [-options] -jar TokenServiceAuthAgent.jar [args...]\n\n" );
		s_.append( "where options include:\n" );
		s_.append( "  -DStorageLocation=<path_to_directory>\n" );
		s_.append( "         store tsausers.dat and tsadata.dat in the specified directory\n" );
		s_.append( "         without this option, the default is the current directory\n" );
		s_.append( "  -DUseGUI=[n | no | y | yes]\n" );
		s_.append( "         n or no: Command line mode.  Use the command line mode\n" );
		s_.append( "         if the environment does not support a graphical\n" );
		s_.append( "         user interface\n" );
		s_.append( "         without this option, the default is to use the GUI\n" );
		s_.append( "\n" );
		s_.append( "  -DmaskPassword=[n | no | y | yes]\n" );
		s_.append( "         n or no: input password is not obfuscated\n" );
		s_.append( "         y or yes: input password is obfuscated\n" );
		s_.append( "         default mode is password obfuscated\n" );
		s_.append( "   -DPrintStackTrace=[y | yes]\n" );
		s_.append( "          always prints a stack trace when there is an exception.\n" );
		s_.append( "where args include:\n" );
		s_.append( "  -init\n" );
		s_.append( "         creates the initial storage files, tsausers.dat\n" );
		s_.append( "  -cu <tsUser> <tsPswd> <naeUser> <naePswd> <dbUser> <dbPswd> [passphrase]\n" );
		s_.append( "         creates or updates a token service user and associates it with the NAE and DB credentials\n" );
		s_.append( "         include the passphrase when using the persistent key cache\n" );
		s_.append( "  -du <tsUser>\n" );
		s_.append( "         deletes a token service user\n" );
		s_.append( "  -sau\n" );
		s_.append( "         shows all token service users and their NAE and DB users\n" );
		s_.append( "  -rup <tsUser> <tsUserNewPassword>\n" );
		s_.append( "         resets a token service user's password\n" );
		s_.append( "         does not update NAE and DB login credentials. Use -cu to do that\n" );
		s_.append( "  -cc\n" );
		s_.append( "         Runs some basic integrity checks against the storage system\n" );
		
		System.err.print( s_.toString() );
		
	}


	/**
	 * Get login information for the specified token service username, if the password matches
	 * @param i_username    token service username
	 * @param i_password    token service user password
	 * @return the login information requested
	 * @throws TSAGeneralException
	 * @throws TSAAccountAccessException
	 */
	public LoginInfo getLoginInfoForUser( String i_username, char[] i_password ) 
			throws TSAGeneralException, TSAAccountAccessException {
		return authService.getLoginInfoForUser( i_username, i_password );
	}

	/**
	 * Get persistent login information for the specified token service username, if the password matches
	 * @param i_username    token service username
	 * @param i_password    token service user password
	 * @return the persistent login information requested
	 * @throws TSAGeneralException
	 * @throws TSAAccountAccessException
	 */
	public LoginInfoPersistent getLoginInfoPersistentForUser( String i_username, char[] i_password )
			throws TSAGeneralException, TSAAccountAccessException {
		return authService.getLoginInfoPersistentForUser( i_username, i_password );
	}
}
