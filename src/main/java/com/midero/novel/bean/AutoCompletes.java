/*
 * Response holding a list of entries whose only field is a book name.
 */
package com.midero.novel.bean;

import java.util.List;

/**
 * 自动补齐code
 */
public class AutoCompletes extends Base {

    public List<AutoComplete> rows;

    public static class AutoComplete {

        public String book_name;

    }
}
