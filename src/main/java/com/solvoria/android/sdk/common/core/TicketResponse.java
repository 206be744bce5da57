/*
 * Carries the ticket string from a ticket API response in one public field.
 */
package com.solvoria.android.sdk.common.core;

/**
 * ticket APIのレスポンス。
 */
public class TicketResponse {

    public String ticket;
}
