/*
 * Caches a TVM's prepared statements under a key per connection, operation and table, each key
 * holding named statements and its own lock. A caller gets a key from makeKey, registers or
 * refreshes it with create, then brackets get and put with lock and unlock and records the end of
 * use with unuse. Eviction happens only inside create: an entry idle longer than the idle time and
 * not locked has its statements closed and is dropped. With an idle time of 0 nothing is evicted
 * until close.
 */
package com.drametix.token.tvm;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Prepared statements of a TVM, kept per connection, operation and table (the key from makeKey)
 * and per statement name. A key that has not been used for longer than the idle time is closed,
 * since the pool closes its connection after that time.
 */
public class TVMStatementCache {

	/**
	 * Per-key state; lastUse starts at creation so a new entry is not idle at once.
	 */
	private static class Entry {
		final ReentrantLock lock = new ReentrantLock();
		final HashMap<String, Statement> statements = new HashMap<String, Statement>();
		long lastUse = System.currentTimeMillis();
	}

	/**
	 * 0 or less turns eviction off; 300 seconds gives 300000, so an entry unused for 301000 ms is
	 * closed at the next create.
	 */
	private final long idleMillis;
	private final HashMap<String, Entry> entries = new HashMap<String, Entry>();
	/**
	 * Weak keys let a connection that is no longer referenced drop out of the id map.
	 */
	private final WeakHashMap<Connection, Integer> connectionIds = new WeakHashMap<Connection, Integer>();
	private int lastConnectionId = 0;
	private int parseCount = 0;

	public TVMStatementCache(long idleSeconds) {
		this.idleMillis = idleSeconds * 1000;
	}

	public synchronized String makeKey(Connection connection, String operation, String table) {
		Integer id = connectionIds.get(connection);
		if (id == null) {
			id = Integer.valueOf(++lastConnectionId);
			connectionIds.put(connection, id);
		}
		// For example, the third connection seen gives "3/insert/TOKENS".
		return id + "/" + operation + "/" + table;
	}

	public synchronized void create(String key) {
		long now = System.currentTimeMillis();
		if (idleMillis > 0) {
			for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
				Entry e = it.next();
				// A locked entry is skipped, since another thread may be using its statements.
				if (now - e.lastUse > idleMillis && !e.lock.isLocked()) {
					closeAll(e);
					it.remove();
				}
			}
		}
		Entry e = entries.get(key);
		if (e == null) {
			entries.put(key, new Entry());
		} else {
			e.lastUse = now;
		}
	}

	private synchronized Entry entry(String key) {
		return entries.get(key);
	}

	/**
	 * create must have been called for the key first, otherwise entry returns null.
	 */
	public void lock(String key) {
		entry(key).lock.lock();
	}

	public void unlock(String key) {
		Entry e = entry(key);
		// The check lets unlock be called on paths where lock was never taken or the entry was
		// evicted.
		if (e != null && e.lock.isHeldByCurrentThread()) {
			e.lock.unlock();
		}
	}

	public Statement get(String key, String name) {
		return entry(key).statements.get(name);
	}

	public synchronized void put(String key, String name, Statement statement) {
		entries.get(key).statements.put(name, statement);
		// Counts statements added, so it reflects how often statements had to be prepared.
		parseCount++;
	}

	public void unuse(String key, String name, Statement statement) {
		Entry e = entry(key);
		if (e != null) {
			e.lastUse = System.currentTimeMillis();
		}
	}

	public synchronized int size() {
		int n = 0;
		for (Entry e : entries.values()) {
			n += e.statements.size();
		}
		return n;
	}

	public synchronized int getParseCount() {
		return parseCount;
	}

	public synchronized void close() {
		for (Entry e : entries.values()) {
			closeAll(e);
		}
		entries.clear();
	}

	private static void closeAll(Entry e) {
		for (Statement s : e.statements.values()) {
			TVMUtilities.cleanupObject(s);
		}
		e.statements.clear();
	}
}
