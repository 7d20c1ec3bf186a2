/*
 * Weekly task state: the week number and whether the task was done that week.
 */
package com.midero.novel.bean;

/**
 * 每周任务完成情况
 */
public class WeektaskState {
    //一年中的第几周
    public int weekdate;
    public boolean state;

    public int getWeekdate() {
        return weekdate;
    }

    public boolean getState() {
        return state;
    }
}
