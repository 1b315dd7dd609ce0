package com.valsaro.metrorbt.domain.components.slot_manager;

/**
 * インターフェース for Slot Default Rbt監視機能を表す
 * <p/></p>
 * 概要: Slot Default Rbtの変化を監視する
 * <p/></p>
 * 使用方法: ISlotManager#registerDefaultRbtObserver()で登録、ISlotManager#unregisterDefaultRbtObserver()で登録解除
 */
public interface IDefaultRbtObserver {
    /**
     * Default Rbtへの変更を通知する
     */
    public void onDefaultRbtChanged();
}
