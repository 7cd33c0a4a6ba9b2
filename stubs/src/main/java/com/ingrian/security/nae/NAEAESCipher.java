// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.security.nae;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES through the JDK with an AES key of the key file and that key's fixed IV. A versioned key
 * encrypts under its newest version and prefixes the ciphertext with the version number (2 bytes,
 * big-endian); decryption reads that prefix and uses the version it names. A non-versioned key's
 * ciphertext has no prefix. Also the Cipher behind IngrianProvider.
 */
public class NAEAESCipher extends CipherSpi {
	private final String transformation;
	private final Map<Integer, Cipher> ciphers = new HashMap<>();
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private int mode;
	private String name;
	private boolean versioned;
	private int newest;

	/** For IngrianProvider. */
	public NAEAESCipher() {
		this("AES/CBC/PKCS5Padding");
	}

	public NAEAESCipher(String transformation) {
		this.transformation = transformation;
	}

	public synchronized void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
		if (!(key instanceof NAESecretKey) || !"AES".equals(key.getAlgorithm()))
			throw new InvalidKeyException("Not an AES key of the key manager: " + key);
		this.mode = mode;
		name = ((NAESecretKey) key).getName();
		versioned = ((NAESecretKey) key).isVersioned();
		newest = KeyFile.newest(name);
		ciphers.clear();
		buffer.reset();
		cipher(newest);
	}

	/** The JDK cipher for one version of the key; a version added since init is looked up. */
	private Cipher cipher(int version) {
		Cipher c = ciphers.get(version);
		if (c != null)
			return c;
		byte[] bytes = KeyFile.bytes(name, version);
		if (bytes == null)
			throw new NAEException("Key " + name + " has no version " + version + ".");
		try {
			c = Cipher.getInstance(transformation, "SunJCE");
			c.init(mode, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(KeyFile.iv(name)));
		} catch (GeneralSecurityException e) {
			throw new NAEException("Cannot set up " + transformation + " for key " + name + ": " + e);
		}
		ciphers.put(version, c);
		return c;
	}

	private byte[] crypt(byte[] in) throws IllegalBlockSizeException, BadPaddingException {
		if (!versioned)
			return cipher(newest).doFinal(in);
		if (mode == Cipher.ENCRYPT_MODE) {
			byte[] body = cipher(newest).doFinal(in);
			byte[] out = new byte[body.length + 2];
			out[0] = (byte) (newest >> 8);
			out[1] = (byte) newest;
			System.arraycopy(body, 0, out, 2, body.length);
			return out;
		}
		return cipher(((in[0] & 0xff) << 8) | (in[1] & 0xff)).doFinal(in, 2, in.length - 2);
	}

	/** Encrypts or decrypts each element on its own. */
	public synchronized byte[][] doFinalBulk(byte[][] in) throws IllegalBlockSizeException, BadPaddingException {
		byte[][] out = new byte[in.length][];
		for (int i = 0; i < in.length; i++)
			out[i] = crypt(in[i]);
		return out;
	}

	protected void engineSetMode(String mode) {
	}

	protected void engineSetPadding(String padding) {
	}

	protected int engineGetBlockSize() {
		return 16;
	}

	protected int engineGetOutputSize(int inputLen) {
		return buffer.size() + inputLen + 18;
	}

	protected byte[] engineGetIV() {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		engineInit(mode, key, random);
	}

	protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
		engineInit(mode, key, random);
	}

	protected synchronized byte[] engineUpdate(byte[] in, int offset, int len) {
		buffer.write(in, offset, len);
		return new byte[0];
	}

	protected int engineUpdate(byte[] in, int offset, int len, byte[] out, int outOffset) {
		engineUpdate(in, offset, len);
		return 0;
	}

	protected synchronized byte[] engineDoFinal(byte[] in, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
		if (in != null)
			buffer.write(in, offset, len);
		byte[] all = buffer.toByteArray();
		buffer.reset();
		return crypt(all);
	}

	protected int engineDoFinal(byte[] in, int offset, int len, byte[] out, int outOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		byte[] result = engineDoFinal(in, offset, len);
		if (out.length - outOffset < result.length)
			throw new ShortBufferException();
		System.arraycopy(result, 0, out, outOffset, result.length);
		return result.length;
	}
}
