/*
 * Groups purchase log entries and marks which ones SolvoriaLog sends without the force flag.
 */
package com.solvoria.android.sdk.common.log;

/**
 * 課金処理のカスタムロググループ。
 */
public enum LogGroupPurchase {
    ERROR(true),
    DEBUG(false),
    ;

    /** true: 常に送信対象。false: Config.CUSTOM_LOG_TARGET_FORCE の場合のみ送信 */
    final boolean target;

    LogGroupPurchase(boolean target) {
        this.target = target;
    }
}
