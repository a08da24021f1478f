/*
 * Serializable carrier of an account link's id, group code, organization code and account name,
 * with plain getters and setters. It holds the same four identifying fields as the change record
 * but none of the change or processing state.
 */
package com.mirario.insititute.jobs.server.job.group.usersvc;

import java.io.Serializable;

public class GroupOrganizationAccountModel implements Serializable {

    private static final long serialVersionUID = -1991342430243208004L;

    private String id;
    private String groupCode;
    private String organizationCode;
    private String accountName;

    public String getId() {
        return id;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setGroupCode(final String groupCode) {
        this.groupCode = groupCode;
    }

    public void setOrganizationCode(final String organizationCode) {
        this.organizationCode = organizationCode;
    }

    public void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    /**
     * Lists all four fields in the order they are declared.
     */
    public String toString() {
        return "GroupOrganizationAccountModel(id=" + this.getId() + ", groupCode=" + this.getGroupCode() + ", organizationCode=" + this.getOrganizationCode() + ", accountName=" + this.getAccountName() + ")";
    }
}
