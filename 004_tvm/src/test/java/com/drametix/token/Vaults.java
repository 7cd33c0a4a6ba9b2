package com.drametix.token;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test fixture: token vaults on the local MariaDB made the way an operator makes them, with
 * SetupDB and SetKey, and a TokenService on them.
 */
public class Vaults {
	// Not compile-time constants: a test that reads only these still runs the key file copy below.
	public static final String NAE_USER = String.valueOf("tsuser");
	public static final String NAE_PASSWORD = "tspassword";
	public static final String DB_USER = "tmowner";
	public static final String DB_PASSWORD = "tmpassword";

	static {
		// Each run starts from the sample key file; RotateKey appends to the copy.
		try {
			Files.copy(new File("stubs/nae-keys.properties").toPath(),
					new File(System.getProperty("com.ingrian.stub.KeyFile")).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops the vault if it is there, then creates it and sets its keys. */
	public static void create(String name, boolean sequential) throws Exception {
		drop(name);
		if (sequential)
			SetupDB.main(new String[] {"-tn", name, "-dbu", DB_USER, "-dbp", DB_PASSWORD, "-sequential", "-dlen", "16"});
		else
			SetupDB.main(new String[] {"-tn", name, "-dbu", DB_USER, "-dbp", DB_PASSWORD});
		SetKey.main(new String[] {"tsEncKey", "tsHmacKey", name, NAE_USER, NAE_PASSWORD, DB_USER, DB_PASSWORD});
	}

	/** Drops the vault if it is there; a new database has no vault info table for DeleteTable to read. */
	public static void drop(String name) throws Exception {
		try {
			DeleteTable.main(new String[] {name, DB_USER, DB_PASSWORD});
		} catch (TokenException e) {
			// not there
		}
	}

	public static TokenService service() throws Exception {
		return new TokenService(NAE_USER, NAE_PASSWORD.toCharArray(), DB_USER, DB_PASSWORD.toCharArray());
	}
}
