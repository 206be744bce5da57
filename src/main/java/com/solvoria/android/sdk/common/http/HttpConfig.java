package com.solvoria.android.sdk.common.http;

import com.solvoria.android.sdk.common.Config;

/**
 * 通信の設定値。Config の値を写します。
 * Only Config is read here, never Constants: Config must initialise before Constants (Config's
 * own initialisation brings Constants in after MODE is set).
 */
final class HttpConfig {

    private HttpConfig() {
    }

    static final boolean IS_DEBUG = Config.IS_DEBUG;

    /** 接続タイムアウト (ms) */
    static final int CONNECTION_TIMEOUT = Config.CONNECTION_TIMEOUT;

    /** 読み込みタイムアウト (ms) */
    static final int SOCKET_TIMEOUT = Config.SOCKET_TIMEOUT;
}
