package com.drametix.token.multisite;

import com.drametix.token.TokenException;
import com.drametix.token.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Multi-site settings, read from a java.util.Properties file.
 * <p>
 * Keys (values are trimmed):
 * <ul>
 * <li>LocalSiteID (required): ID of this site. Site IDs are 0 to N-1 for N sites, with no gaps.</li>
 * <li>Site.&lt;id&gt;.HostName (required for each remote site): database host of site &lt;id&gt;.
 * Sites are read from ID 0 upward until an ID is neither the local site nor has a HostName.
 * Entries for the local site are ignored; the local site uses the main settings.</li>
 * <li>Site.&lt;id&gt;.PortNumber, .DatabaseName, .DatabaseType, .DatabaseLibraryPath,
 * .MaxDbConnectionIdleTime: database settings of the site; a missing one takes the value of the
 * local site (the same key in dbDefaults).</li>
 * <li>Site.&lt;id&gt;.JdbcDriverOverride, .JdbcUrlOverride (optional): JDBC driver class / URL
 * used instead of the ones the vault implementation builds.</li>
 * <li>Site.&lt;id&gt;.c3p0.&lt;name&gt; (optional): connection pool property c3p0.&lt;name&gt;
 * for the site.</li>
 * <li>PartitionedVaults: colon-delimited vault names whose generated tokens are inserted at the
 * site the value hashes to. Multi-site operation is set up only if this list is not empty.</li>
 * <li>DbLockingVaults: colon-delimited vault names whose validated tokens are inserted at the site
 * the value hashes to; other vaults insert them locally.</li>
 * <li>SiteIdGeneratorClass (optional): IHashSiteIdGenerator class that picks the site for new
 * tokens; default is the sum of the characters of the value modulo the number of sites.</li>
 * <li>PropagateToSites (default 0): number of site positions, counted on from the inserting site
 * (which counts as one), that a new token is copied to; 0 turns propagation off.</li>
 * <li>ContinuePropagationOnError (true/false, default false): on a failed copy, go on to the next
 * site instead of stopping.</li>
 * <li>StoreAfterRemoteGet (default LocalOnly): what getToken does with a token found at another
 * site: LocalOnly (copy it to the local site), Disable (do not copy), AllMissingSites (copy it to
 * the other sites).</li>
 * </ul>
 * With isLocalFile the settings come from DrameTixToken.properties, so, as for the other keys of
 * that file, a system property "com.drametix.token." + key overrides the file and a missing file
 * is allowed.
 */
public class MultiSiteConfig {

	private final Properties props = new Properties();
	private final boolean isLocalFile;
	private final int localSiteID;
	private final List<Integer> allSiteIDs = new ArrayList<Integer>();
	private final List<SiteInfoParts> remoteSites = new ArrayList<SiteInfoParts>();
	private final Set<String> partitioningVaults;
	private final Set<String> dbLockingVaults;
	private final String customHashSiteIDGeneratorClassName;
	private final int propagateToNSites;
	private final boolean continuePropagationOnError;
	private final String storeToDatabaseAfterRemoteGet;

