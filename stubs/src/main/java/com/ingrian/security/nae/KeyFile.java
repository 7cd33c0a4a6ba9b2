// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users and keys: a java.util.Properties file named by the system property
 * com.ingrian.stub.KeyFile (default: nae-keys.properties in the working directory). Its format is
 * described at the top of stubs/nae-keys.properties. Re-read whenever the file changes.
 */
final class KeyFile {
	private static final Map<String, NAESecretKey> keys = new ConcurrentHashMap<>();
	private static Properties props;
	private static long stamp, length;

	private static File file() {
		return new File(System.getProperty("com.ingrian.stub.KeyFile", "nae-keys.properties"));
	}

	static synchronized Properties props() {
		File f = file();
		if (props == null || f.lastModified() != stamp || f.length() != length) {
			long m = f.lastModified(), n = f.length();
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				throw new NAEException("Cannot read key file " + f.getAbsolutePath() + ": " + e.getMessage());
			}
			props = p;
			stamp = m;
			length = n;
		}
		return props;
	}

	static NAESecretKey key(String name) {
		if (props().getProperty("key." + name + ".type") == null)
			throw new NAEException("Key " + name + " does not exist.");
		return keys.computeIfAbsent(name, NAESecretKey::new);
	}

	/** The highest version number of the key. */
	static synchronized int newest(String name) {
		String prefix = "key." + name + ".version.";
		int v = 0;
		for (String k : props().stringPropertyNames())
			if (k.startsWith(prefix))
				v = Math.max(v, Integer.parseInt(k.substring(prefix.length())));
		return v;
	}

	/** The key bytes of that version, or null if there is no such version. */
	static byte[] bytes(String name, int version) {
		String hex = props().getProperty("key." + name + ".version." + version);
		return hex == null ? null : IngrianProvider.hex2ByteArray(hex.trim());
	}

	static byte[] iv(String name) {
		return IngrianProvider.hex2ByteArray(props().getProperty("key." + name + ".iv").trim());
	}

	/** Appends a new random version (as long as the newest) to the file; returns its number. */
	static synchronized int addVersion(String name) {
		int v = newest(name);
		byte[] b = new byte[bytes(name, v).length];
		new SecureRandom().nextBytes(b);
		String line = "key." + name + ".version." + (v + 1) + "=" + IngrianProvider.byteArray2Hex(b);
		try (Writer w = new FileWriter(file(), true)) {
			w.write(System.lineSeparator() + line + System.lineSeparator());
		} catch (IOException e) {
			throw new NAEException("Cannot write key file " + file().getAbsolutePath() + ": " + e.getMessage());
		}
		return v + 1;
	}
}
