package com.valsaro.metrorbt.domain.components.slot_manager;

import com.valsaro.metrorbt.domain.components.data_cache.IDataCacheCommon;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;

import java.util.List;

/**
 * Holds the client-side slot data: slots, holidays, RingRingRing, Slot For Others, recommended
 * people and the 4x2 and 4x3 widget orders. The controller receives it in open(). Each get returns
 * the stored reference, and each put replaces it, so callers share one instance rather than a
 * snapshot.
 */
public interface ISlotCache extends IDataCacheCommon {
	/**
	 * スロットリストへの参照を返す
	 * @return ISlotList スロットリストへの参照
	 */
	public ISlotList getSlots();
	/**
	 * スロットリスト（ClientData）を設定する
	 * @param rbt_slots スロットリスト
	 */
	public void putSlots(ISlotList rbt_slots);
	/**
	 * 祝日リストの参照を返す
	 * @return IHolidayList 祝日リストの参照
	 */
	public IHolidayList getHolidays();
	/**
	 * 祝日リストを設定する
	 * @param holidays 祝日リスト
	 */
	public void putHolidays(IHolidayList holidays);
	/**
	 * RingRingRingの参照を返す
	 * @return RingRingRingの参照
	 */
	public IRbt getRingRingRing();
	/**
	 * RingRingRingを設定する
	 * @param rbt RingRingRing
	 */
	public void putRingRingRing(IRbt rbt);
	/**
	 * Slot For Othersの参照を返す
	 * @return Slot For Othersの参照
	 */
	public ISlot getSlotForOthers();
	/**
	 * Slot For Othersを設定する
	 * @param slot Slot For Others
	 */
	public void putSlotForOthers(ISlot slot);
	/**
	 * おすすめメンバーリストの参照を返す
	 * @return IPeopleList おすすめメンバーリスト
	 */
	public IPeopleList getRecommendedPeoples();
	/**
	 * おすすめメンバーリストを設定する
	 * @param peoples おすすめメンバーリスト
	 */
	public void putRecommendedPeoples(IPeopleList peoples);
	/**
	 * 4x2ウィジェットの表示順序のデータを返す
	 * @return List<Integer>
	 */
	public List<Integer> getWidgetOrderFor4by2();
	/**
	 * 4x2ウィジェットの表示順序を設定する
	 * @param order 表示順序
	 */
	public void putWidgetOrderFor4by2(List<Integer> order);
	/**
	 * 4x3ウィジェットの表示順序のデータを返す
	 * @return List<Integer>
	 */
	public List<Integer> getWidgetOrderFor4by3();
	/**
	 * 4x3ウィジェットの表示順序を設定する
	 * @param order 表示順序
	 */
	public void putWidgetOrderFor4by3(List<Integer> order);
}
