/*
 * Supplies the walkthrough slide pages to a ViewPager from a list of WalkthroughItems. For each
 * position, instantiateItem inflates one slide layout, fills its title, description and image from
 * the item at that index, adds it to the container and returns the view itself as the page key.
 * isViewFromObject relies on that identity, and destroyItem removes the same view. getCount is the
 * list size.
 */
package com.lorrono.eflhandbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.lorrono.eflhandbook.R;
import com.lorrono.eflhandbook.pojo.WalkthroughItems;

import java.util.List;

/**
 * This is a simpleAdapter for populating the slider information
 * for viewpager in walkthrough activity
 */
public class WalkthroughPageAdapter extends PagerAdapter {
    private Context mContext;
    private List<WalkthroughItems> contentItems;

    /**
     * The list is kept by reference, so getCount always reflects its current size.
     */
    public WalkthroughPageAdapter(Context context, List<WalkthroughItems> contentList){
        this.mContext = context;
        this.contentItems = contentList;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.contentItems.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // With a null parent the slide gets no layout params from the container; container.addView
        // below is what attaches it.
        View slideScreen = layoutInflater
                .inflate(R.layout.walkthrough_slide_layout,null);

        TextView title = slideScreen.findViewById(R.id.walkthrough_title);
        TextView description = slideScreen.findViewById(R.id.walkthrough_description);
        ImageView image = slideScreen.findViewById(R.id.walkthrough_image);
        title.setText(this.contentItems.get(position).getTitles());
        description.setText(this.contentItems.get(position).getDescription());
        // getImages must return a drawable resource id, since setImageResource expects one.
        image.setImageResource(this.contentItems.get(position).getImages());

        container.addView(slideScreen);
        return slideScreen;

    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
