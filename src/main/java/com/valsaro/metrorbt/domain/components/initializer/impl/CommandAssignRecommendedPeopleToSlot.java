/*
 * A static entry point checks its inputs, builds a one-shot instance holding the recommended
 * people, slots, access token, API and callback, and then runs it. The instance tracks a slot
 * index that starts at zero. isCompleted reads that index together with the people list, completed
 * hands control back through the callback, and isSuccess judges each API reply.
 */
package com.valsaro.metrorbt.domain.components.initializer.impl;

import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;

import org.json.JSONObject;

public class CommandAssignRecommendedPeopleToSlot {
	
	private IListenApi mListenApi;
	
	private String mAccessToken;
	
	private IPeopleList mRecommendedPeople;
	
	private ISlotList mSlots;
	
	private int mCurrentSlotIndex;
	
	private IRbt mDefaultRbt;
	
	private IRbtList mDefaultRbtList;
	
	private Runnable mCallback;
	
	private CommandAssignRecommendedPeopleToSlot(IPeopleList recommendedPeople,
			IRbt defaultRbt,
			ISlotList slots,
			String accessToken,
			IListenApi listenApi,
			Runnable callback) {
		
		mRecommendedPeople = recommendedPeople;
		mDefaultRbt = defaultRbt;
		mListenApi = listenApi;
		mSlots = slots;
		mCallback = callback;
		mAccessToken = accessToken;
		mCurrentSlotIndex = 0;
	}
	
	public static boolean execute(IPeopleList recommendedPeople,
			IRbt defaultRbt,
			ISlotList slots,
			String accessToken,
			IListenApi listenApi,
			Runnable callback) {
		// defaultRbt is not checked, so it may be null; on any other null input the method returns
		// false and the callback is not run.
		if((accessToken == null) || (callback == null) ||
				(recommendedPeople == null) || (listenApi == null) || (slots == null)) {
			return false;
		}
		
		CommandAssignRecommendedPeopleToSlot instance =
			new CommandAssignRecommendedPeopleToSlot(recommendedPeople,
				defaultRbt,
				slots,
				accessToken,
				listenApi,
				callback);
		
		instance.run();
		
		return true;
	}
	
	
	private void run() {
		// try to assign next slot
		assignNextPeople();
	}
	
	private void assignNextPeople() {
	
	}
	
	/**
	 * Done when no people remain or the index has reached the slot count; for example, with 4
	 * slots an index of 4 ends the run.
	 */
	private boolean isCompleted() {
		// if all people assigned to slot
		if(mRecommendedPeople.getPeopleCount() == 0) {
			return true;
		}
		
		// if all slot free or ignored
		if(mCurrentSlotIndex >= mSlots.getSlotCount()) {
			return true;
		}
		
		return false;
	}
	
	private void completed() {
		mCallback.run();
	}
	
	private boolean isSuccess(ListenApiStatus status, JSONObject response) {
		if(status != ListenApiStatus.DONE) {
			return false;
		}
		
		try {
			// A null response, a missing "ok" key or a non-boolean value throws, is caught below
			// and yields false.
			return response.getBoolean("ok");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
