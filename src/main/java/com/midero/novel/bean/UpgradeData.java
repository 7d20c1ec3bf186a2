/*
 * Upgrade information: a version code and the URL to fetch it from.
 */
package com.midero.novel.bean;

/**
 * 升级信息
 */
public class UpgradeData {
    public int version_code;
    public String url;
}
