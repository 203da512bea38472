/*
 * Supplies rows to an ArrayAdapter-backed list by inflating layoutResourceId. A recycled row
 * passed in as convertView is reused, and each newly inflated row is tagged with a ViewHolder so
 * later calls can fetch it back.
 */
package com.lorrono.eflhandbook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class BoardImageAdapter extends ArrayAdapter {
    private int layoutResourceId;
    private Context context;
    private ArrayList thumbnails = new ArrayList();

    public BoardImageAdapter(Context context, int layoutResourceId, ArrayList thumbnails) {
        super(context, layoutResourceId, thumbnails);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.thumbnails = thumbnails;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        if (view == null) {
            // The cast requires the constructor's context to be an Activity; any other Context
            // type makes the first inflation throw ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        return view;
    }

    public static class ViewHolder {
    }

}
