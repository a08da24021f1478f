/*
 * String identifiers for check types, one per contact channel; note that OPENWEIXIN's value is
 * weixinmp, not its constant name.
 */
package com.mirario.insititute.attest.server.guard.domain.constants;

public class CheckTypeConstants {

    public static final String MOBILE = "mobile";
    public static final String EMAIL = "email";
    public static final String OPENWEIXIN = "weixinmp";
    public static final String WORKWEIXIN = "workweixin";
    public static final String DINGTALK = "dingtalk";

}
