package com.mirario.insititute.jobs.server.statistics;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

/** What the jobs server runs on: JVM, operating system, processors and heap, logged at start. */
public class VMInfo {

	private final String jvm;
	private final String os;
	private final int processors;
	private final long maxHeapMb;

	private VMInfo(String jvm, String os, int processors, long maxHeapMb) {
		this.jvm = jvm;
		this.os = os;
		this.processors = processors;
		this.maxHeapMb = maxHeapMb;
	}

	/** The running VM's info; null when the management beans can't be read. */
	public static VMInfo getVmInfo() {
		// Any failure reading the beans gives null, so callers must check before logging.
		try {
			RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();
			return new VMInfo(runtime.getVmVendor() + " " + runtime.getVmName() + " " + runtime.getSpecVersion() + " (" + runtime.getVmVersion() + ")",
					system.getName() + " " + system.getArch() + " " + system.getVersion(),
					system.getAvailableProcessors(), Runtime.getRuntime().maxMemory() / 1024 / 1024);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return String.format("jvm: %s, os: %s, processors: %d, max heap: %d MB", jvm, os, processors, maxHeapMb);
	}
}
