package com.valsaro.metrorbt.domain.components.slot_manager;

/**
 * ISlotManagerのコールバックとして、結果を返すためのもの
 * @param <T> リクエストで得た結果
 */
public interface ISlotManagerResultCallback<T> {
    /**
     *
     * @param request 送信したリクエスト
     * @param result Slot Managerからのレスポンス
     * @param resultResource Slot Managerの操作結果
     */
    void onComplete(SlotManagerRequest request, SlotManagerError result, T resultResource);
}
