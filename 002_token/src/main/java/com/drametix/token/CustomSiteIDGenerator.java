/*
 * Loads a class named at runtime, checks it with Utils.verifyInterface, creates it through its
 * public no-argument constructor and keeps a reflective handle on its no-argument hashSiteID
 * method. Each hashSiteID call here invokes that method on the one instance and accepts the result
 * only if it lies between zero and siteIdLimit minus one, so the constructor must finish before
 * any call.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class CustomSiteIDGenerator implements IHashSiteIdGenerator {

	private static final IngrianLogger LOG = new IngrianLogger("ingrian.token.CustomSiteIDGenerator");

	private final String hashSiteIdMethodName = "hashSiteID"; 
	private Method hashSiteIdMethod = null;
	private Object target = null;
	/**
	 * Exclusive upper bound for accepted site IDs; a value of zero makes every call fail the range
	 * check.
	 */
	private int siteIdLimit = 0;
	
	/**
	 * Loads and instantiates the given IHashSiteIdGenerator implementation
	 * 
	 * @param clazzname
	 *            name of the implementation class
	 * @param siteIdLimit
	 *            generated site IDs must be below this value
	 * @throws TokenException
	 *             if the class cannot be loaded or instantiated
	 */
	CustomSiteIDGenerator(String clazzname, int siteIdLimit) throws TokenException {
		this.siteIdLimit = siteIdLimit;

		Class clz = null;
		try {
			// Any Throwable is caught, so initializer and linkage errors also surface as a
			// TokenException, with a dedicated message only for a missing class.
			clz = Class.forName(clazzname);
		} catch (Throwable t) {
			String msg = null;

			if (t instanceof ClassNotFoundException) {
				msg = "Failed to load custom IHashSiteIdGenerator implementation class, '" +
						clazzname + "': Class not found";
			} else {
				msg = "Failed to load custom IHashSiteIdGenerator implementation class, '" + clazzname + "': "
						+ t.getLocalizedMessage();
			}
			LOG.error("CustomSiteIDGenerator", msg);
			throw new TokenException(msg);
		}
		
		Utils.verifyInterface(IHashSiteIdGenerator.class, clz);
		 
		try {
			hashSiteIdMethod = clz.getMethod(hashSiteIdMethodName, new Class[] {});
			target = clz.getConstructor(new Class[]{}).newInstance();
		} catch (Exception e) {
			String msg = "Unable to create an instance of class, '" + clazzname + "'.";
			
			boolean isInner = (clz.getEnclosingClass() != null);
			boolean isStatic = Modifier.isStatic(clz.getModifiers());
			
			// A non-static inner class has no no-argument constructor, because its constructor
			// takes the enclosing instance, so only this case gets a hint.
			if (isInner && !isStatic) {
				try {
					String clzEnclosing = clz.getEnclosingClass().getCanonicalName();
					
					// Skips the enclosing name plus one separator character, so a binary name such
					// as a.Outer$Inner yields Inner; if this fails, the shorter hint is appended
					// instead.
					String clzHint = clazzname.substring(clzEnclosing.length()+1);
					msg += "  If it's an inner class, make sure it's statically defined.";
					msg += "  For example, within class, '" + clzEnclosing + "': ";
					msg += "public static class " + clzHint + " implements IHashSiteIdGenerator { ...";
				} catch (Exception ignore2) {
					LOG.debug("CustomSiteIDGenerator", "Exception generating message(Ignoring): " + ignore2.getLocalizedMessage());
					msg += "  If it's an inner class, make sure it's statically defined.";
				}

				LOG.debug("CustomSiteIDGenerator", msg);
				throw new TokenException(msg);
			}

			throw new TokenException(e);
		}
	}
	
	/**
	 * @return hashed SiteID
	 */
	public int hashSiteID() throws TokenException {
		int siteId = 0;
		try {
			siteId = ((Integer)hashSiteIdMethod.invoke(target, new Object[]{})).intValue();
		} catch (IllegalAccessException e) {
			throw new TokenException(e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			throw new TokenException(e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			throw new TokenException(e.getLocalizedMessage());
		}
		
		// For a limit of 3, results 0, 1 and 2 are returned, while 3 or -1 raise an exception.
		if (siteId < this.siteIdLimit && siteId >= 0) {
			return siteId;
		} else {
			LOG.error("CustomSiteIDGenerator :", "Generated site id : " + siteId + " is not in permissible range");
			throw new TokenException("Generated site id : " + siteId + " is not in permissible range");
		}
	}
}
