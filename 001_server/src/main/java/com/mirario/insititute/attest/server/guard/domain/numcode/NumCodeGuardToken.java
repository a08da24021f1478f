/*
 * Holds the state of a numeric-code guard token: when the code was sent, the user's name, which
 * delivery channels are bound, and each channel's identifier or address. Lombok generates the
 * accessors and a toString that also prints the inherited token fields.
 */
package com.mirario.insititute.attest.server.guard.domain.numcode;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class NumCodeGuardToken extends AbstractGuardToken implements GuardToken {

    private static final long serialVersionUID = -3570607799854373815L;

	/**
	 * This is a primitive, so it reads 0 until set. The Boolean flags below are wrappers and stay
	 * null, not false, until set.
	 */
	private long sendTimestamp;

	// 用户名称
    private String name;
    
    // 是否绑定钉钉
    private Boolean dingtalkBinded;
    // 是否绑定openweixin
    private Boolean openweixinBinded;
    // 是否绑定workweixin
    private Boolean workweixinBinded;
    // 是否绑定邮件
    private Boolean emailAddressBinded;
    // 是否绑定短信号码
    private Boolean mobileBinded;

    // 钉钉用户ID
    private String dingtalkFederatedId;
    // openweixin用户ID
    private String openweixinFederatedId;
    // workweixin用户ID
    private String workweixinFederatedId;
    // 邮件地址
    private String emailAddress;
    // 短信号码
    private String mobile;
}
