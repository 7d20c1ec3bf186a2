/*
 * Tells DiffUtil how two snapshots of a string list differ: sizes come from the two lists, item
 * identity is judged by runtime class, and content is judged by equals.
 */
package com.midero.novel.page.vip;

import android.support.v7.util.DiffUtil;

import java.util.List;

public class StringDiffCallback extends DiffUtil.Callback {
    private List<String> oldList;
    private List<String> newList;

    public StringDiffCallback(List<String> oldList, List<String> newList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return this.oldList.size();
    }

    @Override
    public int getNewListSize() {
        return this.newList.size();
    }
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Only the classes are compared, so any two non-null strings count as the same item, and
        // changes are reported through areContentsTheSame.
        return this.oldList.get(oldItemPosition).getClass().equals(this.newList.get(newItemPosition).getClass());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return this.oldList.get(oldItemPosition).equals(this.newList.get(newItemPosition));
    }
}
