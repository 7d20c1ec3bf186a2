/*
 * Response that wraps a single UpgradeData in rows.
 */
package com.midero.novel.bean;

public class UpgradeWrapper extends Base {

    public UpgradeData rows;
}
