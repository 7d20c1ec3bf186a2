package com.midero.novel.bean;

/**
 * 转码站点
 */
public class Xpath {
}
