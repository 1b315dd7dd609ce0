package com.valsaro.metrorbt.domain.components.slot_manager;

/**
 * The commands here pass their own request kind and the parsed error to this callback.
 */
public interface ISlotManagerCallback {
	/**
	 * 
	 * @param request 送信したリクエスト  
	 * @param result Slot Managerからのレスポンス 
	 */
	void onComplete(SlotManagerRequest request, SlotManagerError result);
}
