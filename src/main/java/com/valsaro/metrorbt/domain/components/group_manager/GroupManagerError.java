/*
 * Outcome codes passed to group request callbacks; NONE marks success.
 */
package com.valsaro.metrorbt.domain.components.group_manager;

public enum GroupManagerError {
    NONE,
    INVALID_PARAMETER,
    INVALID_TOKEN,
    CAN_NOT_CONNECT_TO_SERVER,
    PARSING_RESULT,
    INVALID_SUBSCRIPTION_STATUS,
    UNKNOWN
}
