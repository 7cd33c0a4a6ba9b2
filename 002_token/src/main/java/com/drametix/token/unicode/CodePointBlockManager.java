package com.drametix.token.unicode;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps every registered code point block in a list searched in registration order, with Basic
 * Latin as the fallback. Token formats 22 and 23 are kept in a separate map and are never returned
 * by findCodePointBlock.
 */
public class CodePointBlockManager {
	private ArrayList blocks;	//registered code point blocks, searched in insertion order.
	private HashMap tokenFormatBlocks;	//code point blocks keyed by token format.
	private ICodePointBlock defaultBlock = null;
	private static final IngrianLogger LOGGER = new IngrianLogger("ingrian.token.CodePointBlockManager");
	final boolean debugEnabled;


	public CodePointBlockManager(String customCodePointFile) throws TokenException {

		blocks = new ArrayList();	//registered code point blocks, searched in insertion order.
		tokenFormatBlocks = new HashMap();
		
		// Debug logging is on only when the logger level equals 10000 exactly. It is read once
		// here, so later level changes are not picked up.
		debugEnabled = LOGGER.getLevel() == 10000;
		
		// Order matters: findCodePointBlock returns the first block that includes a code point.
		// File-based custom blocks therefore win over Joyo Kanji, and both win over the built-in
		// blocks below wherever ranges overlap.
		addFileBasedCustomCodePoints(customCodePointFile);
		
		addJoyoKanjiCodePoints();

		{
			//Basic Latin (aka Single-Byte), also used as the default block
			CodePointBlock latin = new CodePointBlock(0, 255){ 
			{
				//capital letters
				this.addCapitalLetterCodePoint(65, 90);
					//don't add number values to be indexed.
					//don't add punctuation values to be indexed.
				//small letters
				this.addSmallLetterCodePoint(97, 122);
					//don't add number values to be indexed.
					//don't add punctuation values to be indexed.
				}};
			addCodePointBlock(latin);
			// Any code point no registered block includes falls back to this block.
			setDefaultCodePointBlock(latin);

			
			//CJK Ideograms Extension A
			// CJK Ideograms, (aka, Kanji,)
			CodePointBlock mandarin = new CodePointBlock(13312/*0x3400*/, 19893/*0x4DB5*/){ 
				{
					this.addCharacterCodePoint(13312/*0x3400*/, 19893/*0x4DB5*/);
				}};
			addCodePointBlock(mandarin);

			//CJK Mandarin Characters (aka, Hanzi)
			//	block range: 19968 to 40959.  Characters limited to 19968 to 40902
			CodePointBlock cjk = new CodePointBlock(19968, 40959) { 
				{
					this.addCharacterCodePoint(19968, 40902);
				}};	
			addCodePointBlock(cjk);
			
		
			//Katakana (mostly used for foreign words and onomatopoetic phrases)
			CodePointBlock katakana = new CodePointBlock(12448, 12543){ 
				{
					this.addCharacterCodePoint(12448, 12543);
				}};
			addCodePointBlock(katakana);

			
			//Hiragana (used for Japanese)
			CodePointBlock hiragana = new CodePointBlock(12352, 12447){ 
				{
					this.addUndefinedCodePoint(12352);		//0x3040 is unassigned.	
					this.addUndefinedCodePoint(12439, 12440);	//0x3097 and 0x3098 are unassigned.
					this.addCharacterCodePoint(12352, 12447);
				}};
			addCodePointBlock(hiragana);
			
				//Korean syllables, aka Hangul.
				CodePointBlock hangul = new CodePointBlock(44032, 55203){ 
					{
						this.addCharacterCodePoint(44032, 55203);
					}};
				addCodePointBlock(hangul);

				
			//Greek
			CodePointBlock alphanumeric = new CodePointBlock(880, 1023){ 
			{
				//Capital Letters
				this.addCapitalLetterCodePoint(913, 937);
					this.addUndefinedCodePoint(930);	//0x3a2 is unassigned.
					
				//small letters
				this.addSmallLetterCodePoint(945, 969);
			}};
			addCodePointBlock(alphanumeric);
			
			
			{	//Hebrew
				CodePointBlock hebrew = new CodePointBlock(1424, 1535){ 
				{ 
					addHebrewLetterCodePoints();
					addHebrewUndefinedCodePoints();
				}
				private void addHebrewLetterCodePoints() throws TokenException
				{ 	
					//Text Direction: Right to Left 
					//Letters: 22. (all are consonants)
					//		Final: 5, (same as the other letters, but have unique glyphs, or shapes.)

					this.addCharacterCodePoint(1488, 1514);
				}
				private void addHebrewUndefinedCodePoints() throws TokenException
				{
					//unassigned code points of the block
					this.addUndefinedCodePoint(1424, 1424);
					this.addUndefinedCodePoint(1480, 1487);
					this.addUndefinedCodePoint(1515, 1519);
					this.addUndefinedCodePoint(1525, 1535);
				}
				};
				addCodePointBlock(hebrew);
			}	
				
			{	//Cyrillic
				CodePointBlock cyrillic = new CodePointBlock(1024, 1279){ 
					{ 
						this.addCapitalLetterCodePoint(1040, 1071);
						this.addSmallLetterCodePoint(1072, 1103);
					}};
				addCodePointBlock(cyrillic);
			}
				
			{	//Arabic
			CodePointBlock arabic = new CodePointBlock(1536, 1791){ 
			{ 	//Text Direction: Right to Left 
					
					this.addCharacterCodePoint(1566, 1791);
				//marks and symbols within the character range are excluded
				this.addUndefinedCodePoint(1611, 1631);
				this.addUndefinedCodePoint(1750, 1773);
				this.addUndefinedCodePoint(1642, 1645);
				this.addUndefinedCodePoint(1648);

			}};
			addCodePointBlock(arabic);
			}	

			// These blocks go only into tokenFormatBlocks, so they are reachable only through
			// findTokenFormatCodePointBlock.
			addRandomAlphanumericTokenBlock();
			addAlphanumericTokenBlock();
		}

	}
	
