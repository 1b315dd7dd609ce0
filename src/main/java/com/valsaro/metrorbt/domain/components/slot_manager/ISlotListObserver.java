package com.valsaro.metrorbt.domain.components.slot_manager;

/**
 * インターフェース for Slot List監視機能を表す
 * <p/></p>
 * 概要: Slot Listの変化を監視する
 * <p/></p>
 * 使用方法: ISlotManager#registerSlotListObserver()で登録、ISlotManager#unregisterSlotListObserver()で登録解除
 *
 */
public interface ISlotListObserver {
    /**
     * Slot Listへの変更を通知する
     */
    public void onSlotListChanged();
}
