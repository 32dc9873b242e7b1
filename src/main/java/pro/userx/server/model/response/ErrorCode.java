/*
 * The error kinds the config reply can carry in errorCode.
 */
package pro.userx.server.model.response;

public enum ErrorCode {
    ACCOUNT_INACTIVE, OTHER_ERROR
}
