/*
 * Shows tags as a RecyclerView list with one highlighted selection, tracked by its position in
 * selectedIndex. A tap moves the selection, rebinds every row so the old highlight clears, and
 * posts a ChangeTagEvent on the default EventBus. getSelectedTagId reports the id of the tag at
 * that position. setTags replaces the list without resetting selectedIndex, so the same position
 * stays highlighted after new tags arrive.
 */
package com.midero.novel.page.tag;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.bean.TagWrapper;
import com.midero.novel.bean.support.ChangeTagEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends RecyclerView.Adapter {
    private final List<TagWrapper.Tag> tags = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    /**
     * Starts at 0, so the first tag is highlighted before any tap.
     */
    private int selectedIndex = 0;

    public TagAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TagHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TagHolder createHolder(ViewGroup parent, int viewType) {
        return new TagHolder(inflater.inflate(R.layout.item_tag, parent, false));
    }

    public void bindHolder(TagHolder holder, int position) {
        holder.bind(tags.get(position));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public void setTags(List<TagWrapper.Tag> tags) {
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }
        notifyDataSetChanged();
    }

    public int getSelectedTagId() {
        // An index past the end gives -1 instead of throwing, as with an empty list, where 0 > -1.
        // With 3 tags and an index of 2, it returns the id of the third tag.
        if (selectedIndex > getItemCount() - 1) {
            return -1;
        } else {
            return tags.get(selectedIndex).tag_id;
        }
    }

    public class TagHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TagWrapper.Tag tag;

        public TagHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        /**
         * The casts require the root view of item_tag to be a TextView. The selected row gets the
         * tag background and white text, and every other row gets no background and common_h2
         * text; both branches set both properties because holders are reused.
         */
        void bind(TagWrapper.Tag tag) {
            if (tag == null) {
                return;
            }
            this.tag = tag;
            if (selectedIndex == getAdapterPosition()) {
                itemView.setBackgroundResource(R.drawable.bg_tag);
                ((TextView) itemView).setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.white, context.getTheme()));
            } else {
                itemView.setBackground(null);
                ((TextView) itemView).setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.common_h2, context.getTheme()));
            }
            ((TextView) itemView).setText(this.tag.title);
        }

        @Override
        public void onClick(View v) {
            // Redraws every row rather than just two, so both the old and the new selection
            // update.
            selectedIndex = getAdapterPosition();
            notifyDataSetChanged();
            EventBus.getDefault().post(new ChangeTagEvent());
        }
    }
}
