/*
 * Holds one account's LDAP mapping: a name, two password values, an account name and an
 * identity-type code, filled field by field through setters after the no-argument constructor. It
 * is Serializable, and its toString masks both password fields so that printing the object does
 * not show their values.
 */
package com.mirario.insititute.jobs.server.job.nwpu;

import java.io.Serializable;

/**
 * 账号ldap的映射表
 *
 */
public class AccountLdap implements Serializable {

    private static final long serialVersionUID = -202270119429105039L;

    private String name;//名字
    private String password;//密码
    private String ldapUserPassword;//ldap用户密码

    private String accountName; //账号名称
    private String identityType;  //身份属性类型

    /**
     * Leaves every field null until the setters are called.
     */
    public AccountLdap() {

    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getLdapUserPassword() {
        return ldapUserPassword;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getIdentityType() {
        return identityType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLdapUserPassword(String ldapUserPassword) {
        this.ldapUserPassword = ldapUserPassword;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    @Override
    public String toString() {
        // A null password prints as null, and any non-null value, even an empty string, prints as
        // ****. The name, account name and identity type print unchanged.
        return "AccountLdap(name=" + this.getName() + ", password=" + (this.getPassword() == null ? null : "****") + ", ldapUserPassword=" + (this.getLdapUserPassword() == null ? null : "****") + ", accountName=" + this.getAccountName() + ", identityType=" + this.getIdentityType() + ")";
    }
}
