package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

/**
 * This strategy partitions strings to sites by adding up the values of
 * characters in each string and dividing that number by the number of 
 * sites.  The remainder is the site the string is assigned to.
 * 
 */
class SitePartitionStrategy implements IHashSiteIdGenerator
{

	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.StrategyMultiSitePartition"); 

	private int siteCount;
	
	public SitePartitionStrategy(int siteCount) {
		this.siteCount = siteCount;
	}

	/**
	 * Sums the code points at each char index and takes the remainder, e.g. "AB" gives 65+66=131,
	 * which is site 3 of 4. A siteCount of 0 throws ArithmeticException.
	 */
	public int computeSiteId(String alias) throws TokenException   
	{
		int result = 0;
		final int numSites = siteCount;
		for (int i = 0; i < alias.length(); i++)
		{
			result += alias.codePointAt(i);
		}
		return result % numSites;        
	}

	public int hashSiteID() throws TokenException
	{
		throw new TokenException("Method not supported");
	}

}
