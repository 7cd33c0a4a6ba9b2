package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.multisite.ITokenPropagator;
import com.drametix.token.multisite.MultiSiteConfig;

/**
 * Gets token values from the local accessor first, then from each remote site in ID order, until
 * every row has data.
 */
class MultiSiteGetStrategy implements SiteTokenAccessor {
    private final static IngrianLogger logger = new IngrianLogger(
            "ingrian.token.StrategyMultiSiteGet");
    private MultiSiteConfig siteConfig = null;
    private SiteTokenAccessor localStrategy = null;
    private ITokenPropagator propagator = null;

    private final boolean debugEnabled;

    /**
     * Constructor.
     * 
     * @param local
     *            the calling code's token strategy with which token operations
     *            are performed
     * @param config
     *            the multi-site configuration pertinent to the calling code's
     *            site
     * @param propagator
     *            object used to communicate with remote sites
     */
    public MultiSiteGetStrategy(SiteTokenAccessor local,
            MultiSiteConfig config, ITokenPropagator propagator) {
        logger.info("StrategyMultiSiteGet.<init>",
                "Setting up TM for multi-site get operations");
        this.localStrategy = local;
        this.siteConfig = config;
        this.propagator = propagator;
        this.debugEnabled = logger.isDebugEnabled();
    }

    /**
     * Single-token form; errors are thrown because storeBatchError is false.
     */
    @Override
    public String getSiteToken(String token, String vaultName, int keyId)
            throws TokenException {
        String[] tokens = { token };
        String[] results = getSiteTokens(tokens, vaultName, keyId);
        return results[0];
    }

    @Override
    public String[] getSiteTokens(String[] tokens, String vaultName, int keyId)
            throws TokenException {
        TmResult results = getSiteTokenResult(tokens, vaultName, keyId, false);
        return results.getOutput();
    }

    @Override
    public TmResult getSiteTokenResult(String[] tokens, String vaultName,
            int keyId, boolean storeBatchError) throws TokenException {
        TmResult roundTripOutput = null;
        int failedFromSites = 0;

        // Try locally before trying externally. Remote sites are only asked
        // when the local result has errors; the local site is not asked again.
        roundTripOutput = localStrategy.getSiteTokenResult(tokens, vaultName,
                keyId, true);

        if (roundTripOutput.getStatusOk()) {
            return roundTripOutput;
        }

        // A roundTripOutput has been returned, and its status is not okay.
        // If the vault is not part of the multi-site group, report the local
        // error.
        //
        if (!(this.siteConfig.vaultParticipates(vaultName))) {
            if (debugEnabled) {
                logger.debug("get",
                        "Exception from local TM instance.  This vault is not in the multi-site group: "
                                + vaultName);
            }
            // With storeBatchError the failing result is returned instead of thrown.
            if (storeBatchError) {
                return roundTripOutput;
            } else {
                if (roundTripOutput.getStatusBatchError()) {
                    throw new TokenException(
                            roundTripOutput.getBatchErrorMessage());
                } else {
                    String[] statuses = roundTripOutput.getErrorMessage();
                    throw new TokenException(statuses[0]);
                }
            }
        } else if (roundTripOutput.getStatusType().intValue() == 1) {
            markAllInvalid(roundTripOutput, tokens.length);
            failedFromSites += 1;
        }



        if (debugEnabled) {
            logger.debug("get",
                    "Local TM instance has a row- or batch-level error.  Try remote instances.");
        }

        //
        // A Problem with the local set or application exists. Check external
        // sites.
        //

        // Try round-trip get against all remote sites.

        TmResult siteBatchOutput = null;
        // Site IDs run from 0 to getSize()-1; the local ID is skipped because it was tried first.
        for (int sid = 0; sid < this.propagator.getSize(); sid++) {
            if (sid == this.siteConfig.getLocalSiteID()) {
                logger.debug("get",
                        "Not trying TM site ID " + sid + ".  It's the local site.");
            } else {
                ITokenService ts = this.propagator.get(sid).ts;

                if (debugEnabled) {
                    logger.debug("get", "Trying TM site ID " + sid);
                }
                siteBatchOutput = ts.get(tokens, vaultName, keyId, true);

                // mergeResults changes roundTripOutput in place, so rows gained from earlier sites
                // carry over to later ones.
                if (siteBatchOutput.getStatusOk()) {
                    if (debugEnabled) {
                        logger.debug("get",
                                "Found site that has all data: " + sid);
                    }
                    return siteBatchOutput;
                } else if (mergeResults(siteBatchOutput, roundTripOutput)) {
                    // Data that failed on the local site has now been
                    // obtained from the remote site.
                    //
                    if (debugEnabled) {
                        logger.debug("get",
                                "Success after combining local TmResult with remote site: "
                                        + sid);
                    }
                    return roundTripOutput;
                } else if (siteBatchOutput
                        .getStatusType().intValue() == 1) {
                    failedFromSites += 1;
                }
                if (debugEnabled) {
                    logger.debug("get",
                            "Unable to get remaining token from site ID " + sid);
                }
            }
        }

        if (debugEnabled) {
            logger.debug("get",
                    "Searched all remote sites in attempt detokenize value.  Unable to detokenize.");
        }

        if (storeBatchError) {
            return roundTripOutput;
        } else {
            // A batch error without row messages reports the batch message; otherwise the generic
            // message or the first row message follows.
            if (roundTripOutput.getStatusBatchError()
                    && roundTripOutput.getErrorMessage() == null) {
                throw new TokenException(roundTripOutput.getBatchErrorMessage());
            }
            // failedFromSites also counts the local result, so this matches only when the local
            // site and every remote site returned statusType 1.
            if (failedFromSites == this.propagator.getSize()) {
                throw new TokenException(
                        "Unable to get token value from any site");
            }
            String[] statuses = roundTripOutput.getErrorMessage();
            throw new TokenException(statuses[0]);
        }
    }

