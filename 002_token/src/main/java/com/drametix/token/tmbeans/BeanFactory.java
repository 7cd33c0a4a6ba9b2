package com.drametix.token.tmbeans;

import com.ingrian.internal.ilc.IngrianLogger;
import com.drametix.token.TokenServiceImpl;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ThreadPoolExecutor;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The factory used for creating the TokenServiceInfo MBean for Token Manager.
 */
public class BeanFactory {

	private static final IngrianLogger logger = new IngrianLogger(
			"ingrian.token.tmbeans.BeanFactory");

	/**
	 * Creates an MBean for Token Manager. Depending on whether the user
	 * indicated they want the bean, it may create a 'null' bean. This bean
	 * implements the same interface as the real TokenServiceInfo bean, except
	 * it doesn't do anything.
	 * 
	 * @param service
	 *            The Token Manager instance
	 * @param pool
	 *            The thread pool executor for Token Manager
	 * @return The bean to be used by the Token Manager
	 */
	public static AbstractTokenServiceInfo create(
			final TokenServiceImpl service, final ThreadPoolExecutor pool) {
		// An unset property counts as enabled. Only 'n' or 'no' turn the bean off.
		if (!isMBeanEnabled()) {
			if (service.isDebugLevelLogging()) {
				logger
						.debug("create",
								"User elected to not use the TokenServiceInfo MBean");
			}
			return new NullInfo();
		}
		// Any failure building or registering the bean is swallowed here. Token Manager therefore
		// always gets a usable info object, never null.
		try {
			return createMainMBean(service, pool);
		} catch (Exception e) {
		}
		if (service.isDebugLevelLogging()) {
			logger.debug("create",
					"Failed creating bean. Using the NullInfo versions.");
		}
		return new NullInfo();
	}

	/**
	 * Creates and registers the bean
	 * 
	 * @param service
	 *            The Token Manager instance
	 * @param pool
	 *            The thread pool executor
	 * @return The created bean
	 * @throws Exception
	 *             Any problems encountered creating or registering the bean
	 */
	private static AbstractTokenServiceInfo createMainMBean(
			final TokenServiceImpl service, final ThreadPoolExecutor pool) throws Exception {
		// If naming or registration fails, this bean is discarded and create falls back to
		// NullInfo.
		TokenServiceInfo info = new TokenServiceInfo(service, pool);
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name;
		try {
			if (service.isDebugLevelLogging()) {
				logger.debug("createMainMBean", "Creating ObjectName instance");
			}
			name = new ObjectName("com.drametix.token:type=TokenServiceInfo");
		} catch (MalformedObjectNameException e) {
			logger.error("create", e.getLocalizedMessage());
			throw e;
		}
		try {
			if (service.isDebugLevelLogging()) {
				logger.debug("createMainMBean", "Registering mbean instance");
			}
			server.registerMBean(info, name);
			if (service.isDebugLevelLogging()) {
				logger.debug("createMainMBean", "Bean successfully set up.");
			}
		} catch (InstanceAlreadyExistsException e) {
			// An existing registration under this name is kept. The new bean is still returned,
			// but it is not the registered one.
			logger.info("createMainMBean", e.getLocalizedMessage());
		} catch (Exception e) {
			logger.error("createMainMBean", e.getLocalizedMessage());
			throw e;
		}
		return info;
	}

	/**
	 * Determines if the user set the system property indicating they want to
	 * use the TokenServiceInfo MBean.
	 * 
	 * @return True if they want to use the bean. False otherwise.
	 */
	private static boolean isMBeanEnabled() {
		// Matching is case-insensitive, so 'Y', 'Yes', 'N' and 'NO' all work. Any other value,
		// e.g. 'true', is logged as an error and treated as enabled.
		String property = System.getProperty("com.drametix.token.MBean");
		if (property == null) {
			return true;
		}
		if (property.toLowerCase().equals("y")
				|| property.toLowerCase().equals("yes")) {
			return true;
		} else if (property.toLowerCase().equals("n")
				|| property.toLowerCase().equals("no")) {
			return false;
		}
		logger.error("useMBean",
				"Invalid value for system property, 'com.drametix.token.MBean': '"
						+ property + "'.  Using the TokenServiceInfo MBean");
		return true;
	}

}
