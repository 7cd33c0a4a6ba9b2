package com.drametix.token.unicode;

import com.drametix.token.TokenException;

import java.security.SecureRandom;

/**
 * A set of code points that token generation draws replacement characters from. Implemented by
 * CodePointBlock (Unicode block ranges) and CustomCodePointBlock (explicit code point sets).
 */
public interface ICodePointBlock {

	/**
	 * @return The name of the block
	 */
	String getBlockName();

	/**
	 * @param codePoint
	 *            The code point to check
	 * @return True if the code point belongs to the block
	 */
	boolean includes(int codePoint);

	int getRandomCapitalLetter(SecureRandom random) throws TokenException;

	int getRandomSmallLetter(SecureRandom random) throws TokenException;

	int getRandomCharacter(SecureRandom random) throws TokenException;

	int getRandomAlphanumeric(SecureRandom random) throws TokenException;

}
