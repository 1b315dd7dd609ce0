/*
 * Kind of group request, reported back alongside each outcome.
 */
package com.valsaro.metrorbt.domain.components.group_manager;

public enum GroupManagerRequest {
    CREATE,
    UPDATE,
    DELETE
}
