/*
 * Collects code points into separate sets (characters, capital letters, small letters,
 * alphanumerics, and scope-only points). compile or compileForAlphanumeric then copies them into
 * arrays and a total count, which the random pickers index into. Callers must add points first and
 * compile before asking for random values: until then the count is -1 and the arrays are null.
 * includes reads the sets directly, so it works without compiling, and it also matches scope
 * points, which are never picked at random. Adding the same code point twice to one set keeps a
 * single copy.
 */
package com.drametix.token.unicode;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenException;

import java.security.SecureRandom;
import java.util.HashSet;

public class CustomCodePointBlock implements ICodePointBlock{
	
	private String blockName = null;
	private HashSet unicodeScopes = new HashSet();
	private HashSet characterCodePoints = new HashSet();
	private HashSet capitalLetterCodePoints = new HashSet();
	private HashSet smallLetterCodePoints = new HashSet();
	private HashSet alphanumericCodePoints = new HashSet();
	
	private Integer[] characterArray = null;
	private Integer[] capitalLetterArray = null;
	private Integer[] smallLetterArray = null;
	private Integer[] alphanumericArray = null;
	
	private int codePointCount;
	private static final IngrianLogger LOGGER = new IngrianLogger("ingrian.token.CustomCodePointBlock");
	final boolean debugEnabled;


	public CustomCodePointBlock(String blkName) {
		super();
		
		debugEnabled = LOGGER.getLevel() == 10000;
		this.blockName = blkName;
		// -1 marks the block as not yet compiled, and getNumberOfCodePoints returns it until a
		// compile method runs.
		this.codePointCount = -1;	//has yet to be compiled!!
	}
	
	
	public void compile() throws TokenException {
		if (debugEnabled) {
			LOGGER.debug("compile", "Compiling " + this.getBlockName());
		}
		
		// The count covers characters, capital letters and small letters but leaves out
		// alphanumeric and scope points, so getRandomCharacter draws over exactly these three
		// groups. Example: 3 characters, 2 capitals and no small letters give 5; with all three
		// sets empty, compile throws.
		codePointCount = characterCodePoints.size() + capitalLetterCodePoints.size() + smallLetterCodePoints.size();
		
		if (this.codePointCount == 0) {
			throw new TokenException("No characters, or capital or small letters have been defined for custom Unicodeblock, " + this.getBlockName() + ".");
		}
		
		if (debugEnabled) {
			LOGGER.debug("compile", "Number of characters defined: " + characterCodePoints.size());
			LOGGER.debug("compile", "Number of upper-case letters defined: " + capitalLetterCodePoints.size());
			LOGGER.debug("compile", "Number of lower-case letters defined: " + smallLetterCodePoints.size());
			
		}
		
		// Array order follows HashSet iteration rather than insertion order; only uniform random
		// indexing depends on these arrays.
		characterArray = (Integer[]) characterCodePoints.toArray(new Integer[characterCodePoints.size()]);
		capitalLetterArray = (Integer[]) this.capitalLetterCodePoints.toArray(new Integer[capitalLetterCodePoints.size()]);
		smallLetterArray = (Integer[]) this.smallLetterCodePoints.toArray(new Integer[smallLetterCodePoints.size()]);

	}
	
	/**
	 * Works like compile but uses the alphanumeric set in place of the character set and leaves
	 * characterArray unset, so it pairs with getRandomAlphanumeric.
	 */
	public void compileForAlphanumeric() throws TokenException {
		if (debugEnabled) {
			LOGGER.debug("compile", "Compiling " + this.getBlockName());
		}
		
		codePointCount = alphanumericCodePoints.size() + capitalLetterCodePoints.size() + smallLetterCodePoints.size();
		
		if (this.codePointCount == 0) {
			throw new TokenException("No alphanumeric , or capital or small letters have been defined for custom Unicodeblock, " + this.getBlockName() + ".");
		}
		
		if (debugEnabled) {
			LOGGER.debug("compile", "Number of alphanumeric  defined: " + alphanumericCodePoints.size());
			LOGGER.debug("compile", "Number of upper-case letters defined: " + capitalLetterCodePoints.size());
			LOGGER.debug("compile", "Number of lower-case letters defined: " + smallLetterCodePoints.size());
			
		}
		
		alphanumericArray = (Integer[]) alphanumericCodePoints.toArray(new Integer[alphanumericCodePoints.size()]);
		capitalLetterArray = (Integer[]) this.capitalLetterCodePoints.toArray(new Integer[capitalLetterCodePoints.size()]);
		smallLetterArray = (Integer[]) this.smallLetterCodePoints.toArray(new Integer[smallLetterCodePoints.size()]);

	}
	

	
	protected int getNumberOfCodePoints()
	{
		return this.codePointCount;
	}

