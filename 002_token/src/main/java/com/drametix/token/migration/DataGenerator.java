/*
 * Generates sample rows of encrypted data and checks that each one survives a round trip. The
 * constructor opens an NAE session, looks up a named key, and prepares one encrypting and one
 * decrypting AES/CBC/PKCS5Padding cipher from the Ingrian provider. generate walks batchCount
 * batches of rowsPerBatch rows, encrypting a 16-digit key for each row, encoding the ciphertext as
 * hex and Base64, decoding and decrypting both, and printing it all on one delimited line. main
 * parses five arguments, runs generate with a comma delimiter and then closes the session.
 */
package com.drametix.token.migration;

import com.ingrian.security.nae.Base64;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;

import java.security.Security;

import javax.crypto.Cipher;

public class DataGenerator {
	
	// private data.
	private int rowsPerBatch = 0;
	private int batchCount = 0;
	private String user = null;
	private String password = null;
	private String keyName = null;
	private NAESession session = null;
	private NAEKey key = null;
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;

	/**
	 * The provider must be registered before Cipher.getInstance can find it by the name
	 * IngrianProvider, and the session must exist before the key can be fetched through it. Both
	 * ciphers share that one key and are reused for every row.
	 */
	public DataGenerator(String user, String password, String keyName, int batchCount, int rowsPerBatch) throws Exception {
		this.batchCount = batchCount;
		this.rowsPerBatch = rowsPerBatch;
		this.user = user;
		this.password = password;
		this.keyName = keyName;
		Security.addProvider(new IngrianProvider());
		session = NAESession.getSession(this.user, this.password.toCharArray());
		encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "IngrianProvider");
		decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "IngrianProvider");
		key = NAEKey.getSecretKey(this.keyName, session);
		encryptCipher.init(Cipher.ENCRYPT_MODE, key);
		decryptCipher.init(Cipher.DECRYPT_MODE, key);
	}

	/**
	 * The encoding name must match exactly; any other name throws, and a null name fails on
	 * compareTo.
	 */
	private byte[] decodeBytes(String data, String encoding) throws Exception {
		byte[] result = null;
		if (encoding.compareTo("Base16") == 0) {
			result = IngrianProvider.hex2ByteArray(data);
		} else if (encoding.compareTo("Base64") == 0) {
			result = Base64.decode(data);
		} else {
			throw new Exception("Invalid encoding: " + encoding);
		}
		return result;
	}

	private String encodeBytes(byte[] data, String encoding) throws Exception {
		String result = null;
		if (encoding.compareTo("Base64") == 0) {
			result = Base64.encodeBytes(data, 8);
		} else if (encoding.compareTo("Base16") == 0) {
			result = IngrianProvider.byteArray2Hex(data);
		} else {
			throw new Exception("Invalid encoding: " + encoding);
		}
		return result;
	}

	public void generate(String delimeter) throws Exception {
		int b = 0;
		int r = 0;
		String batchName = null;
		String rowKey = null;
		String value = null;
		byte[] cipherText = null;
		String base16 = null;
		// This local name hides the imported Base64 class for the rest of the method, so the class
		// is reached here only through encodeBytes and decodeBytes.
		String Base64 = null;
		byte[] bytes16 = null;
		byte[] bytes64 = null;
		String clear16 = null;
		String clear64 = null;
		String line = null;

		for (b = 0; b < this.batchCount; b++) {
			batchName = String.format("%08d", b);
			for (r = 0; r < this.rowsPerBatch; r++) {
				rowKey = String.format("%08d", r);
				// Batch and row are each zero-padded to eight digits and joined, so batch 3, row
				// 12 gives 0000000300000012; this string is what gets encrypted.
				rowKey = batchName + rowKey;
				value = "Custom Data For " + rowKey;
				cipherText = encryptCipher.doFinal(rowKey.getBytes());
				base16 = encodeBytes(cipherText, "Base16");
				Base64 = encodeBytes(cipherText, "Base64");
				bytes16 = decodeBytes(base16, "Base16");
				bytes64 = decodeBytes(Base64, "Base64");
				clear16 = new String(decryptCipher.doFinal(bytes16));
				clear64 = new String(decryptCipher.doFinal(bytes64));
				// Columns in order: batch label, row label, plain key, hex ciphertext, Base64
				// ciphertext, sample value, then the key recovered from the hex form and from the
				// Base64 form. Both recovered keys equal the plain key when the round trips work.
				line = "Batch " + b + delimeter + "Row " + r + delimeter
						+ rowKey + delimeter + base16 + delimeter
						+ Base64 + delimeter + value + delimeter
						+ clear16 + delimeter + clear64;
				System.out.println(line);
			}

		}

	}

	private static void printUsage() {
		String usage = "";
		usage += "Usage: java com.drametix.token.migration.DataGenerator options\n";
		usage += " user    -- NAE user name\n";
		usage += " pass    -- NAE password\n";
		usage += " key     -- NAE key name\n";
		usage += " batches -- number of batches\n";
		usage += " rows    -- number of rows per batch";
		System.out.println(usage);
	}

	public static void main(String[] args) throws Exception {
        // Exactly five arguments are required, in the order printUsage lists; the last two go
        // through Integer.parseInt, which throws on non-numeric text.
        if (args.length != 5) {
            printUsage();
            System .exit(-1);
        }

        String userName = args[0];
        String password = args[1];
        String keyName = args[2];
        int batchCount = Integer.parseInt(args[3]);
        int rowCount = Integer.parseInt(args[4]);
        String delim = ",";

        DataGenerator generator = new DataGenerator(userName, password, keyName, batchCount, rowCount);
        generator.generate(delim);
        generator.session.closeSession();
    }
}
