/*
 * Records SDK usage events through SolvoriaTracker, tagging every event with the current tracking
 * session id. open must run first: it starts the tracker, initialises TrackingSession and records
 * a first-boot event. resetSession ends the session, and close shuts the tracker down. Events fall
 * into two actions, "kpi-action" and "kpi-tap", with the enum's event name as the option and the
 * login mode as "var1".
 */
package com.solvoria.android.sdk.common;

import android.content.Context;

import com.solvoria.android.sdk.common.track.SolvoriaTracker;

import java.util.Locale;

/**
 * 計測処理ヘルパー
 *
 */
class KpiTracker {

    public static void open(Context context, Solvoria solvoria) {
        SolvoriaTracker.open(context, solvoria);
        TrackingSession.init(context);
        if (TrackingSession.isFirstBoot()) {
            sendAction(KpiAction.FIRST_BOOT);
        }
    }

    public static void close() {
        SolvoriaTracker.close();
    }

    // 計測用セッション終了
    public static void resetSession() {
        TrackingSession.reset();
    }

    // 各アクションごとKPI
    public static void sendAction(KpiAction action) {
        // Each action event uses the same builder, so its session id is read from TrackingSession
        // at send time.
        trackBuilder("kpi-action")
        .option(action.eventName)
        .send();
    }

    // アクションログイン系KPI
    public static void sendActionWithLogin(KpiAction action, LoginMode mode) {
        // For example, LOGIN_START with SSO_BROWSER sends option "sdk-login-start_login" with var1
        // "sso_browser".
        SolvoriaTracker.Builder builder = trackBuilder("kpi-action")
            .option(action.eventName)
            .param("var1", mode.toString());
        // During the first boot session, "var2" is added as "first_login", so a first login can be
        // told apart from later ones.
        if (TrackingSession.isFirstBoot()) {
            builder.param("var2", "first_login");
        }
        builder.send();
    }

    // 各タップごとKPI
    public static void sendTap(SsoTapEvent ssoEvent, LoginMode mode) {
        trackBuilder("kpi-tap")
        .option(ssoEvent.eventName)
        .param("var1", mode.toString())
        .send();
    }

    /**
     * Every event builder starts here, so every event carries the session id param.
     */
    private static SolvoriaTracker.Builder trackBuilder(String actionName) {
        return SolvoriaTracker.track()
                .param("sessionId", TrackingSession.getSessionId())
                .action(actionName);
    }

    public enum KpiAction {
        // 初回起動
        FIRST_BOOT("sdk-first_boot"),
        // ログイン開始
        LOGIN_START("sdk-login-start_login"),
        // ログイン成功
        LOGIN_SUCCESS("sdk-login_completed_success"),
        // ログイン失敗
        LOGIN_FAILURE("sdk-login_completed_failure"),
        // プロフィール設定画面を表示
        PROFILE_ENTRY("sdk-profile_entry"),
        // プロフィール設定完了
        PROFILE_COMPLETED("sdk-profile_completed"),
        // SDKあめぞう画面を開く
        AMEROKU_ENTRY("sdk-ameroku_entry"),
        // SDKあめぞうメーラー起動ボタンをクリック
        AMEROKU_MAILER("sdk-ameroku_launch_mailer"),
        // SDKあめぞう確認ボタンをクリック
        AMEROKU_CONFIRM("sdk-ameroku_confirm"),
        // SDKあめぞう完了
        AMEROKU_COMPLETED("sdk-ameroku_completed");
        ;
        /**
         * Value sent as the tracker option, and never the constant's name.
         */
        final String eventName;
        KpiAction(String eventName) {
            this.eventName = eventName;
        }
    }

    /**
     * Sent as "var1" in lowercase form, for example NORMAL becomes "normal".
     */
    public enum LoginMode {
        // 通常ログイン
        NORMAL,
        // アメーバアプリでSSOログイン
        SSO_AMEBA_APP,
        // ブラウザからでSSOログイン
        SSO_BROWSER,
        ;

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the lowercased value the same whatever the device locale is.
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    public enum SsoTapEvent {
        SSO_STARTED("sdk-sso-get_started"),
        SSO_DIRECT("sdk-sso-direct_login"),
        ;
        final String eventName;
        SsoTapEvent(String eventName) {
            this.eventName = eventName;
        }
    }
}
