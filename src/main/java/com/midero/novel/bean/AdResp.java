package com.midero.novel.bean;

/**
 * 广告接口返回，只用到 code 和 msg
 */
public class AdResp extends Base {
}
