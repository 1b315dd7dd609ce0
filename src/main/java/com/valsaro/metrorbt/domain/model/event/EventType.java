/*
 * Kinds of special event; SpecialEvent stores one as its event type.
 */
package com.valsaro.metrorbt.domain.model.event;

public enum EventType {
	WorldCup2014
}
