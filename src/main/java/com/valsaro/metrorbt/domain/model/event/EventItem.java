package com.valsaro.metrorbt.domain.model.event;

import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;

/**
 * One item of a SpecialEvent: its tone product and whether a status product may be used with it.
 */
public class EventItem {
	private String id;
	private String name;
	private IRbtProduct toneProduct;
	private boolean statusProductUsable;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IRbtProduct getToneProduct() {
		return toneProduct;
	}

	public void setToneProduct(IRbtProduct toneProduct) {
		this.toneProduct = toneProduct;
	}

	public boolean getStatusProductUsable() {
		return statusProductUsable;
	}

	public void setStatusProductUsable(boolean statusProductUsable) {
		this.statusProductUsable = statusProductUsable;
	}
}
