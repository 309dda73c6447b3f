/*
 * Writes one info line about the running JVM through SLF4J, reading the version and vendor from
 * system properties and the heap figures from Runtime.
 */
package com.lc.ibps.base.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmUtil {
	private final static Logger LOGGER = LoggerFactory.getLogger(JvmUtil.class);

	/**
	 * Logs the JVM's version, vendor, heap sizes in MB and available processors.
	 */
	public static void jvmInfo() {
		Runtime runtime = Runtime.getRuntime();
		// Integer division truncates, so 1,572,863 bytes logs as 1'MB.
		long mb = 1024 * 1024;
		LOGGER.info("JVM ==> Version:{}, Vendor:{}, MaxHeap:{}'MB, TotalHeap:{}'MB, FreeHeap:{}'MB, Processors:{}.",
			System.getProperty("java.version"), System.getProperty("java.vendor"),
			runtime.maxMemory() / mb, runtime.totalMemory() / mb, runtime.freeMemory() / mb,
			runtime.availableProcessors());
	}
}
