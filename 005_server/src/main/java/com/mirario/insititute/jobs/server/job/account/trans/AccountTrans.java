/*
 * Holds one row of the account staging table: the account's own fields plus sync and processing
 * status columns. convertFromJSONObject fills an instance from a JSON object keyed by upper-case
 * column names, using the setters Lombok generates. The class is Serializable, so an instance can
 * be passed or stored as a whole object.
 */
package com.mirario.insititute.jobs.server.job.account.trans;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 账户临时表模型
 */
@Getter
@Setter
@ToString
public class AccountTrans implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable after compatible field changes;
     * changing it makes objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 91988642378981236L;

    /**
     * 数据同步状态
     */
    private String transStatus;
    /**
     * 获取(导入)账号时间
     */
    private Date transTime;
    /**
     * 数据处理状态
     */
    private String procStatus;
    /**
     * 数据处理结果说明
     */
    private String procResult;
    /**
     * 处理时间
     */
    private Date procTime;

    /**
     * ID
     */
    private String id;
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
    private String certificateTypeId;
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
    private String genderId;
    /**
     * 民族
     */
    private String nationId;
    /**
     * 国籍/地区
     */
    private String countryId;
    /**
     * 籍贯，来源于行政区域
     */
    private String addressId;
    /**
     * 帐号名称
     */
    private String accountName;
    /**
     * 过期日期
     */
    private Date accountExpiryDate;
    /**
     * 组织机构
     */
    private String organizationId;
    /**
     * 身份类型
     */

    private String identityTypeId;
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

    /**
     * 由临时表记录的 JSON（列名为键）构建对象
     */
    public static AccountTrans convertFromJSONObject(JSONObject jsonObject) {
        // Starts from an empty object, so a field whose key is absent keeps its default: null for
        // String and Date fields, false for the two booleans. No key is read for procResult or
        // procTime, so both stay null on the returned object.
        AccountTrans accountTrans = new AccountTrans();
        accountTrans.setTransStatus(jsonObject.getString("TRANS_STATUS"));
        // fastjson's getDate turns the stored value, such as epoch milliseconds or a date string,
        // into a Date, and returns null when the key is missing.
        accountTrans.setTransTime(jsonObject.getDate("TRANS_TIME"));
        accountTrans.setProcStatus(jsonObject.getString("PROC_STATUS"));

        accountTrans.setId(jsonObject.getString("ID"));
        // The key has a trailing underscore that the field name lacks, and lookups match exactly,
        // so it must stay UID_ for uid to be filled.
        accountTrans.setUid(jsonObject.getString("UID_"));
        accountTrans.setPassWord(jsonObject.getString("PASSWORD"));
        accountTrans.setName(jsonObject.getString("NAME"));
        accountTrans.setNameSpelling(jsonObject.getString("NAME_SPELLING"));
        accountTrans.setFullNameSpelling(jsonObject.getString("FULL_NAME_SPELLING"));
        accountTrans.setCertificateTypeId(jsonObject.getString("CERTIFICATE_TYPE_ID"));
        accountTrans.setCertificateNumber(jsonObject.getString("CERTIFICATE_NUMBER"));
        accountTrans.setPhoneNumber(jsonObject.getString("PHONE_NUMBER"));
        accountTrans.setEmail(jsonObject.getString("EMAIL"));
        accountTrans.setImageUrl(jsonObject.getString("IMAGE_URL"));
        accountTrans.setGenderId(jsonObject.getString("GENDER_ID"));
        accountTrans.setNationId(jsonObject.getString("NATION_ID"));
        accountTrans.setCountryId(jsonObject.getString("COUNTRY_ID"));
        accountTrans.setAddressId(jsonObject.getString("ADDRESS_ID"));
        accountTrans.setAccountName(jsonObject.getString("ACCOUNT_NAME"));
        accountTrans.setAccountExpiryDate(jsonObject.getDate("ACCOUNT_EXPIRY_DATE"));
        accountTrans.setOrganizationId(jsonObject.getString("ORGANIZATION_ID"));
        accountTrans.setIdentityTypeId(jsonObject.getString("IDENTITY_TYPE_ID"));
        // getBooleanValue gives false, not null, when the column is missing or null, which suits
        // the primitive boolean field.
        accountTrans.setActivation(jsonObject.getBooleanValue("ACTIVATION"));
        accountTrans.setState(jsonObject.getString("STATE"));
        // Lombok drops the is prefix of the boolean field isDataCenter, so its setter is
        // setDataCenter and its getter is isDataCenter.
        accountTrans.setDataCenter(jsonObject.getBooleanValue("IS_DATA_CENTER"));
        accountTrans.setOriginAccountName(jsonObject.getString("ORIGIN_ACCOUNT_NAME"));
        return accountTrans;
    }

}
