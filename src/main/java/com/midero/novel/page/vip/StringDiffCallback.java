package com.midero.novel.page.vip;

import android.support.v7.util.DiffUtil;

import java.util.List;

public class StringDiffCallback extends DiffUtil.Callback {
    private List<String> oldList;
    private List<String> newList;

    public StringDiffCallback(List<String> newList, List<String> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return this.newList.size();
    }

    @Override
    public int getNewListSize() {
        return this.oldList.size();
    }
    @Override
    public boolean areItemsTheSame(int newItemPosition, int oldItemPosition) {
        return this.newList.get(newItemPosition).getClass().equals(this.oldList.get(oldItemPosition).getClass());
    }

    @Override
    public boolean areContentsTheSame(int newItemPosition, int oldItemPosition) {
        return this.newList.get(newItemPosition).equals(this.oldList.get(oldItemPosition));
    }
}
