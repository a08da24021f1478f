/*
 * Carries account data in the shape used toward the user service. Where the staging-table model
 * holds IDs, this one holds codes for certificate type, gender, nation, country, address,
 * organization and identity type. The expiry date is epoch milliseconds in a nullable Long instead
 * of a Date. There are no id, sync-status or processing fields.
 */
package com.mirario.insititute.jobs.server.job.account.usersvc;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 用户服务账号模型
 */
@Getter
@Setter
@ToString
public class AccountModel implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay compatible across the field changes that
     * Java serialization tolerates.
     */
    private static final long serialVersionUID = 4198351541984546224L;

    /**
     * 账号, UID
     */
    private String uid;
    /**
     * 密码
     */
    private String passWord;
    /**
     * 姓名
     */
    private String name;
    /**
     * 姓名拼音
     */
    private String nameSpelling;
    /**
     * 姓名全拼
     */
    private String fullNameSpelling;
    /**
     * 证件类型
     */
    private String certificateTypeCode;
    /**
     * 证件号
     */
    private String certificateNumber;
    /**
     * 电话
     */
    private String phoneNumber;
    /**
     * 电子邮件
     */
    private String email;
    /**
     * 图片地址
     */
    private String imageUrl;
    /**
     * 性别
     */
    private String genderCode;
    /**
     * 民族
     */
    private String nationCode;
    /**
     * 国籍/地区
     */
    private String countryCode;
    /**
     * 籍贯，来源于行政区域
     */
    private String addressCode;
    /**
     * 帐号名称
     */
    private String accountName;
    /**
     * 过期日期（毫秒）
     */
    private Long accountExpiryDateMillis;
    /**
     * 组织机构
     */
    private String organizationCode;
    /**
     * 身份类型
     */

    private String identityTypeCode;
    /**
     * 是否激活
     */
    private boolean activation;
    /**
     * 用户状态
     */
    private String state;
    /**
     * 是否为来自数据中心的账号
     */
    private boolean isDataCenter;

    /**
     * 原始帐号名称
     */
    private String originAccountName;
}
