package com.solvoria.android.sdk.common;

/**
 * 対応しているOAuthプロバイダです。<br/> ALL / AMEBA / FACEBOOK / TWITTER / MIXI / GOOGLE / YAHOO
 * 
 */
public enum OAuthProvider {

    /**
     * AMEBA, FACEBOOK, TWITTER, MIXI, GOOGLE, YAHOOに対応しています。
     */
    ALL,

    /**
     * AMEBA
     */
    AMEBA,

    /**
     * FACEBOOK
     */
    FACEBOOK,

    /**
     * TWITTER
     */
    TWITTER,

    /**
     * MIXI
     */
    MIXI,

    /**
     * GOOGLE
     */
    GOOGLE,

    /**
     * YAHOO
     */
    YAHOO;

}
