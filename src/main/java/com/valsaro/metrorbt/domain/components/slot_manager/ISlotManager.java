package com.valsaro.metrorbt.domain.components.slot_manager;

import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.list.PlayToList;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;

import java.util.Date;

/**
 * Slot Managerを表すインターフェース
 * <p/></p>
 * 　Slot Collection, 祝日リスト、Slot For Othersへのアクセスを提供する
 *
 */
public interface ISlotManager {

    /**
     * 選択されたスロットをコピーして最後の空スロットに設定する
     * <p/></p>
     * 注意：引数のcallbackを使用して結果を通知する。
     * @param slot_to_be_copied  コピーするスロット
     * @param callback 完了時に通知されるコールバック
     */
    public void copySlotToLastEmptySlot(ISlot slot_to_be_copied, ISlotManagerCallback callback);

    /**
     * 選択されたスロットを空状態にする
     * <p/></p>
     * 注意：オブザーバへの通知処理が必要。
     * @param slot_to_be_cleared 空状態にするスロット
     * @param callback 完了時に通知されるコールバック
     */
    public void makeSlotEmpty(ISlot slot_to_be_cleared, ISlotManagerCallback callback);

    /**
     * 指定したスロットの内容を指定されたものに変更する
     * @param slot_to_be_updated  上書きするスロットのインデックス
     * @param new_slot 上書き対象となるスロット
     * @param callback 完了時に通知されるコールバック
     */
    public void updateSlot(int slot_to_be_updated, ISlot new_slot, ISlotManagerCallback callback);

    /**
     * 各スロットの順番を入れ替える
     * <p/></p>
     * 注意：引数のcallbackを使用して結果を通知する。
     * @param slots スロット。スロットの順番に従って、スロットが並んでいること。（0が#1）
     * @param callback 完了時に通知されるコールバック
     */
    public void updateSlotOrder(ISlotList slots, ISlotManagerCallback callback);

    /**
     * 指定したRBTをDefault RBTに設定する
     * @param rbt RBT
     * @param callback 完了時に通知されるコールバック
     */
    public void changeDefaultRbt(IRbt rbt, ISlotManagerCallback callback);

    /**
     * DefaultRBT_LIstをDefault RBT_LISTに設定する
     * @param defaultRbtList RBT List
     * @param shuffle_default_rbt DefaultRbtListのshuffle feature setting on/off
     * @param statusRbtList StatusToneRbtListのリスト
     * @param shuffle_status_rbt Status Rbt shuffle feature setting on/off
     * @param ugcRbtList UGCRbtHtListのリスト
     * @param shuffle_ugc_rbt UGC Rbt shuffle feature setting on/off
     * @param callback 完了時に通知されるコールバック
     */
    public void changeDefaultRbtList(IRbtList defaultRbtList, boolean shuffle_default_rbt,
                                     IRbtList statusRbtList, boolean shuffle_status_rbt,
                                     IRbtList ugcRbtList, boolean shuffle_ugc_rbt,
                                     ISlotManagerCallback callback);

    /**
     * スロットリストへの参照を返す
     * @return ISlotList スロットリストへの参照
     */
    public ISlotList getSlots();

    /**
     * 祝日リストの参照を返す
     * @return IHolidayList 祝日リストの参照
     */
    public IHolidayList getHolidays();

    /**
     * Slot For Othersへの参照を返す
     * @return ISlot Slot For Othersへの参照
     */
    public ISlot getSlotForOthers();

    /**
     * PeopleAssignedスロットリストへの参照を返す
     * <p/></p>
     * Returns the all slot that are assigned to people.
     * @return ISlotList People Assigned Slot List
     */
    public ISlotList getPeopleAssignedSlots();

    /**
     * 現在設定されているRBTが他要素(スロット、祝日スロット、Slot For Others、People Private) で使用されているかを調べる
     *
     * @param rbt_check_with_all_set_to_me 調べるRBT
     * @return 他の要素のRBTと一つでも一致すればtrueを返す
     */
    public boolean checkRbtIsInUse(IRbt rbt_check_with_all_set_to_me);

    /*
     * Add an observer for Slot List changed.
     * @param[in] observer_tobe_add
     * @return[out] true -> if the observer has been added, otherwise false.
     */
    public boolean registerSlotListObserver(ISlotListObserver observer_tobe_add);
    /*
     * remove an observer from SlotListObserverList
     * @param[in] observer_tobe_remove
     */
    public boolean unregisterSlotListObserver(ISlotListObserver observer_tobe_remove);
    /**
     * Add an observer for Default Rbt changed.
     * @param[in] observer_tobe_add
     * @return[out] true -> if the observer has been added, otherwise false.
     */
    public boolean registerDefaultRbtObserver(IDefaultRbtObserver observer_tobe_add);
    /**
     * remove an observer from Default Rbt Observer List
     * @param[in] observer_tobe_remove
     * @return[out] true -> if the observer has been removed, otherwise false.
     */
    public boolean unregisterDefaultRbtObserver(IDefaultRbtObserver observer_tobe_remove);

    /**
     * 指定したステータスに対して、全ユーザーへの設定を行う
     * <p/></p>
     * 注意：オブザーバ通知処理が必要
     *
     * @param the_device_owner
     * @param selected_status
     * @param callback         完了時に通知されるコールバック
     */
    public void updateStatusPlayTo(PlayToList the_device_owner, StatusType selected_status, ISlotManagerCallback callback);

    /**
     * 指定したステータスが全ユーザーに設定されているかをしらべる
     *
     * @param[in] status
     * @return[out] true -> 全ユーザーに設定されている
     */
    public boolean isEveryoneHearsStatus(StatusType status);

    /**
     * 指定したステータスがデバイスオーナにのみ設定されているかをしらべる
     *
     * @param[in] status
     * @return[out] true -> デバイスオーナに設定されている。
     */
    public boolean isNobodyHearsStatus(StatusType status);

    /**
     * 全ての祝日に対して、全ユーザーへの設定を行う
     *
     * @param the_device_owner
     * @param callback         完了時に通知されるコールバック
     */
    public void updateHolidayPlayTo(PlayToList the_device_owner, ISlotManagerCallback callback);

    /**
     * 祝日リストを変更する
     * @param holiday_list 祝日リスト
     * @param callback 完了時に通知されるコールバック
     */
    public void updateHolidays(IHolidayList holiday_list, ISlotManagerCallback callback);

    /**
     * 画面更新のために,UI側からRequestロック状態を解除するためのメソッド
     * @param phone_number
     * @param rbt
     * @param date
     * @return true: Request Unlocked cleared. false: otherwise
     */
    public boolean updateLetThemPickStatus(String phone_number, IRbt rbt, Date date);

    /**
     * Invites a friend.
     * @param phoneNumber
     * @param callback
     */
    public void inviteFriend(String phoneNumber, ISlotManagerCallback callback);

    /**
     * Sends a 'Let them Pick' request.
     * @param phone_number
     * @param callback 結果を通知するコールバック
     */
    public void requestLetThemPick(String phone_number,
                                   ISlotManagerResultCallback<String> callback);
}
