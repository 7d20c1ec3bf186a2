/*
 * Result of a sign-in, a make-up sign-in or a task. getRows and getBooklist return the fields
 * unchanged, so callers must handle null for both.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 签到、补签、任务结果
 */
public class CheckResp extends Base {

    public CheckResult rows;

    public CheckResult getRows() {
        return rows;
    }

    public static class CheckResult {
        //累计签到天数
        public Integer signnum;
        //签到奖励书籍
        public List<Books.Book> booklist;

        public List<Books.Book> getBooklist() {
            return booklist;
        }
    }
}
