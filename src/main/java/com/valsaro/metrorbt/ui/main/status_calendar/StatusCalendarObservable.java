package com.valsaro.metrorbt.ui.main.status_calendar;

import android.database.Observable;

public class StatusCalendarObservable extends Observable<StatusCalendarObservable.StatusCalendarObserver> {

	public interface StatusCalendarObserver {
		/**
		 * Notify new data
		 */
		void notifyDataSetChanged();			
	}
	
	/**
	 * Notify new data to observers
	 */
	public void notifyDataSetChanged() {

		// No observer
		if (mObservers == null) {
			return;
		}
		
		// Notify new data to observers
		for (StatusCalendarObserver observer : mObservers) {
			observer.notifyDataSetChanged();
		}
	}
}