	/**
	 * @param source path of the properties file
	 * @param isLocalFile true if source is DrameTixToken.properties itself
	 * @param dbDefaults database settings of the local site, keyed as the Site.&lt;id&gt; keys
	 */
	public MultiSiteConfig(String source, boolean isLocalFile, Map dbDefaults) throws TokenException {
		this.isLocalFile = isLocalFile;
		if (source != null && new File(source).exists()) {
			try {
				InputStream stream = new FileInputStream(source);
				try {
					props.load(stream);
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				throw new TokenException("Multi-site properties file can't be loaded: " + source, e);
			}
		} else if (!isLocalFile) {
			throw new TokenException("Multi-site properties file not found: " + source);
		}

		localSiteID = getInt("LocalSiteID", -1);
		if (localSiteID < 0) {
			throw new TokenException("Invalid or missing LocalSiteID in multi-site properties");
		}
		for (int id = 0; id == localSiteID || getValue("Site." + id + ".HostName") != null; id++) {
			allSiteIDs.add(id);
			if (id != localSiteID) {
				remoteSites.add(new SiteInfoParts(this, id, dbDefaults));
			}
		}
		if (localSiteID >= allSiteIDs.size()) {
			throw new TokenException("LocalSiteID " + localSiteID + " is beyond the configured sites (Site.<id>.HostName)");
		}

		partitioningVaults = Utils.delimitedStringToSet(":", getValue("PartitionedVaults"));
		dbLockingVaults = Utils.delimitedStringToSet(":", getValue("DbLockingVaults"));
		customHashSiteIDGeneratorClassName = getValue("SiteIdGeneratorClass");
		propagateToNSites = getInt("PropagateToSites", 0);
		continuePropagationOnError = Boolean.parseBoolean(getValue("ContinuePropagationOnError"));
		String store = getValue("StoreAfterRemoteGet");
		storeToDatabaseAfterRemoteGet = (store == null || store.length() == 0) ? "LocalOnly" : store;
	}

	private String getValue(String key) {
		String value = isLocalFile ? System.getProperty("com.drametix.token." + key) : null;
		if (value == null) {
			value = props.getProperty(key);
		}
		return value == null ? null : value.trim();
	}

	private int getInt(String key, int defaultValue) throws TokenException {
		String value = getValue(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new TokenException("Invalid " + key + " in multi-site properties: " + value);
		}
	}

	public int getLocalSiteID() {
		return localSiteID;
	}

	/** IDs of all sites, local one included, in ascending order (0 to N-1). */
	public List<Integer> getAllSiteIDs() {
		return allSiteIDs;
	}

	/** Iterates the SiteInfoParts of the remote sites only. */
	public Iterator getSitesInfoPartsIterator() {
		return remoteSites.iterator();
	}

	public int getNumberOfRemoteSites() {
		return remoteSites.size();
	}

	public int countPartitioningVaults() {
		return partitioningVaults.size();
	}

	public int countDbLockingVaults() {
		return dbLockingVaults.size();
	}

	public boolean vaultParticipatesInPartitioning(String vaultName) {
		return vaultName != null && partitioningVaults.contains(vaultName.toUpperCase());
	}

	public boolean vaultParticipatesInDbLocking(String vaultName) {
		return vaultName != null && dbLockingVaults.contains(vaultName.toUpperCase());
	}

	/** True if tokens of the vault may be held by other sites (either list). */
	public boolean vaultParticipates(String vaultName) {
		return vaultParticipatesInPartitioning(vaultName) || vaultParticipatesInDbLocking(vaultName);
	}

	public String get_customHashSiteIDGeneratorClassName() {
		return customHashSiteIDGeneratorClassName;
	}

	public boolean isUseCustomSiteIDGenAlgo() {
		return customHashSiteIDGeneratorClassName != null && customHashSiteIDGeneratorClassName.length() > 0;
	}

	public int getPropagateToNSites() {
		return propagateToNSites;
	}

	public boolean getContinuePropagationOnError() {
		return continuePropagationOnError;
	}

	public String getStoreToDatabaseAfterRemoteGet() {
		return storeToDatabaseAfterRemoteGet;
	}

	/**
	 * Database connection settings of one remote site.
	 */
	public static class SiteInfoParts {
		private final int siteID;
		private final String hostName;
		private final String portNumber;
		private final String databaseName;
		private final String databaseType;
		private final String databaseLibraryPath;
		private final String maxDbConnectionIdleTime;
		private final String jdbcDriverOverride;
		private final String jdbcUrlOverride;
		private final Properties poolProperties;

		SiteInfoParts(MultiSiteConfig config, int siteID, Map dbDefaults) {
			this.siteID = siteID;
			hostName = config.getValue("Site." + siteID + ".HostName");
			portNumber = siteValue(config, "PortNumber", dbDefaults);
			databaseName = siteValue(config, "DatabaseName", dbDefaults);
			databaseType = siteValue(config, "DatabaseType", dbDefaults);
			databaseLibraryPath = siteValue(config, "DatabaseLibraryPath", dbDefaults);
			maxDbConnectionIdleTime = siteValue(config, "MaxDbConnectionIdleTime", dbDefaults);
			jdbcDriverOverride = config.getValue("Site." + siteID + ".JdbcDriverOverride");
			jdbcUrlOverride = config.getValue("Site." + siteID + ".JdbcUrlOverride");
			String poolPrefix = "Site." + siteID + ".";
			Properties pool = new Properties();
			Set<String> keys = new HashSet<String>(config.props.stringPropertyNames());
			if (config.isLocalFile) {
				// pool keys given only as system properties count as well
				for (String name : System.getProperties().stringPropertyNames()) {
					if (name.startsWith("com.drametix.token.")) {
						keys.add(name.substring("com.drametix.token.".length()));
					}
				}
			}
			for (String key : keys) {
				if (key.startsWith(poolPrefix + "c3p0.")) {
					pool.setProperty(key.substring(poolPrefix.length()), config.getValue(key));
				}
			}
			poolProperties = pool.isEmpty() ? null : pool;
		}

		private String siteValue(MultiSiteConfig config, String name, Map dbDefaults) {
			String value = config.getValue("Site." + siteID + "." + name);
			if (value == null && dbDefaults != null) {
				value = (String) dbDefaults.get(name);
			}
			return value;
		}

		public int getSiteIDAsInt() {
			return siteID;
		}

		public String getSiteName() {
			return "Site." + siteID + " (" + hostName + ":" + portNumber + ")";
		}

		public String getHostName() {
			return hostName;
		}

		public String getPortNumber() {
			return portNumber;
		}

		public String getDatabaseName() {
			return databaseName;
		}

		public String getDatabaseType() {
			return databaseType;
		}

		public String getDatabaseLibraryPath() {
			return databaseLibraryPath;
		}

		public String getMaxDbConnectionIdleTime() {
			return maxDbConnectionIdleTime;
		}

		public String getJdbcDriverOverride() {
			return jdbcDriverOverride;
		}

		public String getJdbcUrlOverride() {
			return jdbcUrlOverride;
		}

		public Properties getPoolProperties() {
			return poolProperties;
		}
	}
}
