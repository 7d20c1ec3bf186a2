/*
 * Reading-history records returned by the server, carried in rows.
 */
package com.midero.novel.bean;

import java.util.List;

public class HistoryResp extends Base {

    public List<History> rows;
}
