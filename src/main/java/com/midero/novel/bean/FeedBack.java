/*
 * Body of a feedback submission. Every field sits inside the nested data object, so the serialized
 * JSON has the shape of a single data key holding the rest. The inner constructor takes all nine
 * values in the same order as the fields.
 */
package com.midero.novel.bean;

/**
 * 反馈提交
 */
public class FeedBack {

    /**
     * The only top-level field, which holds everything that is sent.
     */
    public FeedBackInnter data;

    public FeedBack(FeedBackInnter data) {
        this.data = data;
    }

    public static class FeedBackInnter {
        public int book_id;
        //反馈类型，4 章节报错
        public int type;
        public String contact;
        public String content;
        public String version;
        public String dev_id;
        public int platform;
        public String channel;
        public int chapter;

        /**
         * Arguments follow field order. Several neighbouring arguments share a type, such as the
         * strings and the trailing ints, so passing them in swapped order still compiles.
         */
        public FeedBackInnter(int book_id, int type, String contact, String content, String version,
                              String dev_id, int platform, String channel, int chapter) {
            this.book_id = book_id;
            this.type = type;
            this.contact = contact;
            this.content = content;
            this.version = version;
            this.dev_id = dev_id;
            this.platform = platform;
            this.channel = channel;
            this.chapter = chapter;
        }
    }
}