    /**
     * Copies source rows into destination rows still listed as errors and returns true once none
     * remain. A source batch error returns false with nothing changed. With errorIndex [1,3] and
     * only source row 1 present, errorIndex becomes [3].
     */
    private boolean mergeResults(TmResult sourceData, TmResult destinationData) {

        // Nothing to merge when the destination object has no errors.
        if (destinationData.getStatusOk() || destinationData.errorIndex == null
                || destinationData.errorIndex.length == 0) {
            if (debugEnabled) {
                logger.debug("mergeTmResults", "TmResult is ok");
            }
            return true;
        } else {
            // Go through the target's error indices... and fix them if the
            // source has data for that row.
            //
            if (destinationData.errorIndex != null) {
                int numErrors = destinationData.errorIndex.length;
                int numNewSuccesses = 0;

                if (debugEnabled) {
                    logger.debug("mergeTmResults",
                            "Number of errors: " + numErrors);
                }

                // Check for a batch-level error: we'll let the caller handle it
                // as they see fit.
                if (sourceData.getStatusBatchError()) {
                    return false;
                }

                for (int index = 0; index < numErrors; index++) {
                    int destRowIndex = destinationData.errorIndex[index];
                    // Rows line up by position, so source output must follow the same token order
                    // as the destination.
                    if (destinationData.output[destRowIndex] == null
                            && sourceData.output[destRowIndex] != null) {
                        if (debugEnabled) {
                            logger.debug("mergeTmResults",
                                    "Source TmResult object element has usable data.");
                        }
                        // If this TmResult has a results data element
                        // set to null, and the sourceData object is not null,
                        // then add this source data row
                        // to this TmResult object, and clear its error index.
                        destinationData.output[destRowIndex] = sourceData.output[destRowIndex];
                        // A null entry marks the row as fixed for the compaction below.
                        destinationData.errorIndex[index] = null;
                        numNewSuccesses++;
                    }
                }

                // New error count is the old length minus rows fixed, e.g. 2 - 1 = 1.
                if (numNewSuccesses > 0) {
                    numErrors = destinationData.errorIndex.length
                            - numNewSuccesses;

                    if (debugEnabled) {
                        logger.debug("mergeTmResults",
                                "Number of fixes: " + numNewSuccesses
                                        + ". New fix count: " + numErrors);
                    }

                    if (numErrors == 0) {
                        destinationData.errorIndex = null;
                        destinationData.errorMessage = null;

                        destinationData.statusType = 0;

                        return true;
                    }

                    // There are still errors: clear successful entries from
                    // array objects.
                    Integer[] tempIndices = destinationData.errorIndex.clone();
                    String[] tempStrings = destinationData.errorMessage.clone();

                    // Compaction keeps the order of the remaining errors and keeps errorMessage
                    // aligned with errorIndex.
                    int index = 0;
                    destinationData.errorIndex = new Integer[numErrors];
                    destinationData.errorMessage = new String[numErrors];

                    for (int tempIndex = 0; tempIndex < tempIndices.length; tempIndex++) {
                        if (tempIndices[tempIndex] != null) {
                            destinationData.errorIndex[index] = tempIndices[tempIndex];
                            destinationData.errorMessage[index] = tempStrings[tempIndex];
                            index++;
                        }
                    }

                } // if (numNewSuccesses > 0)
            } // if (errorIndex != null)
        }
        return false;
    }

    /**
     * Lists every row 0..size-1 as an error with "Invalid Token" and replaces output with nulls,
     * so data from any site can fill any row.
     */
    void markAllInvalid(TmResult tmResult, int size) {
        tmResult.errorIndex = new Integer[size];
        for (int i = 0; i < tmResult.errorIndex.length; i++) {
            tmResult.errorIndex[i] = i;
        }
        tmResult.errorMessage = new String[size];
        for (int i = 0; i < tmResult.errorIndex.length; i++) {
            tmResult.errorMessage[i] = "Invalid Token";
        }
        tmResult.output = new String[size];
    }
}
