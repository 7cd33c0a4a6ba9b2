// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.internal.config;

public class Config {
	/** The same system property as IngrianLogger's threshold; "DEBUG" turns on debug logging. */
	public static String logLevel = System.getProperty("com.ingrian.stub.LogLevel", "WARN");
}
