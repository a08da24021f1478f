// Stands in for the licence library's annotation: marks a controller (or one handler method) as
// belonging to the licensed functions named in funcs. LicenseControlInterceptor enforces it.
package com.mirario.institute.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LicenseControlSwitch {

	/** Licence function ids, e.g. "A-02-01"; every one must be licensed for the handler to run. */
	String[] funcs();
}
