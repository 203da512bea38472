/*
 * Shows topic cards in a RecyclerView and narrows them with two filters that share state. The
 * constructor keeps the full list in mStringFilterList. SpinnerValueFilter records the chosen
 * level or mode in currentTopic, and SearchValueFilter reads currentTopic to decide whether a text
 * search runs over all topics, one level or stored favourites. Each filter's publishResults swaps
 * topicList, which binding, counts and clicks then read. Binding marks favourites and locked
 * content using billing preferences, and a tap either opens GrammarTopicActivity or shows a trial
 * popup.
 */
package com.lorrono.eflhandbook.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrono.eflhandbook.R;
import com.lorrono.eflhandbook.activity.GrammarTopicActivity;
import com.lorrono.eflhandbook.activity.TopicListPopupActivity;
import com.lorrono.eflhandbook.pojo.TopicLevel;
import com.lorrono.eflhandbook.pojo.TopicListItem;
import com.lorrono.eflhandbook.utility.FavouritesUtility;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopicListAdapter extends RecyclerView.Adapter<TopicListAdapter.TopicListViewHolder> implements Filterable {
    private Context context;
    private List<TopicListItem> topicList;
    private List<TopicListItem> mStringFilterList;
    private SpinnerValueFilter spinnerValueFilter;
    private SearchValueFilter searchValueFilter;
    /**
     * Set by SpinnerValueFilter and read by SearchValueFilter with contains, so "All Topics" and
     * "Favourites" act as modes and any other value is treated as a level name.
     */
    private String currentTopic = "All Topics";

    /**
     * Star binding, the star toggle and the search filter all read and write favourites through
     * this instance.
     */
    public FavouritesUtility favourites = new FavouritesUtility();
    private int levelColour;
    /**
     * Starts as grey's text form, so a first row whose level matches no case still gets a
     * parseable colour.
     */
    private String colorString;
    private FirebaseAnalytics mFirebaseAnalytics;

    public TopicListAdapter(Context context, List<TopicListItem> topicList) {
        this.context = context;
        this.topicList = topicList;
        // Starts as the same reference as topicList. Level and search results are drawn from this
        // full list, while publishResults replaces only topicList, so a later filter can widen the
        // view again.
        mStringFilterList = topicList;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Resources.getString on a colour resource yields its hex text, which
        // setDisplayLevelColours passes to Color.parseColor.
        colorString = context.getResources().getString(R.color.grey);
    }

    public class TopicListViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        public TextView unitDivider;
        public TextView unit;
        public TextView lessonSeqNo;
        public TextView topicName;
        public ImageView thumbnail;
        public TextView displayLevel;
        public ImageView indicateExclusive;
        public ImageView favoriteButton;

        public TopicListViewHolder(Context context, View view) {
            super(view);
            this.context = context;
            lessonSeqNo = view.findViewById(R.id.lessonSeqNo);
            topicName = view.findViewById(R.id.topicName);
            thumbnail = view.findViewById(R.id.thumbnail);
            displayLevel = view.findViewById(R.id.displayLevel);
            indicateExclusive = view.findViewById(R.id.exclusiveIndicator);
            favoriteButton = view.findViewById(R.id.favouriteButton);
            unitDivider = view.findViewById(R.id.unit_divider);
            unit = view.findViewById(R.id.unit_text);
        }
    }

    @Override
    public TopicListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_list_item, parent, false);
        return new TopicListViewHolder(parent.getContext(), itemView);
    }

    @Override
    public void onBindViewHolder(final TopicListViewHolder holder, int position) {
        final TopicListItem item = topicList.get(position);
        // The isPremium and isLoggedIn flags read from these preferences decide whether the lock
        // indicator is shown.
        SharedPreferences settings = this.context.getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);

        // Set the textviews for each cardview instance.
        holder.topicName.setText(item.getTopicDescription());
        // Thumbnails are read from the app's assets under each topic's content path; getBitMap
        // substitutes a placeholder when the file can't be opened.
        final String imagePath = item.getContentPath()+"/thumbnail/thumbnail.jpg";
        Bitmap thumbImage = getBitMap(imagePath);
        holder.thumbnail.setImageBitmap(thumbImage);
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.lessonSeqNo.setText(item.getLessonSeqNo());

        // A null or empty unit hides the unit label and divider with INVISIBLE, so both keep their
        // space in the layout.
        if (!TextUtils.isEmpty(item.getUnit())) {
            holder.unit.setText(item.getUnit());
            holder.unit.setVisibility(View.VISIBLE);
            holder.unitDivider.setVisibility(View.VISIBLE);
        } else {
            holder.unit.setVisibility(View.INVISIBLE);
            holder.unitDivider.setVisibility(View.INVISIBLE);
        }

        setDisplayLevelColours(item, holder);
        holder.displayLevel.setText(item.getDisplayLevel());

        // Only users who are neither premium nor logged in see the indicator, and then only for
        // items whose isFree is not exactly "yes"; a null isFree counts as locked.
        if (!settings.getBoolean("isPremium", false) && !settings.getBoolean("isLoggedIn", false)) {
            // Show the key icon if the user is not premium and not logged in.
            if (item.getIsFree() != null && item.getIsFree().contentEquals("yes")) {
                holder.indicateExclusive.setVisibility(View.GONE);
            } else {
                holder.indicateExclusive.setVisibility(View.VISIBLE);
            }

        }

        // The star reflects stored favourites at bind time: filled and tinted display_label_7 when
        // the id is saved, outlined and grey otherwise.
        if (checkFavoriteItem(item)) {
            holder.favoriteButton.setImageResource(R.drawable.baseline_star_white_36);
            holder.favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.display_label_7), PorterDuff.Mode.MULTIPLY);
        } else {
            holder.favoriteButton.setImageResource(R.drawable.baseline_star_border_white_36);
            holder.favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.grey), PorterDuff.Mode.MULTIPLY);
        }

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored favourites are re-read on every tap, so the toggle follows whatever the
                // last add or remove saved rather than the state at bind time.
                if (!checkFavoriteItem(item)) {
                    favourites.addFavorite(context, item);
                    holder.favoriteButton.setImageResource(R.drawable.baseline_star_white_36);
                    holder.favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.display_label_7), PorterDuff.Mode.MULTIPLY);
                } else {
                    favourites.removeFavorite(context, item);
                    holder.favoriteButton.setImageResource(R.drawable.baseline_star_border_white_36);
                    holder.favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.grey), PorterDuff.Mode.MULTIPLY);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Titles listed in freeContentList open directly on an exact description match,
                // skipping both the premium check and the analytics event.
                String[] freeContents = context.getResources().getStringArray(R.array.freeContentList);
                boolean freeContent = false;
                for (String freeContentHeading : freeContents) {
                    if (item.getTopicDescription().contentEquals(freeContentHeading)) {
                        freeContent = true;
                    }
                }

                if (freeContent) {
                    launchTopicItem(item);
                } else {
                    validateContentLaunch();
                }
            }

            private void validateContentLaunch() {
                SharedPreferences settings = context.getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
                // Launch is allowed for premium or logged-in users or for items with isFree "yes".
                // The pro event is logged only for premium users, so a launch by a logged-in user
                // or of a free item is counted as free activity.
                if (settings.getBoolean("isPremium", false) || settings.getBoolean("isLoggedIn", false)
                        || (item.getIsFree() != null && item.getIsFree().contentEquals("yes"))) {
                    // User is premium, logged in or the content is free - launch the content!
                    launchTopicItem(item);
                    Bundle bundle = new Bundle();
                    if (settings.getBoolean("isPremium", false)) {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Premium User Activity");
                        mFirebaseAnalytics.logEvent("user_activity_pro", bundle);

                    } else {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Free User Activity");
                        mFirebaseAnalytics.logEvent("user_activity_free", bundle);
                    }
                } else {
                    // Launch the popup if any others
                    launchPopup("TRIAL");
                }
            }
        });
    }

    public Object getItem(int position) {
        return topicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to this item, which equals position unless
        // an earlier element is equal to it.
        return topicList.indexOf(getItem(position));
    }

    @Override
    public int getItemCount() {
        // Counts the list currently shown, which a filter may have narrowed.
        return topicList.size();
    }

    private void launchPopup(String type) {
        // The cast requires the adapter's context to be an Activity, because the popup dialog is
        // built on one.
        Dialog newdialog = new TopicListPopupActivity((Activity) context, type);
        // A transparent ColorDrawable leaves only the dialog's own layout visible.
        newdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        newdialog.show();
    }

    private void launchTopicItem(TopicListItem item) {
        Intent intent = new Intent(context, GrammarTopicActivity.class);
        // Any description containing "Coming" (case-sensitive) shows a toast and opens nothing.
        if (item.getTopicDescription().contains("Coming")) {
            Toast.makeText(context, "Coming soon", Toast.LENGTH_SHORT).show();
            return;
        } else {
            intent.putExtra("topicListItem", item);
            intent.putExtra("topicHeading", item.getTopicDescription());
            intent.putExtra("contentPath", item.getContentPath());
            intent.putExtra("topicLevel", item.getDisplayLevel());
            intent.putExtra("lessonSequence", item.getLessonSeqNo());
            // Only the first entry of the item's level list is sent, so each launched item needs
            // at least one TopicLevel.
            intent.putExtra("longFormLevel", item.getTopicLevels().get(0).getLevel());
            if (!TextUtils.isEmpty(item.getUnit())) {
                intent.putExtra("unit", item.getUnit());
            }
            // NEW_TASK lets startActivity succeed even when the adapter's context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public boolean checkFavoriteItem(TopicListItem item) {
        // Loads the saved favourites on every call and compares ids as integers, so every id must
        // parse as an int or Integer.parseInt throws; a null list means no favourites.
        ArrayList<TopicListItem> checkFavorites = favourites.getFavorites(context);
        if (checkFavorites != null) {
            for (TopicListItem selectedItem : checkFavorites) {
                if (Integer.parseInt(selectedItem.getId()) == Integer.parseInt(item.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * levelColour and colorString are fields, so a level that matches no case keeps the colour set
     * for the previously bound row, or the badge's grey if no row matched before.
     */
    private void setDisplayLevelColours(TopicListItem item, TopicListViewHolder holder) {
        try {
            // The rounded background is reset on every bind. mutate gives this row its own
            // drawable state, so setColor below tints only this badge and not every view sharing
            // the resource.
            holder.displayLevel.setBackgroundResource(R.drawable.rounded_display_level_text);
            GradientDrawable drawable = (GradientDrawable) holder.displayLevel.getBackground().mutate();
            // The string switch is exact and case-sensitive, so for example "a1" or "B1+" match no
            // case.
            switch (item.getDisplayLevel()) {
                case "A1":
                    levelColour = R.color.display_label_1;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "A1+":
                    levelColour = R.color.display_label_2;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "A2":
                    levelColour = R.color.display_label_3;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "A2+":
                    levelColour = R.color.display_label_4;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "B1":
                    levelColour = R.color.display_label_5;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "B2":
                    levelColour = R.color.display_label_6;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "C1":
                    levelColour = R.color.display_label_7;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "BEGINNER":
                    levelColour = R.color.display_label_8;
                    colorString = context.getResources().getString(levelColour);
                    break;
            }
            // The unit label takes the same colour as the level badge.
            drawable.setColor(Color.parseColor(colorString));
            holder.unit.setTextColor(Color.parseColor(colorString));
        } catch (NullPointerException e) {
            switch (item.getDisplayLevel()) {
                case "A1":
                    levelColour = R.color.display_label_1;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "A1+":
                    levelColour = R.color.display_label_2;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "A2":
                    levelColour = R.color.display_label_3;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "A2+":
                    levelColour = R.color.display_label_4;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "B1":
                    levelColour = R.color.display_label_5;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "B2":
                    levelColour = R.color.display_label_6;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "C1":
                    levelColour = R.color.display_label_7;
                    colorString = context.getResources().getString(levelColour);
                    break;
                case "BEGINNER":
                    levelColour = R.color.display_label_8;
                    colorString = context.getResources().getString(levelColour);
                    break;
            }
            holder.displayLevel.setBackgroundColor(Color.parseColor(colorString));
            holder.unit.setTextColor(Color.parseColor(colorString));
        }
    }

    public Bitmap getBitMap(String imageUrl) {
        Bitmap thumb;
        try {
            // imageUrl is an asset path such as contentPath/thumbnail/thumbnail.jpg. Any exception
            // while opening or reading it, such as a missing file, yields the placeholder
            // drawable; decodeStream can still return null for data it can't decode.
            InputStream is = context.getAssets().open(imageUrl);
            thumb = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_placeholder);
        }
        return thumb;
    }

    public Filter getSpinnerFilter() {
        // Created once and reused, so repeated calls share one filter instance.
        if (spinnerValueFilter == null) {
            spinnerValueFilter = new SpinnerValueFilter();
        }
        return spinnerValueFilter;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, like the spinner filter.
        if (searchValueFilter == null) {
            searchValueFilter = new SearchValueFilter();
        }
        return searchValueFilter;
    }

    public class SearchValueFilter extends Filter {
        private SearchValueFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<TopicListItem> stringFilterList = new ArrayList<TopicListItem>();
            // A non-empty query matches by case-insensitive substring of the description; for
            // example, "past" matches "Past Simple".
            if (constraint != null && constraint.length() != 0) {
                // In Favourites mode the search runs over stored favourites rather than the full
                // list, and levels are ignored.
                if (currentTopic.contains("Favourites")) {
                    ArrayList<TopicListItem> selectedFavourites = favourites.getFavorites(context);
                    Iterator iterator = selectedFavourites.iterator();
                    while (iterator.hasNext()) {
                        final TopicListItem item = (TopicListItem) iterator.next();
                        if (item.getTopicDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            stringFilterList.add(item);
                        }
                    }
                } else {
                    for (final TopicListItem item : (mStringFilterList)) {
                        if (item.getTopicDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            // With "All Topics" every match is kept. Otherwise a match is added
                            // once for each of its levels equal to currentTopic; for example,
                            // query "past" with currentTopic "B1" keeps topics containing "past"
                            // that have a B1 level.
                            if (currentTopic.contains("All Topics")) {
                                stringFilterList.add(item);
                            } else {
                                for (TopicLevel level : item.getTopicLevels()) {
                                    // The level test is a case-insensitive exact match, as in
                                    // SpinnerValueFilter, so "A1" does not match "A1+".
                                    if (level.getLevel().equalsIgnoreCase(currentTopic))
                                        stringFilterList.add(item);
                                }
                            }
                        }
                    }
                }
                filterResults.count = stringFilterList.size();
                filterResults.values = stringFilterList;
            } else {
                // A null or empty query restores the current mode's whole set: stored favourites,
                // the full list, or (after the All Topics return below) the items of one level.
                if (currentTopic.contains("Favourites")) {
                    stringFilterList = favourites.getFavorites(context);
                    filterResults.count = stringFilterList.size();
                    filterResults.values = stringFilterList;
                } else {
                    filterResults.count = mStringFilterList.size();
                    filterResults.values = mStringFilterList;
                }
                if (currentTopic.contains("All Topics")) {
                    return filterResults;
                } else {
                    // Trace for currentTopic "B1": stringFilterList starts empty, gains every item
                    // with a B1 level, and the lines below overwrite the count and values taken
                    // from mStringFilterList. In Favourites mode the list already holds the
                    // favourites, and full-list items are appended only if a level equals
                    // "favourites" ignoring case.
                    for (final TopicListItem item : (mStringFilterList)) {
                        for (TopicLevel level : item.getTopicLevels()) {
                            if (level.getLevel().toLowerCase().equalsIgnoreCase(currentTopic.toLowerCase()))
                                stringFilterList.add(item);
                        }
                    }
                }
                filterResults.values = stringFilterList;
                filterResults.count = stringFilterList.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults results) {
            // Replaces the shown list with the result, while mStringFilterList keeps the full list
            // for later filtering.
            topicList = (ArrayList<TopicListItem>) results.values;
            notifyDataSetChanged();
        }
    }

    public class SpinnerValueFilter extends Filter {
        private SpinnerValueFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence selectedLevel) {
            FilterResults filterResults = new FilterResults();
            List<TopicListItem> stringFilterList;
            FavouritesUtility favourites = new FavouritesUtility();
            // Recording the selection here sets the mode that later searches use, so the spinner
            // filter must run first for a search to be scoped to a level or to favourites.
            // selectedLevel must be non-null.
            currentTopic = selectedLevel.toString();
            // An empty selection or "All Topics" shows the full list.
            if (selectedLevel.length() == 0 || selectedLevel.toString().contentEquals("All Topics")) {
                filterResults.count = mStringFilterList.size();
                filterResults.values = mStringFilterList;
            } else if (selectedLevel.toString().contentEquals("Favourites")) {
                stringFilterList = favourites.getFavorites(context);
                // An empty favourites list is still published, clearing the view, and a centred
                // toast explains why.
                if (stringFilterList.isEmpty()) {
                    Toast toast = Toast.makeText(context, "You have no favourites to show.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                filterResults.values = stringFilterList;
                filterResults.count = stringFilterList.size();
            } else {
                stringFilterList = new ArrayList<TopicListItem>();
                for (final TopicListItem item : (mStringFilterList)) {
                    for (TopicLevel level : item.getTopicLevels()) {
                        // This is a case-insensitive exact match, as in SearchValueFilter, so
                        // "A1" does not match "A1+".
                        if (level.getLevel().equalsIgnoreCase(selectedLevel.toString().toLowerCase()))
                            stringFilterList.add(item);
                    }
                    // values and count are rewritten after every item, so the last pass leaves all
                    // matches; for example, "b1" keeps every item with a level "B1".
                    filterResults.values = stringFilterList;
                    filterResults.count = stringFilterList.size();
                }
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // As in the search filter, this swaps topicList and redraws every row.
            topicList = (ArrayList<TopicListItem>) results.values;
            notifyDataSetChanged();
        }
    }

}
