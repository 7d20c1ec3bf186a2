package com.midero.novel.bean;

import java.util.List;

/**
 * 任务列表
 */
public class TaskListResp extends Base {

    public List<Task> rows;

    public static class Task {
    }
}
