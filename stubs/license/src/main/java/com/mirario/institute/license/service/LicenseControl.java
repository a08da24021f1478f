// Stands in for the licence library's check against a licence server. This stand-in holds no
// licence and knows no key: it refuses every function, always.
package com.mirario.institute.license.service;

import com.mirario.institute.license.constants.LicenseConstant;
import com.mirario.institute.license.exception.AuthFailException;

public class LicenseControl {

	/** Never grants: throws AuthFailException for every function. */
	public static boolean switchFunc(LicenseConstant.Func func) throws AuthFailException {
		throw new AuthFailException("no licence for " + (func == null ? null : func.getFuncId()));
	}

	private LicenseControl() {
	}
}
