/*
 * Copies token vault rows between sites and sends delete and update calls out to them. It keeps
 * one registry that maps a site ID to a RemoteResource holding that site's token service and vault
 * manager. Propagation reads a token's row from the source site over a JDBC connection taken from
 * its vault manager. It then inserts the row at target sites, chosen by walking the positions
 * after the source, and counts a duplicate-key failure as the token already being there. The
 * delete and token-property calls loop over list indexes, use each index as a site ID, and log or
 * record each site's failure rather than stopping. Resources must be registered with add before
 * any call that looks them up, and close releases every registered one.
 */
package com.drametix.token.multisite;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.SiteBean;
import com.drametix.token.TokenException;
import com.drametix.token.TokenProperty;
import com.drametix.token.TokenVaultManager;
import com.drametix.token.tvm.TVMUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TokenPropagator implements ITokenPropagator {
	private static final IngrianLogger logger = new IngrianLogger("ingrian.token.TokenPropagator");
	
	/**
	 * SQLStates that the insert in updateRemoteSites treats as the token already being at the
	 * target site, not as a failure.
	 */
	private final String duplicateKeyState = "23000";
    private final String alreadyExistsState = "S0001";
	/**
	 * Maps a site ID, boxed as Integer, to its RemoteResource; filled by add and read by every
	 * propagation, delete, update and lock method.
	 */
	private Map remoteResources = null;
	/**
	 * Set by deleteFromLocal just before getLocalConnection reads it, so it holds the vault
	 * manager of the last local site used.
	 */
	private TokenVaultManager localTvm = null;
	/**
	 * Most positions updateRemoteSites walks per call; that method raises only its own copy on
	 * errors when continuePropagationOnError is set.
	 */
	private int propagateToNSites;
	private boolean continuePropagationOnError;
	private final boolean debugEnabled;
	/**
	 * Compared case-insensitively with AllMissingSites in propagate and with LocalOnly in
	 * updateRemoteSites.
	 */
	private final String storeToDatabaseAfterRemoteGet;
	
	
	public TokenPropagator(final int propagateToNSites, final boolean continuePropagationOnError, final String storeToDatabaseAfterRemoteGet) throws TokenException {
		this.continuePropagationOnError = continuePropagationOnError;
		this.propagateToNSites = propagateToNSites;
		this.storeToDatabaseAfterRemoteGet = storeToDatabaseAfterRemoteGet;
		remoteResources = new HashMap();
		// The debug level is read once here, so a later change to the logger level does not affect
		// the debug checks in this object.
		debugEnabled = logger.isDebugEnabled();
	}


	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#add(int, com.drametix.token.multisite.ITokenPropagator.RemoteResource)
	 */
	public void add(int siteId, RemoteResource resource) {
		// A second add for the same site ID replaces the earlier resource.
		remoteResources.put(new Integer(siteId), resource);
	}


	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#get(int)
	 */
	public RemoteResource get(int siteId) {
		// Returns null for a site ID that was never added.
		return (RemoteResource)remoteResources.get(new Integer(siteId));
	}


	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#getSize()
	 */
	public int getSize() {
		return remoteResources.size();
	}


	/**
	 * Each token is read from the resource registered under site ID 0, which is also the source
	 * position skipped; the boolean results are discarded.
	 */
	public void propagate(String[] tokens, final String table, int[] siteIds) throws TokenException {
		for(String token : tokens) {
			propagate(token, table, siteIds, 0);
		}
	}
	
	
	/**
	 * The list must hold Integer values; they are unboxed in order, and then the int[] overload
	 * does the work.
	 */
	public void propagate(final String token, final String table, List siteIds, int localSiteId) throws TokenException {
		int[] array = new int[siteIds.size()];
		for(int i=0; i < array.length; i++) {
			array[i] = ((Integer)siteIds.get(i)).intValue();
		}
		propagate(token, table, array, localSiteId);
	}
	
	
	/**
	 * Converts the list once and reuses the array for every token; the first exception stops the
	 * tokens after it.
	 */
	public void propagate(final String[] tokens, final String table, List siteIds, int localSiteId) throws TokenException {
		int[] array = new int[siteIds.size()];
		for(int i=0; i < array.length; i++) {
			array[i] = ((Integer)siteIds.get(i)).intValue();
		}
		for(String token : tokens) {
			propagate(token, table, array, localSiteId);
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#propagate(java.lang.String, java.lang.String, int[], int)
	 */
	public boolean propagate(String token, final String table, int[] siteIds,
			int siteId) throws TokenException {
		byte[] macValue;
		byte[] ciphertext;
		Timestamp creationDate;
		Timestamp keyRotationDate;
		String customData;
		String propagated;
		
		String tokenProperty;
		String customTokenProperty;
		
		// The table name is concatenated into the SQL as given; only the token is a bind
		// parameter.
		final String query = "select macvalue, ciphertext, creationdate, keyrotationdate, customdata, propagated,tokenproperty,customtokenproperty from "
			+ table 
			+ " where token = ?"; 
		
		Connection getConnection = null;
		PreparedStatement getStmt =  null;
        ResultSet getRs = null;
        try {
        	// get the connection from the siteid passed in.
        	getConnection = ((RemoteResource) remoteResources.get(new Integer(siteId))).tvm.checkoutConnection();
		    getStmt = getConnection.prepareStatement(query);
		    getStmt.setString(1, token);
		    getRs = getStmt.executeQuery();
		    // No row means the token is absent at the source; the exception still passes through
		    // the finally block, so the connection is closed.
		    if (!getRs.next()) {
		    	throw new TokenException("Token doesn't exist: " + token);
		    }
	        macValue = getRs.getBytes(1);
	        ciphertext = getRs.getBytes(2);
	        creationDate = getRs.getTimestamp(3);
		    keyRotationDate = getRs.getTimestamp(4);
		    customData = getRs.getString(5);
		    propagated = getRs.getString(6);
		    tokenProperty = getRs.getString(7);
		    customTokenProperty = getRs.getString(8);
        }
        catch (SQLException sqlEx) {
            // Only SQL failures are wrapped here; a TokenException from the missing-row check
            // passes through unchanged.
            throw new TokenException("Failure searching for token: " + token, sqlEx);
        }
        finally {
        	TVMUtilities.cleanupObject(getRs);
        	TVMUtilities.cleanupObject(getStmt);
        	try {
        		if (getConnection != null) {
            		getConnection.close();				
				}
			}
			catch (SQLException e1) {
				// Have to log and move on...
				logger.warn("propagate","Ignoring exception closing connection: " + e1.getLocalizedMessage());
			}
        }
        // A null propagated column counts as empty, so only an explicit S, in any case, can
        // trigger the check below.
        if (propagated == null) {
        	propagated = "";
        }
		// if token is already valid no need to propagate it
		if((propagated.equalsIgnoreCase("S") && storeToDatabaseAfterRemoteGet.equalsIgnoreCase("AllMissingSites"))) {
			// With AllMissingSites, a row already marked S is rejected instead of being sent
			// again.
			throw new TokenException("Token is already valid");
		}
		// The result is that of updateRemoteSites: false if any target failed or gave no
		// connection, true otherwise.
		return updateRemoteSites(table, siteIds, siteId, token, macValue, ciphertext, creationDate, keyRotationDate,
				customData,tokenProperty,customTokenProperty);
	}
	
	/*
	 * Updates other sites with the token we created. 
	 * Returns false if the token could not be propagated to one of the target sites.
	 */
	private boolean updateRemoteSites(String table, int[] siteIds, int siteId, String token, byte[] macValue,
			byte[] ciphertext, Timestamp creationDate, Timestamp keyRotationDate,
			String customData,final String tokenProperty,final String customTokenProperty) throws TokenException {
		// Columns are bound in the order macvalue, ciphertext, token, creationdate,
		// keyrotationdate, customdata, tokenproperty, customtokenproperty, which differs from the
		// select order in propagate.
		String updateQuery = "insert into " + table
				+ " (macvalue, ciphertext, token, creationdate, "
				+	"keyrotationdate, customdata, tokenproperty ,customtokenproperty) values (?, ?, ?, ?, ?, ?,?,?)";

		
		// Target sites are positions taken modulo siteIds.length; only the array's length is used,
		// except for a list of one, below.
		// Example: with length 3, source 1 and propagateToNSites 2, the loop visits 2 and then 0.
		final int localSiteId = siteId;
		// we start at the next site and go around once:
		siteId++;
		boolean success = true;
		// Local copy of the field, so raising it on errors affects only this call.
		int maxNumSitesToPropagateTo = propagateToNSites;

		// A list of one names the site to store to (a token found remotely is stored locally).
		if(storeToDatabaseAfterRemoteGet.equalsIgnoreCase("LocalOnly") && siteIds.length == 1) {
			maxNumSitesToPropagateTo = 1;
		}
		// A skipped source position still uses one count. Example: with length 3, source 0 and
		// propagateToNSites 3, the loop visits 1, 2 and 0 and skips 0, so two inserts run. The
		// count < length bound ends the loop after one full round, even when errors raise the
		// limit.
		for(int count=0; count < maxNumSitesToPropagateTo && count < siteIds.length; siteId++, count++) {
			// With a single entry, its value is the target site ID rather than a position, so a
			// source equal to that value means nothing is inserted.
			int remoteSiteId = siteIds.length == 1 ? siteIds[0] : (siteId % siteIds.length);
			if(localSiteId == remoteSiteId) {
				if(debugEnabled) {
					logger.debug("updateRemote","Token is already at this site: " + localSiteId +".  Skipping");
				}
				continue;
			}
			
			if(debugEnabled) {
				logger.debug("updateRemote","Sending token, '" + token + "', to site ID, " + remoteSiteId);
			}
			Connection updateConnection = null;
			PreparedStatement updateStmt = null;
			
			try {
	        	// get the connection from the siteid passed in.
	        	updateConnection = ((RemoteResource) remoteResources.get(new Integer(remoteSiteId))).tvm.checkoutConnection();
	        	// Null custom data is stored as an empty string, and the replacement stays for the
	        	// later sites in this loop.
	        	if(customData == null){
	        		// store an empty string instead of null custom data
	        		customData="";
	        	 }
			    updateStmt = updateConnection.prepareStatement(updateQuery);
			    updateStmt.setBytes(1, macValue);
			    updateStmt.setBytes(2, ciphertext);
			    updateStmt.setString(3, token);
			    updateStmt.setTimestamp(4, creationDate);
			    updateStmt.setTimestamp(5, keyRotationDate);
			    
			    updateStmt.setString(6, customData);
			    updateStmt.setString(7, tokenProperty);
			    updateStmt.setString(8, customTokenProperty);
			    updateStmt.execute();
			    if(debugEnabled) {
			    	logger.debug("updateRemote","Successfully propagated to site ID, " + remoteSiteId);
			    }
			}
			catch (SQLException e) {
				if (debugEnabled) {
					logger.debug("updateRemote","Propagation execution failed: " + e.getLocalizedMessage());
				}
				try {
					// A null SQLState, or any state other than a duplicate row, marks the call as
					// failed. With continuePropagationOnError, the limit grows by one so the next
					// position is tried. Otherwise the loop stops here.
					boolean duplicate = e.getSQLState() != null && ((e.getSQLState().compareTo(duplicateKeyState) == 0) ||
							(e.getSQLState().compareTo(alreadyExistsState) == 0));
					if (!duplicate) {
						success = false;
					    if (continuePropagationOnError) {
					    	maxNumSitesToPropagateTo++;
					    	logger.warn("updateRemote","Failed propagating token to site, " + remoteSiteId + ": " + token + ". Skipping.");
					    }
					    else {
					    	logger.error("updateRemote","Error propagating token to site, " + remoteSiteId + ": " + token + ". stop propagating.");
					    	break;
					    }
					} else {
						// A duplicate row leaves success unchanged.
						// even though we wanted to propagate, it was already there...
						if(debugEnabled) {
							logger.debug("updateRemote","Token already inserted at site, " + remoteSiteId + ": " + token + ". Skipping");
						}
					}
		        }
		        catch (Exception ex) {
		        	// Any exception raised while sorting the failure is wrapped in a
		        	// TokenException, with the original SQLException as the cause.
		        	throw new TokenException("Error updateing token ", e);
		        }
			}
	        finally {
	        	// Runs for each position that reaches the try, including the one that ends in a
	        	// break.
	        	TVMUtilities.cleanupObject(updateStmt);
	        	try {
	        		if (updateConnection != null) {
	        			updateConnection.close();				
					} else {
						// no connection could be obtained for this site
						success = false;
					}
				}
				catch (SQLException e1) {
					// Have to log and move on...
					logger.warn("updateRemote","Ignoring exception closing connection: " + e1.getLocalizedMessage());
				}
	        }
			
		} // ends the inserting to sites loops
		
		return success;
	}


	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#deleteToken(java.lang.String, java.lang.String, java.util.List, int)
	 */
	public void deleteToken(String token, final String table, List siteIds, int origSiteId) throws TokenException {
		// Only the list's size is used: each index from 0 to size-1 is taken as a site ID, so this
		// assumes the sites are numbered from 0. A TokenException at one site is logged, and the
		// loop moves on.
		for(int i=0; i < siteIds.size(); i++) {
			if(i != origSiteId) {
				try {
					((RemoteResource) remoteResources.get(new Integer(i))).ts.deleteToken(token, table);
				} catch (TokenException t) {
					logger.warn("deleteToken","Error deleting token at site, " + i + ": " + t.getLocalizedMessage());
				}
			}
		}
	}
	
	
	public void deleteToken(String[] tokens, final String table, List siteIds, int origSiteId, SiteBean[] siteBeans) throws TokenException {
		SiteBean[] beans = null;
		// siteBeans needs at least siteIds.size() slots. Slot i gets that site's result, or a
		// FAILURE bean holding the exception text, and the origin slot is left untouched. Any
		// exception is caught here, not only TokenException.
		for(int i=0; i < siteIds.size(); i++) {
			if(i != origSiteId) {
				try {
					RemoteResource remoteResource = (RemoteResource) remoteResources.get(new Integer(i));
					beans = remoteResource.ts.deleteTokenEx(tokens, table);
				} catch (Exception e) {
					beans = new SiteBean[1];
					SiteBean sb = new SiteBean();
					sb.setStatus("FAILURE");
					sb.setErrorMessage(e.toString());
					beans[0] = sb;
					logger.warn("deleteToken","Error deleting token at site, " + i + ": " + e.getLocalizedMessage());
				}
				// Only the first returned bean is kept, and it is stamped with the index as its
				// site ID.
				beans[0].setSiteID(i);
				siteBeans[i] = beans[0];
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#deleteValue(java.lang.String, java.lang.String, java.lang.String, java.util.List, int)
	 */
	public void deleteValue(String value, final String table, String key, List siteIds, int origSiteId) throws TokenException {
		// Same index-as-site-ID walk as deleteToken; failures are logged for each site and never
		// rethrown.
		for(int i=0; i < siteIds.size(); i++) {
			if(i != origSiteId) {
				try {
					((RemoteResource) remoteResources.get(new Integer(i))).ts.deleteValue(value, table, key);
				} catch (TokenException t) {
					logger.warn("deleteValue","Error deleting value at site, " + i + ": " + t.getLocalizedMessage());
				}
			}
		}
	}
	
	
	/**
	 * Each site receives the whole values and tables arrays in one call.
	 */
	public void deleteValue(String[] values, final String[] tables, String key, List siteIds, int origSiteId) throws TokenException {
		for(int i=0; i < siteIds.size(); i++) {
			if(i != origSiteId) {
				try {
					((RemoteResource) remoteResources.get(new Integer(i))).ts.deleteValue(values, tables, key);
				} catch (TokenException t) {
					logger.warn("deleteValue","Error deleting value at site, " + i + ": " + t.getLocalizedMessage());
				}
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#deleteFromLocal(java.lang.String, java.lang.String, int)
	 */
	public void deleteFromLocal(String token, final String table, int localSite) throws TokenException {
		// Use the local TVM's database Driver to get a JDBC Connection 
		Connection c = null;
		try {
			// localTvm must be assigned before getLocalConnection, which reads that field. For an
			// unregistered localSite, get returns null, and the dereference throws a
			// NullPointerException.
			localTvm = get(localSite).tvm;
			c = getLocalConnection();
			// Runs against localTvm, the vault manager registered for localSite.
			deleteTokenRow(c, table, token);
		} finally {
			// The connection is closed even when the delete throws; a failure while closing is
			// only logged.
			try {
				if (c != null) {
					c.close();
				}
			}
			catch (SQLException e1) {
				// Have to log and move on...
				logger.warn("deleteFromLocal","Ignoring exception closing connection: " + e1.getLocalizedMessage());
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#deleteFromRemote(java.lang.String, java.lang.String, int)
	 */
	public void deleteFromRemote(String token, final String table, int siteId) throws TokenException {
		System.err.println("deleteFromRemote: Feature not implemented");
	}
	
	
	/*
	 * Performs 'delete from tokenVaultTable where token = ?'
	 */
	private void deleteTokenRow(Connection c, final String table, String token) throws TokenException {
		// Deletes every row with that token; matching zero rows is not an error.
		final String query = "delete from " + table + " where token = ?";
		PreparedStatement p = null;
		try {
			if(debugEnabled) { 
				logger.debug("deleteToken", "Deleting token: " + token);
			}
			p = c.prepareStatement(query);
			p.setString(1, token);
			p.execute();
		} catch (SQLException e) {
			logger.error("deleteToken",  "Failed to delete token: " + token);
			throw new TokenException("Failed to delete token: " + token, e);
		} finally { 
			TVMUtilities.cleanupObject(p); 
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#deleteFromLocal(java.lang.String[], java.lang.String, int)
	 */
	public void deleteFromLocal(String[] tokens, final String table, int siteId) throws TokenException {
		// Each token checks out and closes its own connection; the first failure stops the tokens
		// after it.
		for(String t : tokens) {
			deleteFromLocal(t, table, siteId);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.drametix.token.multisite.ITokenPropagator#deleteFromRemote(java.lang.String[], java.lang.String, int)
	 */
	public void deleteFromRemote(String[] tokens, final String table, int siteId) throws TokenException {
		for(String t : tokens) {
			deleteFromRemote(t, table, siteId);
		}
	}
	
	public void close() {
		// Every registered entry is closed, including one added for the local site. For each entry
		// the vault manager closes before the token service, and a failure is logged while closing
		// goes on.
		Iterator it = remoteResources.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			RemoteResource res = (RemoteResource) pairs.getValue();
			try {
				if (res.tvm != null) {
					res.tvm.close();
				}
			}
			catch (TokenException e) {
				logger.warn("close","Error closing remote TVM connection: " + res.tvm.toString());
			}
			try {
				if (res.ts != null) {
					res.ts.closeService();
				}
			}
			catch (TokenException e) {
				logger.warn("close","Error closing remote TokenService instance: " + res.ts.toString());
			}
		}
	}
	
	/**
	 * Synchronized on this propagator. For each table name, every registered vault manager gets a
	 * lockable object named after the table with _lock appended, and a null connection is passed.
	 */
	synchronized public void createDbLockObject(Iterator namesOfTables) throws TokenException {
		TokenVaultManager tvm;
		Connection conn = null;
		while (namesOfTables.hasNext()) {
			String tableName = (String) namesOfTables.next();
			Iterator it = remoteResources.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                RemoteResource res = (RemoteResource) pairs.getValue();
            	tvm =res.tvm;
            	logger.debug("createDbLockObject","Create lockable object in for tvm: " + tableName + ", via " + tvm.getConnectionString());
            	tvm.createLockableObject(conn, tableName+"_lock");
            }

		}
	}
	
	/**
	 * Reads localTvm, so it relies on deleteFromLocal having set that field first; an SQLException
	 * is wrapped in a TokenException.
	 */
	Connection getLocalConnection() throws TokenException {
		try {
			return localTvm.checkoutConnection();
		} catch (SQLException e) {
			throw new TokenException(e);
		}
	}


	@Override
	public void updateSite(String table,int siteId, String propagated,
			String token) throws TokenException {

		// Sets the PROPAGATED column for every row with this token at the given site.
		final String updateQuery = "UPDATE " + table + " SET PROPAGATED = ? WHERE TOKEN = ? ";
		Connection updateConnection = null;
		PreparedStatement updateStmt = null;
		if (debugEnabled) {
			logger.debug("updateSite","Updating Propagated Field for, '" + token + "', to site ID, " + siteId);
		}

		try {

			updateConnection = ((RemoteResource) remoteResources
					.get(new Integer(siteId))).tvm.checkoutConnection();

			updateStmt = updateConnection.prepareStatement(updateQuery);

			updateStmt.setString(1, propagated);
			updateStmt.setString(2, token);

			// A count of zero means no row matched; it is logged like any other count and is not
			// treated as an error.
			int updateRowCount = updateStmt.executeUpdate();

			if (debugEnabled) {
				if (updateRowCount > 0) {
					logger.debug("updateSite","Updating Propagated Field for token, '" + token
							+ "', update row count is, " + updateRowCount);
				} else {
					logger.debug("updateSite","Updating Propagated Field for token, '" + token
							+ "', update row count is, " + updateRowCount);
				}
			}

		} catch (SQLException e) {
			// SQL failures are only logged at debug level and not rethrown, so the caller gets no
			// sign that the update failed.
			if (debugEnabled) {
				logger.debug("updateSite","update to Propagated field gets failed: "
						+ "for token " + token + " at siteID " + siteId + ": "
						+ e.getLocalizedMessage());
			}
		} finally {
			TVMUtilities.cleanupObject(updateStmt);
			try {
				if (updateConnection != null) {
					updateConnection.close();
				}
			} catch (SQLException e1) {
				// Have to log and move on...
				logger.warn("updateSite","Ignoring exception closing connection: " + e1.getLocalizedMessage());
			}
		}

	}

	@Override
	public int getPropagatedToNSites() {
		// Returns the constructor value; the increases made inside updateRemoteSites do not change
		// it.
		return propagateToNSites;
	}

	@Override
	public void deleteTokenByTokenProperty(String table,
			TokenProperty tokenPropery,List siteIds, int localSiteId
			, SiteBean[] siteBeans) throws TokenException {
		SiteBean[] beans = null;
		// Same index-as-site-ID walk and per-slot result recording as the batch deleteToken.
		for (int i = 0; i < siteIds.size(); i++) {
			if (i != localSiteId) {
				try {

					RemoteResource remoteResource = (RemoteResource) remoteResources.get(new Integer(i));
					beans = remoteResource.ts.deleteTokenByTokenProperty(table,tokenPropery);
				} catch (Exception e) {
					beans = new SiteBean[1];
					SiteBean sb = new SiteBean();
					sb.setStatus("FAILURE");
					sb.setErrorMessage(e.toString());
					beans[0] = sb;
					logger.warn("deleteTokenByTokenProperty","Error deleting token at site, " + i + ": " + e.getLocalizedMessage());
				}
				beans[0].setSiteID(i);
				siteBeans[i] = beans[0];
			}
		}
		
	}

	@Override
	public void updateTokenProperty(String table, String[] tokens,
			TokenProperty[] tokenProperties, boolean overwrite,List siteIds,
			int localSiteId,SiteBean[] siteBeans) throws TokenException {
		SiteBean[] beans = null;
		// Each remote site receives the same tokens and properties, and any failure becomes a
		// FAILURE bean in that site's slot.
		for (int i = 0; i < siteIds.size(); i++) {
			if (i != localSiteId) {
				try {

					RemoteResource remoteResource = (RemoteResource) remoteResources.get(new Integer(i));
					beans = remoteResource.ts.updateTokenProperty(table,tokens,tokenProperties);
				} catch (Exception e) {
					beans = new SiteBean[1];
					SiteBean sb = new SiteBean();
					sb.setStatus("FAILURE");
					sb.setErrorMessage(e.toString());
					beans[0] = sb;
					logger.warn("updateTokenProperty","Error updating tokenproperty at site, " + i + ": " + e.getLocalizedMessage());
				}
				beans[0].setSiteID(i);
				siteBeans[i] = beans[0];
			}
		}
		
	}

}
