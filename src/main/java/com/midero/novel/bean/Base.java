/*
 * Serializable base holding the integer code and message string that the response classes
 * extending it share.
 */
package com.midero.novel.bean;

import java.io.Serializable;

public class Base implements Serializable {

    public int code;

    public String msg;
}
