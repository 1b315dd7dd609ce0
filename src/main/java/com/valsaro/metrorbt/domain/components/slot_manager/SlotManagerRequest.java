/*
 * Tags each callback result with the operation it answers, so one callback can serve several
 * requests.
 */
package com.valsaro.metrorbt.domain.components.slot_manager;

public enum SlotManagerRequest {
	UNKNOWN,
	COPY_SLOT_TO_LAST_EMPTY_SLOT,
	MAKE_SLOT_EMPTY,
	UPDATE_SLOT,
	UPDATE_SLOT_ORDER,
	CHANGE_DEFAULT_RBT,
	UPDATE_AUTO_HOLIDAY,
	UPDATE_STATUS_PLAY_TO,
	UPDATE_AUTO_HOLIDAY_PLAY_TO,
	INVITE_FRIEND,
    REQUEST_LET_THEM_PICK,
}
