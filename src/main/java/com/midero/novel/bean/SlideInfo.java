/*
 * Serializable pair of url and image strings, used in slide lists.
 */
package com.midero.novel.bean;

import java.io.Serializable;

public class SlideInfo implements Serializable {

    public String url;
    public String image;

}
