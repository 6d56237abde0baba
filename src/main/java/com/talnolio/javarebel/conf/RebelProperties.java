/*
 * Collects string names for properties, an environment variable, a setting and files, plus one
 * integer default; every member is an implicitly public static final constant, so the interface
 * carries no behaviour.
 */
package com.talnolio.javarebel.conf;

/**
 * Property names that are used by the client.
 */
public interface RebelProperties {

	String	PROPERTY_REBEL_BASE	= "rebel.base";

	/**
	 * Upper-case, underscore-separated counterpart of the PROPERTY_REBEL_BASE key, following
	 * environment-variable naming.
	 */
	String	ENV_VARIABLE_REBEL_BASE	= "REBEL_BASE";

	String	PROPERTY_REBEL_METADATA_PATH	= "rebel.metadata.path";

	String	PROPERTY_REBEL_USER	= "rebel.user";

	String	REBEL_PROPERTIES_FILENAME	= "jrebel.properties";

	String	PROPERTY_REBEL_PROPERTIES	= "rebel.properties";

	String	PROPERTY_REBEL_PREFERRED_LICENSE	= "rebel.preferred.license";

	String	PROPERTY_REBEL_LICENSE_SERVER_URL	= "rebel.license.url";

	String	PROPERTY_REBEL_LICENSE_EMAIL	= "rebel.license.email";

	String	SETTING_REBEL_METRICS_TEST	= "REBEL_METRICS_USE_TEST_STORAGE";

	String	PROPERTY_REBEL_METRICS_TEST	= "rebel.metrics.use_test_storage";

	String	PROPERTY_JREBEL_VERSION_FILENAME	= "jrebel-version";

	String	PROPERTY_REBEL_STATS_TIME	= "rebel.stats.time";

	/**
	 * The only int member; every other constant here is a String.
	 */
	int		DEFAULT_TURNAROUND_TIME	= 146;
}