	public void addCharacterCodePoint(int i)		{
		this.characterCodePoints.add(i);
	}

	public void addSmallLetterCodePoint(int i){
		this.smallLetterCodePoints.add(i);
	}

	public void addCapitalLetterCodePoint(int i){
		this.capitalLetterCodePoints.add(i);
	}
	
	public void addAlphanumericCodePoint(int i){
		this.alphanumericCodePoints.add(i);
	}
	
	public void addUnicodeScope(int scopeCP) {
		unicodeScopes.add(scopeCP);
	}

	@Override
	public String getBlockName(){
		return this.blockName;
	}

	
	/**
	 * Uses the capital-letter array when any capitals were added, otherwise draws over all
	 * compiled groups. It tests the set rather than the array, so compile must have run after the
	 * last addition.
	 */
	@Override
	public int getRandomCapitalLetter(SecureRandom random){
		
		if (this.capitalLetterCodePoints.size() > 0)
			return getRandomCharacter (random, this.capitalLetterArray);
		else 
			//the default just gets a random character
			return getRandomCharacter(random);
	}
	
	@Override
	public int getRandomSmallLetter(SecureRandom random) {

		if (this.smallLetterCodePoints.size() > 0)
			return getRandomCharacter (random, this.smallLetterArray);
		else 
			//the default just gets a random character
			return getRandomCharacter(random);
	}

	/**
	 * Uniform pick from the given array; the array must be non-empty because nextInt rejects a
	 * zero bound.
	 */
	protected int getRandomCharacter (SecureRandom random, Integer[] characterArray){
		
		return characterArray[random.nextInt(characterArray.length)];	
		
	}

	/**
	 * A single draw over the combined count picks both the group and the member. Example: 3
	 * characters, 2 capitals and 4 small letters give 9. A draw of 4 passes the characters and is
	 * below 5, so it returns capitalLetterArray[4 % 2], index 0. A draw of 7 returns
	 * smallLetterArray[7 % 4], index 3.
	 */
	@Override
	public int getRandomCharacter(SecureRandom random){
		int nextRandom = random.nextInt(getNumberOfCodePoints());

		if ( nextRandom < this.characterArray.length){
			return this.characterArray[nextRandom];
		}
		
		if (nextRandom < this.characterArray.length + this.capitalLetterArray.length ){
			return this.capitalLetterArray[nextRandom % capitalLetterArray.length];
		}

		return smallLetterArray[nextRandom % smallLetterArray.length];
	}

	
	protected int getRandomAlphanumeric (SecureRandom random, Integer[] alphanumericArray){
		
		return alphanumericArray[random.nextInt(alphanumericArray.length)];	
		
	}

	/**
	 * Follows the same scheme as getRandomCharacter with alphanumericArray first. For
	 * ALPHANUMERIC_TOKEN all 62 points are alphanumeric, so every draw returns from
	 * alphanumericArray directly.
	 */
	@Override
	public int getRandomAlphanumeric(SecureRandom random){
		int nextRandom = random.nextInt(getNumberOfCodePoints());

		if ( nextRandom < this.alphanumericArray.length){
			return this.alphanumericArray[nextRandom];
		}
		
		if (nextRandom < this.alphanumericArray.length + this.capitalLetterArray.length ){
			return this.capitalLetterArray[nextRandom % capitalLetterArray.length];
		}

		return smallLetterArray[nextRandom % smallLetterArray.length];
	}
	
	/**
	 * Checks set membership, so it needs no compile; a code point in none of the four sets returns
	 * false.
	 */
	@Override
	public boolean includes(int cp) {
		return 
			(
					(this.unicodeScopes.contains(cp)) 	|| 
					(this.characterCodePoints.contains(cp)) || 
					(this.capitalLetterCodePoints.contains(cp)) || 
					(this.smallLetterCodePoints.contains(cp))
			);
	}
	

}
