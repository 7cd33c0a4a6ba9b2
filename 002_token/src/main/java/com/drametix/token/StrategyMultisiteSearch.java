/*
 * Keeps a delegate search strategy, multi-site config and a propagator, but its search by token
 * property reaches none of them and returns null.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.multisite.ITokenPropagator;
import com.drametix.token.multisite.MultiSiteConfig;

public class StrategyMultisiteSearch implements IStrategySearch {

	private static final IngrianLogger logger = new IngrianLogger(
			"ingrian.token.StrategyMultiSiteGet");

	/**
	 * The constructor sets these fields; the search method reads none of them.
	 */
	private MultiSiteConfig config = null;
	private IStrategySearch delegate = null;
	private ITokenPropagator propagator = null;
	private final boolean debugEnabled;

	public StrategyMultisiteSearch(IStrategySearch next, MultiSiteConfig conf,
			ITokenPropagator prop) {

		logger.info("StrategyMultisiteSearch.<init>",
				"Setting up TM for multi-site get operations");
		delegate = next;
		config = conf;
		propagator = prop;

		debugEnabled = logger.isDebugEnabled();
	}

	/******************************************************************
	 * Search by token property is not implemented in a multisite
	 * environment; it always returns null.
	 ******************************************************************/

	@Override
	public String[] getByTokenProperty(String tableName, String vaultName,
			TokenProperty tokenProperty) throws TokenException {

		// Callers get null rather than an empty array and must check for it before reading the
		// result.
		return null;
	}

}
