/*
 * Turns a site id string into an integer through one injected generator, picking the computation
 * by the generator's runtime type.
 */
package com.drametix.token;

class SiteIdResolver {
	
	private IHashSiteIdGenerator generator;

	public SiteIdResolver(final IHashSiteIdGenerator generator){
		this.generator = generator;
	}
	
	
	public int resolveSiteId(final String siteId) throws TokenException{
		int calculatedSiteId = 0;
		// A CustomSiteIDGenerator ignores siteId; any other generator is cast to
		// SitePartitionStrategy and computes from siteId.
		if (this.generator instanceof CustomSiteIDGenerator) {
			calculatedSiteId = generator.hashSiteID();
		}
		else {
			calculatedSiteId = ((SitePartitionStrategy)this.generator).computeSiteId(siteId);
		}
		
		return calculatedSiteId;
	}
}
