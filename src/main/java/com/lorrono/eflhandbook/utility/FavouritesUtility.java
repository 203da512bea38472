/*
 * Keeps favourite topics as one JSON array in a private SharedPreferences file, under a single
 * key. Adding or removing reads the whole list, changes it in memory and writes the whole list
 * back, so the last write wins. Items are matched by their id parsed as an integer.
 */
package com.lorrono.eflhandbook.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrono.eflhandbook.pojo.TopicListItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavouritesUtility {

	public static final String FAVORITES = "favourite";
	public static final String FAV_LIST = "FAV_LIST";

	public void addFavorite(Context context, TopicListItem topicListItem) {
		List<TopicListItem> favorites = getFavorites(context);
		if (favorites == null)
			favorites = new ArrayList<TopicListItem>();
		boolean exist = false;
		for(TopicListItem fav: favorites){
			// Ids compare as numbers, so "07" matches "7"; a null or non-numeric id on either side
			// throws NumberFormatException.
			int favId =Integer.parseInt(fav.getId());
			int itemId =Integer.parseInt(topicListItem.getId());
			if(favId ==itemId){
				exist = true;
				break;
			}
		}
		if(!exist){
			favorites.add(topicListItem);
			saveFavorites(context, favorites);
		}
	}

	public void removeFavorite(Context context, TopicListItem topicListItem) {
		ArrayList<TopicListItem> favorites = getFavorites(context);
		if (favorites != null) {
			for(TopicListItem fav:favorites){
				int favId =Integer.parseInt(fav.getId());
				int itemId =Integer.parseInt(topicListItem.getId());
				if(favId ==itemId){
					// Removing inside the for-each works only because the loop breaks at once;
					// continuing would throw ConcurrentModificationException.
					favorites.remove(fav);
					saveFavorites(context, favorites);
					break;
				}
			}
		}
	}

	public void saveFavorites(Context context, List<TopicListItem> favorites) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = context.getSharedPreferences(FAV_LIST, Context.MODE_PRIVATE);
		editor = settings.edit();
		Gson gson = new Gson();
		String jsonFavorites = gson.toJson(favorites);

		editor.putString(FAVORITES, jsonFavorites);

		// apply writes to disk in the background, while the in-memory preferences update right
		// away.
		editor.apply();
	}

	public ArrayList<TopicListItem> getFavorites(Context context) {
		SharedPreferences settings;
		List<TopicListItem> favorites;
		settings = context.getSharedPreferences(FAV_LIST, Context.MODE_PRIVATE);
		if (settings.contains(FAVORITES)) {
			String jsonFavorites = settings.getString(FAVORITES, null);
			Gson gson = new Gson();
			TopicListItem[] favoriteItems = gson.fromJson(jsonFavorites,
					TopicListItem[].class);
			favorites = Arrays.asList(favoriteItems);
			// Arrays.asList is fixed-size, so the copy into an ArrayList lets callers add and
			// remove on the result.
			favorites = new ArrayList<TopicListItem>(favorites);
		} else
			return new ArrayList<TopicListItem>();
		return (ArrayList<TopicListItem>) favorites;
	}

}
