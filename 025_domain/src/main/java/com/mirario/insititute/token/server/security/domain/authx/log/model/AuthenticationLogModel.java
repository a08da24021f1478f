package com.mirario.insititute.token.server.security.domain.authx.log.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Plain serializable record of one authentication attempt; Lombok generates getters, setters and
 * toString for every field, so all fields are mutable.
 */
@Getter
@Setter
@ToString
public class AuthenticationLogModel implements Serializable {

	// 登录名
	private String loginName;
	// 用户账号
	private String accountName;
	// userId
	private String userId;
	// 用户名
	private String userName;
	// 身份类型代码
	private String identityTypeCode;
	// 身份类型名称
	private String identityTypeName;
	// 组织机构代码
	private String organizationCode;
	// 组织机构名称
	private String organizationName;
	// ip
	private String ip;
	// ip归属地
	private String ipArea;
	// 客户端标识
	private String userAgent;
	// 设备标识
	private String deviceId;
	// 认证类型
	private String authnType;
	// 认证方式
	private String authnWay;
	// 操作系统
	private String os;
	// 浏览器
	private String browser;
	// 认证入口
	private String entryPoint;
	// 地理位置
	private String geoLocation;
	// 认证来源系统
	private String source;
	// 认证时间
	private Date authnTime;
	// 认证结果
	private String authnResult;
	// 认证失败原因
	private String authnFailReason;

	/**
	 * Fixed serialVersionUID keeps serialized instances readable after field changes; altering it
	 * breaks deserialization of earlier records.
	 */
	private static final long serialVersionUID = 1964273857064645805L;
}
