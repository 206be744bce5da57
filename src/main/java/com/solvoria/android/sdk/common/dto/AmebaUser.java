/*
 * Public string fields for user profile data from graph/me, each null until assigned.
 */
package com.solvoria.android.sdk.common.dto;

/**
 * graph/me のAmebaユーザ情報。
 */
public class AmebaUser {

    public String id;
    public String name;
    public String gender;
    public String locale;
    public String link;
    public String description;
    public String birthday;
}
