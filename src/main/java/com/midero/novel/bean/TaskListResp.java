/*
 * Task list, where each task has an id, a title, a ticket reward and a status code.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 任务列表
 */
public class TaskListResp extends Base {

    public List<Task> rows;

    public static class Task {
        public int id;
        public String title;
        //奖励书券
        public int ticket;
        //0 未完成，1 可领取，2 已领取
        public int status;
    }
}
