/*
 * Holds the operation names that the receivers write into the operation field of each job-trigger
 * payload, each entity having one save and one delete value.
 */
package com.mirario.insititute.jobs.server.rabbitmq.constants;

public class OperationConstants {

    public static final String OPERATION_ORGANIZATION_SAVE = "organization-save";
    public static final String OPERATION_ORGANIZATION_DELETE = "organization-delete";

    public static final String OPERATION_ACCOUNT_SAVE = "account-save";
    public static final String OPERATION_ACCOUNT_DELETE = "account-delete";
    public static final String OPERATION_ACCOUNT_RESET_PASSWORD = "account-reset-password";

    public static final String OPERATION_GROUP_SAVE = "group-save";
    public static final String OPERATION_GROUP_DELETE = "group-delete";

    /**
     * The account-group pair uses del rather than delete, so any listener that compares operation
     * strings must match this exact text.
     */
    public static final String OPERATION_ACCOUNT_GROUP_ADD = "account-group-add";
    public static final String OPERATION_ACCOUNT_GROUP_DEL = "account-group-del";

}
