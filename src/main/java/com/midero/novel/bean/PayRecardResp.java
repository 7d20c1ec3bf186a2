package com.midero.novel.bean;

import java.util.List;

/**
 * 充值记录
 */
public class PayRecardResp extends Base {

    public List<PayRecard> rows;

    public static class PayRecard {
    }
}
