/*
 * Serializable record of one online session that pairs login and logout times, online state and
 * the ticket-granting ticket id with the user's identity, organization, client and origin
 * attributes; Lombok generates a getter and setter per field, except deviceId, whose setter is
 * hand-written.
 */
package com.mirario.insititute.token.server.security.domain.authx.log.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class OnlineLogModel implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 4005654506123007070L;

	// 登录名
	@Getter @Setter private String loginName;
	// 用户账号
	@Getter @Setter private String accountName;
	// 用户名
	@Getter @Setter private String userName;
	// 身份类型代码
	@Getter @Setter private String identityTypeCode;
	// 身份类型名称
	@Getter @Setter private String identityTypeName;
	// 组织机构代码
	@Getter @Setter private String organizationCode;
	// 组织机构名称
	@Getter @Setter private String organizationName;
	// ip
	@Getter @Setter private String ip;
	// ip归属地
	@Getter @Setter private String ipArea;
	// 客户端标识
	@Getter @Setter private String userAgent;
	// 设备标识
	@Getter private String deviceId;
	// 认证类型
	@Getter @Setter private String authnType;
	// 认证方式
	@Getter @Setter private String authnWay;
	// 操作系统
	@Getter @Setter private String os;
	// 浏览器
	@Getter @Setter private String browser;
	// 认证入口
	@Getter @Setter private String entryPoint;
	// 地理位置
	@Getter @Setter private String geoLocation;
	// 认证来源系统
	@Getter @Setter private String source;
	// 登录时间
	@Getter @Setter private Date loginTime;
	// 退出登录时间
	@Getter @Setter private Date logoutTime;
	// 在线状态
	@Getter @Setter private String state;
	// 授权凭据
	@Getter @Setter private String ticketGrantingTicketId;
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
