/*
 * Shows only the favourite topics as cards in a RecyclerView. onCreateView loads all topics
 * through TopicFacade, wraps them in a TopicListAdapter with stable ids, and filters it at once
 * with the adapter's spinner filter set to "Favourites". onViewCreated then titles the screen
 * "Starred" and, above KitKat, plays the bottom-up layout animation. The options menu reuses the
 * main menu with its search item removed.
 */
package com.lorrono.eflhandbook.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrono.eflhandbook.R;
import com.lorrono.eflhandbook.adapter.TopicListAdapter;
import com.lorrono.eflhandbook.facade.TopicFacade;
import com.lorrono.eflhandbook.pojo.TopicListItem;

import java.util.List;

public class FavouritesListFragment extends Fragment {
    private TopicListAdapter topicListAdapter;
    private RecyclerView topicListView;

    public FavouritesListFragment(){

    }

    /**
     * This is the animation of the topic card list animation
     */
    private void setUpAnimation(){
        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(topicListView.getContext(),
                        R.anim.layout_animation_from_bottom);
        topicListView.setLayoutAnimation(controller);
        // The adapter must already be attached, which onCreateView does before onViewCreated calls
        // this; the data-change notice forces a fresh layout so the scheduled animation plays.
        topicListView.getAdapter().notifyDataSetChanged();
        topicListView.scheduleLayoutAnimation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_main,menu);

        if (menu != null){
            menu.removeItem(R.id.action_search);
        }

        super.onCreateOptionsMenu(menu,inflater);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.lesson_plan_list_fragment,container,false);
        this.topicListView = rootView.findViewById(R.id.topic_list);
        Context context = this.topicListView.getContext();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        this.topicListView.setLayoutManager(linearLayoutManager);
        TopicFacade topicFacade = new TopicFacade();
        List<TopicListItem> topicList = topicFacade.getTopicList();


        this.topicListAdapter = new TopicListAdapter(context,topicList);
        // This must come before setAdapter, because RecyclerView rejects a stable-id change once
        // the adapter has observers.
        this.topicListAdapter.setHasStableIds(true);
        this.topicListView.setAdapter(topicListAdapter);

        // This is the same spinner filter the lesson plan list drives from its dropdown, here
        // fixed to one option.
        topicListAdapter.getSpinnerFilter().filter("Favourites");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        getActivity().setTitle("Starred");
        // The check is strictly greater, so KitKat and older skip the animation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            setUpAnimation();
        }


    }
}