	/**
	 * Only formats 22 and 23 are registered. Any other value throws instead of returning null.
	 */
	public ICodePointBlock findTokenFormatCodePointBlock(int tokenFormat) throws TokenException {
		ICodePointBlock block = (ICodePointBlock)tokenFormatBlocks.get(tokenFormat);
		if (block != null ) {
			return block;
		}
		
		throw new TokenException("CodePointBlock not found for given token format: "+tokenFormat);
	}
	
	/**
	 * 23 punctuation symbols, 10 digits and 52 letters give 85 points, all in the character set.
	 * compile sets the count to 85, so each point is drawn with probability 1/85.
	 */
	private void addRandomAlphanumericTokenBlock() throws TokenException {
		CustomCodePointBlock tokenBlock = new CustomCodePointBlock("RANDOM_ALPHANUMERIC_TOKEN"){ 
			{
			String punctuationSymbols = "@%+\\/\'!#$^?:,(){}[]~`-_";
			for (int punct=0; punct < punctuationSymbols.length(); punct++)
			{
				this.addCharacterCodePoint(punctuationSymbols.codePointAt(punct));
			}
			
			//digits
			for (int cnt=0; cnt < 10; cnt++)
			{
				this.addCharacterCodePoint(cnt + '0');
			}
			//small and capital letters
			for (int cp=0; cp < 26; cp++)
			{
				this.addCharacterCodePoint(cp + 97);
				this.addCharacterCodePoint(cp + 65);
			}
		}};
		
		// Must run before any random draw; until then the arrays are null and the count is -1.
		tokenBlock.compile();
		
		//token format 22
		tokenFormatBlocks.put(22, tokenBlock);
	}

	/**
	 * The 62 points go into the alphanumeric set, which compile does not count. compile would find
	 * zero and throw, so compileForAlphanumeric is used here.
	 */
	private void addAlphanumericTokenBlock() throws TokenException {
		CustomCodePointBlock tokenBlock = new CustomCodePointBlock("ALPHANUMERIC_TOKEN"){ 
		{
			//digits
			for (int cnt=0; cnt < 10; cnt++)
			{
				this.addAlphanumericCodePoint(cnt + 48);
			}
			//small and capital letters
			for (int cp=0; cp < 26; cp++)
			{
				this.addAlphanumericCodePoint(cp + 97);
				this.addAlphanumericCodePoint(cp + 65);
			}
		}};
		
		tokenBlock.compileForAlphanumeric();
		
		//token format 23
		tokenFormatBlocks.put(23, tokenBlock);
	}
	
	//adds the block of Joyo Kanji code points.
	void addJoyoKanjiCodePoints() throws TokenException
	{
	addCodePointBlock(new CustomCodePointBlockJoyoKanji().build());
	}
		
	void addFileBasedCustomCodePoints(String customCodePointFile) throws TokenException	{
		// A null or empty file name skips loading and only logs at debug level.
		if (customCodePointFile != null && customCodePointFile.length() != 0){
		
			try {
				BuildCustomCodePoint builder = new BuildCustomCodePoint();
	
				ArrayList customCodePointBlocks = builder.loadCodePoints(customCodePointFile); 
				
				for (java.util.Iterator i = customCodePointBlocks.iterator(); i.hasNext(); ){
					CustomCodePointBlock codeBlock = (CustomCodePointBlock)i.next();
					addCodePointBlock(codeBlock);
				}
				// Returning here skips the "no file" debug message below.
				return;
			}
			catch (Exception e) {
				// Any failure, including an element that is not a CustomCodePointBlock, is
				// rethrown with only its message. Blocks added before the failure stay in the
				// list, but the constructor then fails.
				throw new TokenException(e.getLocalizedMessage());
			}
		}			
		if (debugEnabled) {
			LOGGER.debug("addFileBasedCustomCodePoints", "No file-based custom codepoints to add.");
		}
	}
	
	void addCodePointBlock(ICodePointBlock cpb){
		if (debugEnabled) {
			LOGGER.debug("addCodePointBlock", "Adding code block: " + cpb.getBlockName());
		}
		// Appended at the end, so registration order is search priority.
		blocks.add(cpb);
	}
	
	void setDefaultCodePointBlock(ICodePointBlock cpb)
	{
		defaultBlock = cpb;
	}
	private ICodePointBlock getDefaultCodePointBlock(){

		return defaultBlock;
	}
	/**
	 * Linear scan, first match wins. After construction this does not return null, because the
	 * constructor sets Basic Latin as the default.
	 */
	public ICodePointBlock findCodePointBlock(int cp)	{
		for (java.util.Iterator i = blocks.iterator(); i.hasNext(); ){
			ICodePointBlock cpb = (ICodePointBlock)i.next();
			if (cpb.includes(cp))
				return cpb;
		}
		//no block includes the code point, fall back to the default block.
		return this.getDefaultCodePointBlock();
	}
	
}
