package com.valsaro.metrorbt.domain.model.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Special event.
 * Identified by an event item id, it holds a list of event items,
 * tone and status flags, an event type and an end date.
 */
public class SpecialEvent {

	/**
	 * eventItemId.
	 */
	private String eventItemId;
	/**
	 * toneEnabled.
	 */
	private boolean toneEnabled;
	/**
	 * statusEnabled.
	 */
	private boolean statusEnabled;

	/**
	 * eventType.
	 */
	private EventType eventType;
	/**
	 * eventItemList.
	 */
	private List<EventItem> eventItemList;
	/**
	 * endDate.
	 */
	private Date endDate;

	/**
	 * Static factory.
	 * @param eventItemId event item id
	 * @param toneEnabled is tone is enabled.
	 * @param statusEnabled is status is enabled.
	 * @param eventType event type
	 * @param eventItemList event item list
	 * @param endDate end date
	 * @return instance of {@link SpecialEvent}
	 */
	public static SpecialEvent create(final String eventItemId,
			final boolean toneEnabled, boolean statusEnabled,
			final EventType eventType, final List<EventItem> eventItemList,
			final Date endDate) {

		// No argument is checked: nulls are stored as given, and the list is kept by reference,
		// not copied.
		SpecialEvent item = new SpecialEvent();
		item.setEventItemId(eventItemId);
		item.setToneEnabled(toneEnabled);
		item.setStatusEnabled(statusEnabled);
		item.setEventType(eventType);
		item.setEventItemList(eventItemList);
		item.setEndDate(endDate);
		return item;
	}

	/**
	 * @return the eventItemId.
	 */
	public String getEventItemId() {
		return eventItemId;
	}

	/**
	 * @param eventItemId
	 *            the eventItemId to set.
	 */
	public void setEventItemId(final String eventItemId) {
		this.eventItemId = eventItemId;
	}

	/**
	 * @return the toneEnabled.
	 */
	public boolean getToneEnabled() {
		return toneEnabled;
	}

	/**
	 * @param toneEnabled the toneEnabled to set.
	 */
	public void setToneEnabled(final boolean toneEnabled) {
		this.toneEnabled = toneEnabled;
	}

	/**
	 * @return the statusEnabled.
	 */
	public boolean getStatusEnabled() {
		return statusEnabled;
	}

	/**
	 * @param statusEnabled the statusEnabled to set.
	 */
	public void setStatusEnabled(final boolean statusEnabled) {
		this.statusEnabled = statusEnabled;
	}

	/**
	 * @return the eventType.
	 */
	public EventType getEventType() {
		return eventType;
	}

	/**
	 * @param eventType the eventType to set.
	 */
	public void setEventType(final EventType eventType) {
		this.eventType = eventType;
	}

	/**
	 * @return the eventItemList.
	 */
	public List<EventItem> getEventItemList() {
		return eventItemList;
	}

	/**
	 * @param eventItemList the eventItemList to set.
	 */
	public void setEventItemList(final List<EventItem> eventItemList) {
		// The caller's list itself is stored, so changes made through either reference are seen by
		// both.
		this.eventItemList = eventItemList;
	}

	/**
	 * @return the endDate.
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate the endDate to set.
	 */
	public void setEndDate(final Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return cloned instance of {@link SpecialEvent}
	 */
	@Override
	public SpecialEvent clone() {

		// The list is copied, but its EventItem elements and the end Date are shared, so changing
		// an item or the date affects both events.
		SpecialEvent item = new SpecialEvent();
		item.setEventItemId(eventItemId);
		item.setToneEnabled(toneEnabled);
		item.setStatusEnabled(statusEnabled);
		item.setEventType(eventType);

		List<EventItem> clonedEventItemList = new ArrayList<EventItem>();
		// This throws NullPointerException when the event item list is null, which create and the
		// setter both allow.
		for (EventItem eventItem : eventItemList) {
			clonedEventItemList.add(eventItem);
		}

		item.setEventItemList(clonedEventItemList);
		item.setEndDate(endDate);

		return item;
	}
}
