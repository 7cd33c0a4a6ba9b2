package com.drametix.token.migration;

/**
 * Entry point. args[0] is the properties file and args[1] the operation flag; optional credentials
 * follow.
 */
public class main {
	private static String operationMode;

	private static void printLine(String s) {
		System.out.println(s);
	} // private static void printLine(String s)

	private static void printUsage() {
		System.out.println("Usage: com.drametix.token.migration.main configurationFile operationFlag (-t , -d , -ftf or -dtd) ");
	} // private static void printUsage()

	public static void main(String[] args) throws Exception {
		WorkerThread worker = null;
		String user = null;
		String password = null;
		MigrationSettings config = MigrationSettings.getInstance();

		// First argument: configuration file, second argument: operation flag.
		// Credentials may follow on the command line.
		if (args.length < 2) {
			printUsage();
			System.exit(1);
		} // if (args.length < 2)

		// check if operation mode is valid
		if (!args[1].equals("-t") && !args[1].equals("-d") && !args[1].equals("-ftf") && !args[1].equals("-dtd")) {
			System.out.println("Please provide operation flag after properties file location :");
			System.out.println(" For Tokenization\t: -t");
			System.out.println(" For Detokenization\t: -d");
			System.out.println(" For File-to-File\t: -ftf");
			System.out.println(" For DB-to-DB\t\t: -dtd");
		} // if the operation flag is not valid
		else {
			if (args[1].equals("-t") || args[1].equals("-d")) {
				operationMode = "MIGRATION";
				// if credentials are provided from command line
				if (args.length == 6) {
					config.setCredentials(args[2], args[3], args[4], args[5], null);
				} // if (args.length == 6)
				// if credentials are provided from command line with RSA KEY store passphrase
				else if (args.length >= 7) {
					if (args.length > 7){
						System.out.println("First seven command line argument will be considered valid, ignoring rests.");
					}
					config.setCredentials(args[2], args[3], args[4], args[5], args[6]);
				}
			} // if (args[1].equals("-t") || args[1].equals("-d"))

			if (args[1].equals("-ftf") || args[1].equals("-dtd")) {
				operationMode = "MASKING";
				// if credentials are provided from command line
				if (args.length == 4) {
					config.setDataSecureCredentials(args[2], args[3], null);
				} // if (args.length == 4)
				// if credentials are provided from command line with RSA KEY store passphrase
				else if (args.length >= 5) {
					if (args.length > 5){
						System.out.println("First Five command line argument will be considered valid, ignoring rests.");
					}
					config.setDataSecureCredentials(args[2], args[3], args[4]);
				}
			} // if (args[1].equals("-ftf") || args[1].equals("-dtd"))

			printLine("");
			System.out.println("WELCOME TO ACME TOKENIZATION BULK " + operationMode + " UTILITY");
			printLine("");
			// Masking modes load the file together with the flag; the other modes load the file
			// alone.
			if (args[1].equals("-dtd") || args[1].equals("-ftf")) {
				config.loadFromFileAndMode(args[0], args[1]);
			} // if (args[1].equals("-dtd") || args[1].equals("-ftf"))
			else {
				config.loadFromFile(args[0]);
			} // else of if (args[1].equals("-dtd") || args[1].equals("-ftf"))

			MigrationSettings.getInstance();
			worker = WorkerFactory.createWorker(args[1]);
			worker.start();
			worker.join();  // Main doesn't exit until coordinator is done
			// Any final state other than Completed, including Aborted, is reported as a failure.
			if (worker.getWorkerState() != ThreadState.Completed) {
				if (operationMode.equalsIgnoreCase("MASKING") && args[1].equals("-ftf")) {
					System.out.println("Failed to Write Tokens Created in Output File ");
				} // if (operationMode.equalsIgnoreCase("MASKING") && args[1].equals("-ftf"))
				if (operationMode.equalsIgnoreCase("MASKING") && args[1].equals("-dtd")) {
					System.out.println("Failed to Write Tokens Created in DataBase");
				} // if (operationMode.equalsIgnoreCase("MASKING") && args[1].equals("-dtd"))

				System.out.println(operationMode + " FAILED. CHECK LOG FOR ERROR MESSAGES.");
			} // if (worker.getWorkerState() != ThreadState.Completed)
			else {
				System.out.println(operationMode + " SUCCEEDED. EXITING.");
			}
		} // else of the operation flag check
	} // public static void main(String[] args) throws Exception
} // class main
