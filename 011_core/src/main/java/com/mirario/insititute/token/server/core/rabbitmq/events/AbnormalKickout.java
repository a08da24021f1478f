/*
 * Mutable Serializable message describing an abnormal kickout through five fields: type, affected
 * object, time, reason and user agent. It can be built empty and filled through setters, or all at
 * once through the full constructor; toString lists every field via its getter.
 */
package com.mirario.insititute.token.server.core.rabbitmq.events;

import java.io.Serializable;
import java.util.Date;

public class AbnormalKickout implements Serializable {
	private static final long serialVersionUID = 7931663119124458273L;

	/**
	 * 异常类型
	 */
	private String abnormalType;
	
	/**
	 * 异常事件对象
	 */
	private String abnormalObj;
	
	/**
	 * 异常事件时间
	 */
	private Date abnormalTime;
	
	/**
	 * 异常说明
	 */
	private String abnormalReason;
	
	private String userAgent;

	/**
	 * Leaves every field null until the setters fill it.
	 */
	public AbnormalKickout() {
	}

	public AbnormalKickout(
			String abnormalType, String abnormalObj, Date abnormalTime, String abnormalReason,
			String userAgent) {
		this.abnormalType = abnormalType;
		this.abnormalObj = abnormalObj;
		// The caller's Date object itself is stored, and getAbnormalTime hands out that same
		// object, so mutating it elsewhere changes this message.
		this.abnormalTime = abnormalTime;
		this.abnormalReason = abnormalReason;
		this.userAgent = userAgent;
	}

	@Override
	public String toString() {
		return "AbnormalKickout(abnormalType=" + getAbnormalType() + ", abnormalObj=" + getAbnormalObj()
				+ ", abnormalTime=" + getAbnormalTime() + ", abnormalReason=" + getAbnormalReason() + ", userAgent="
				+ getUserAgent() + ")";
	}

	public String getAbnormalType() {
		return abnormalType;
	}

	public void setAbnormalType(String abnormalType) {
		this.abnormalType = abnormalType;
	}

	public String getAbnormalObj() {
		return abnormalObj;
	}

	public void setAbnormalObj(String abnormalObj) {
		this.abnormalObj = abnormalObj;
	}

	public Date getAbnormalTime() {
		return abnormalTime;
	}

	public void setAbnormalTime(Date abnormalTime) {
		this.abnormalTime = abnormalTime;
	}

	public String getAbnormalReason() {
		return abnormalReason;
	}

	public void setAbnormalReason(String abnormalReason) {
		this.abnormalReason = abnormalReason;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
}
