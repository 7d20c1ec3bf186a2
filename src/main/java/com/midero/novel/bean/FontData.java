package com.midero.novel.bean;

import java.io.Serializable;

/**
 * 字体
 */
public class FontData implements Serializable {

    /**
     * Serializable so a font can be passed to the download service as an intent extra.
     */
    public String name;
    /**
     * FontManager key, e.g. FontManager.YAPI.
     */
    public String type;
    /**
     * Download URL; null for built-in fonts.
     */
    public String url;

    public FontData(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public FontData(String name, String type, String url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    /**
     * One font is one type, so DownloadFontService knows a font already in its queue though it
     * comes through a new intent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FontData && type != null && type.equals(((FontData) o).type);
    }

    /**
     * Hashes type alone to agree with equals, so set and queue lookups find the same font.
     */
    @Override
    public int hashCode() {
        return type == null ? 0 : type.hashCode();
    }
}
