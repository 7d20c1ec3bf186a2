/*
 * Event carrying a single night flag, set at construction.
 */
package com.midero.novel.bean.support;

/**
 * 夜间触发器
 */
public class NightModelEvent {

    public boolean isNight = false;

    public NightModelEvent(boolean isNight) {
        this.isNight = isNight;
    }
}
