package com.valsaro.metrorbt.domain.components.slot_manager;

import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.list.PlayToList;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;

/**
 * Applies changes to local slot state. Commands call these only after the server returned NONE. A
 * false return becomes a CAN_NOT_* error for the caller, and the server change is not undone.
 */
public interface ISlotManagerController {
    
	/**
     * スロット情報を変更する
     * @param slot_index スロットインデックス
     * @param slot スロット
     */
	public boolean updateSlot(int slot_index, ISlot slot);
	
	/**
	 * スロットの順番を入れ替える
	 * @param slots スロットリスト
	 */
	public boolean updateSlotOrder(ISlotList slots);
	
	/**
	 * 選択されたスロットをコピーして、最後のスロットに設定する。
	 * @param slot_to_be_copied
	 * @return true=success; false=failed
	 */
	public boolean copySlotToLastEmptySlot(ISlot slot_to_be_copied);
	
	/**
	 * 選択されたスロットを空状態にする
	 * @param slot_to_be_cleared
	 * @return true=success; false=failed
	 */
	public boolean makeSlotEmpty(ISlot slot_to_be_cleared);
	
	/**
	 * デフォルトに選択された RBTを変更する
	 * @param the_rbt_to_be_added
	 */
	public boolean changeDefaultRbt(IRbt the_rbt_to_be_added);

	/**
	 * デフォルトに選択された RBTのListを変更する
	 * @param defaultRbtList
	 * @param shuffle_default_rbt
	 * @param statusRbtList
	 * @param shuffle_status_rbt
	 * @param ugcRbtLIst
	 * @param shuffle_ugc_rbt
	 */
	public boolean changeDefaultRbtList(IRbtList defaultRbtList, boolean shuffle_default_rbt, IRbtList statusRbtList,
										boolean shuffle_status_rbt,  IRbtList ugcRbtLIst,  boolean shuffle_ugc_rbt);

	/**
	 * カード上の再生リスト（PlayTo)を変更する
	 * @param the_play_to_to_be_updated
	 * @param the_status_tobe_applied
	 */
	public boolean updateStatusPlayTo(PlayToList the_play_to_to_be_updated, StatusType the_status_tobe_applied);

	/**
	 * Holiday counterpart of updateStatusPlayTo. It returns whether the local change was applied.
	 */
	public boolean updateHolidayPlayTo(PlayToList the_play_to_to_be_updated);
	
	/**
	 * 現在設定されているRBTをすべて不使用にする。（UGC/STATUS/DEFAULT)
	 * @param the_rbt_to_be_removed
	 */
	public boolean removeRbtFromSlot(final IRbt the_rbt_to_be_removed);

    /**
     * 使用するスロットの数値を設定する
     * @param slot_count
     */
    public boolean setSlotCount(int slot_count);
    
    /**
     * 祝日リストを更新する
     * @param[] the_holiday_list
     */
    public boolean updateHolidayList(IHolidayList the_holiday_list);
        
    /** 
     * キャッシュを指定してSlot Managerを開始する。
     */
    public void open(final ISlotCache rbt_cache);
     
    /** 
     * Slot Managerを終了する。
     */
    public void close();
}
