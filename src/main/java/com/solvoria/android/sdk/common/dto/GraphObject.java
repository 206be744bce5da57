/*
 * Holds the id from graph/me; toString prints only that id, as in GraphObject [id=42].
 */
package com.solvoria.android.sdk.common.dto;

/**
 * graph/me の基本情報。
 */
public class GraphObject {

    public String id;

    @Override
    public String toString() {
        return "GraphObject [id=" + id + "]";
    }
}
