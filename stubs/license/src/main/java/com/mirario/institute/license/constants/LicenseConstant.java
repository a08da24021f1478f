// Stands in for the licence library's function table: every function id the product names
// (token server: core.license.LicenseFuncConstants), each as a Func.
package com.mirario.institute.license.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseConstant {

	private static final String[] FUNC_IDS = {"A", "A-01", "A-01-00-appCapacityLimit", "A-01-01", "A-01-02", "A-01-03",
			"A-01-10-appCapacityLimit", "A-01-11", "A-02", "A-02-01", "A-02-02", "A-02-03", "A-02-04", "A-02-05", "A-02-06",
			"A-03", "A-03-01", "A-03-02", "A-03-03", "A-03-04", "A-03-05", "A-03-06", "A-04", "A-04-01", "A-04-11", "A-04-21",
			"A-04-22", "A-04-31", "A-04-32", "A-04-33", "A-04-34", "A-04-35", "A-04-36", "A-04-81", "B", "B-01", "B-02",
			"B-02-11", "B-02-12", "B-02-13", "B-02-14", "B-02-14-apiImport", "B-02-15", "B-02-15-apiImport", "B-02-16",
			"B-02-17", "B-02-21", "B-02-22", "B-02-31", "B-02-32", "B-03", "B-03-01", "B-03-02", "B-03-03", "B-04", "B-04-01",
			"B-04-02", "B-04-03", "B-11", "B-11-01", "B-11-02", "B-11-02-groupAccount", "B-11-02-groupOrganizationAccount",
			"B-11-03", "B-11-04", "C", "C-01", "C-01-00-appCapacityLimit", "C-01-01", "C-02", "C-02-01", "C-02-11", "C-02-12",
			"C-02-13", "C-02-14", "C-02-31", "C-02-51", "C-02-52", "C-02-53", "C-02-54", "C-03", "C-03-01", "C-04", "C-04-01",
			"D", "D-01", "D-01-01", "D-01-02", "D-01-03", "D-01-04", "D-02", "D-02-01", "D-02-02", "D-02-03", "D-02-04", "E",
			"E-01", "E-01-01", "E-01-02", "E-01-03", "E-01-04", "E-01-05", "E-01-11", "E-02", "E-02-01", "E-02-02", "E-02-03",
			"ZA"};

	/** Function id to its Func; read-only. */
	public static final Map<String, Func> funcMap;

	static {
		Map<String, Func> map = new LinkedHashMap<>();
		for (String funcId : FUNC_IDS) {
			map.put(funcId, new Func(funcId, "licence function " + funcId));
		}
		funcMap = Collections.unmodifiableMap(map);
	}

	public static class Func {

		private final String funcId;
		private final String funcName;

		public Func(String funcId, String funcName) {
			this.funcId = funcId;
			this.funcName = funcName;
		}

		public String getFuncId() {
			return funcId;
		}

		public String getFuncName() {
			return funcName;
		}
	}
}
