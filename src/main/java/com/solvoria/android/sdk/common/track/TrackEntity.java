/*
 * Holds one track as written to or read from TrackDao: an id, the action and option strings, a
 * parameter map and the creation time in seconds. A null params map becomes an empty
 * LinkedHashMap, so getParams can be iterated without a null check.
 */
package com.solvoria.android.sdk.common.track;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 1件のトラック。createdAt は秒。
 */
class TrackEntity {

    /**
     * The only mutable field; TrackDao.insert sets it once the row has its key.
     */
    private long id;
    private final String action;
    private final String option;
    private final Map<String, String> params;
    private final long createdAt;

    TrackEntity(long id, String action, String option, Map<String, String> params, long createdAt) {
        this.id = id;
        this.action = action;
        this.option = option;
        this.params = params != null ? params : new LinkedHashMap<String, String>();
        this.createdAt = createdAt;
    }

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    String getAction() {
        return action;
    }

    String getOption() {
        return option;
    }

    Map<String, String> getParams() {
        // The field itself is returned, so a caller's changes to the map show in this entity.
        return params;
    }

    long getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "TrackEntity [id=" + id + ", action=" + action + ", option=" + option + ", params=" + params
                + ", createdAt=" + createdAt + "]";
    }
}
