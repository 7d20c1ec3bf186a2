package com.midero.novel.bean;

/**
 * 后台配置
 */
public class ConfigResp extends Base {

    public ConfigWrapper rows;

    public static class ConfigWrapper {
        /**
         * Growing value tells the app to reload shelf recommendations.
         */
        public Integer bookshelf_st;
        /**
         * 1 开启会员活动
         */
        public Integer pay_switch_st;

        /**
         * Returns null when the config omits the key, so compare it with 1 instead of unboxing.
         */
        public Integer getPay_switch_st() {
            return pay_switch_st;
        }
    }
}
