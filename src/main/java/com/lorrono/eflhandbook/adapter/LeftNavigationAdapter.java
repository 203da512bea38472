/*
 * Feeds a RecyclerView of navigation rows from two parallel arrays, pairing each title with the
 * icon at the same index and inflating one row layout per holder.
 */
package com.lorrono.eflhandbook.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrono.eflhandbook.R;

public class LeftNavigationAdapter extends RecyclerView.Adapter<LeftNavigationAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private String mNavTitles[];
    private int mIcons[];
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;
        public ViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder, so each bind only sets text and an image.
            title = itemView.findViewById(R.id.left_nav_text);
            icon = itemView.findViewById(R.id.left_nav_icon);
        }
    }

    /**
     * Both arrays are kept by reference. Icons must be at least as long as Titles, because
     * getItemCount uses the length of Titles and binding reads Icons at the same position.
     */
    public LeftNavigationAdapter(String Titles[], int Icons[]) {
        mNavTitles = Titles;
        mIcons = Icons;
    }
    @Override
    public LeftNavigationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_list_item, parent, false);
        return new ViewHolder(v);
    }
    @Override
    public void onBindViewHolder(LeftNavigationAdapter.ViewHolder holder, int position) {
        holder.title.setText(mNavTitles[position]);
        holder.icon.setImageResource(mIcons[position]);
    }
    @Override
    public int getItemViewType(int position) {
        // Position 0 reports TYPE_HEADER and every other position reports TYPE_ITEM;
        // onCreateViewHolder inflates the same row layout for either.
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return mNavTitles.length;
    }
}
