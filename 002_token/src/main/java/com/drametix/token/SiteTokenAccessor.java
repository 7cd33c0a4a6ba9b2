/*
 * Declares lookups of tokens for one value or several, for a named vault and a site index, plus a
 * lookup returning a TmResult.
 */
package com.drametix.token;

interface SiteTokenAccessor {

    String getSiteToken(String value,
        String siteVaultName, int siteInfoIndex)
        throws TokenException;

    String[] getSiteTokens(String[] values,
        String siteVaultName, int siteInfoIndex)
        throws TokenException;

    TmResult getSiteTokenResult(String[] values, String silentlyTrunc,
        int tmResultStatusRequired,
        boolean silentlyTruncValue_IGNORE)
        throws TokenException;
}
