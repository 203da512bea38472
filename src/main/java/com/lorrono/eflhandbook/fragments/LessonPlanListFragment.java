package com.lorrono.eflhandbook.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrono.eflhandbook.R;
import com.lorrono.eflhandbook.adapter.TopicListAdapter;
import com.lorrono.eflhandbook.facade.TopicFacade;
import com.lorrono.eflhandbook.pojo.TopicListItem;

import java.util.List;

/**
 * Topic list screen with a filter spinner in the action bar and a search box in the options menu.
 */
public class LessonPlanListFragment extends Fragment {
    private RecyclerView topicListView;
    private TopicListAdapter topicListAdapter;
    private Spinner dropdownSpinner;
    private String[] filterOptions;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public LessonPlanListFragment(){

    }

    /**
     * This is the animation for the cards being loaded
     */
    private void setUpAnimation(){
        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(topicListView.getContext(),
                        R.anim.layout_animation_from_bottom);
        topicListView.setLayoutAnimation(controller);
        topicListView.getAdapter().notifyDataSetChanged();
        topicListView.scheduleLayoutAnimation();
    }


    /**
     * This is the setup for when the fragment is viewable to the user
     * The spinner options and actions to be performed when the spinner is
     * clicked is setup here
     */
    private void setupSpinner(){
        // The host must be an AppCompatActivity with a support action bar, because the spinner is
        // placed into that bar as its custom view.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        appCompatActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View customView = inflater.inflate(R.layout.topic_spinner,null);
        this.dropdownSpinner = customView.findViewById(R.id.filter_topic_spinner);
        // This array both backs the spinner adapter and is indexed by the selected position, so
        // every selection maps to a filter text.
        this.filterOptions = getResources().getStringArray(R.array.filterOptions);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                                                                        R.layout.spinner_dropdown_item,
                                                                        filterOptions);
        this.dropdownSpinner.setAdapter(spinnerAdapter);
        appCompatActivity.getSupportActionBar().setCustomView(customView);
        this.dropdownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            //overriding the onItemSelected method set in the anonomous class

            /**
             * This is the implementation of the listeners listener for when a
             * Valid item is selected in the filter
             * @param parentView is the parentView of the item clicked
             * @param selectedItemView is the view selected in the spinner list
             * @param position is the position of the selected item in the list of filter options
             * @param id is the id ref to the selected item
             */
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //filtering the results by the selected filter option
                int pos = dropdownSpinner.getSelectedItemPosition();
                String filterTxt = filterOptions[pos];
                // The chosen option text goes to the spinner filter, which is separate from the
                // search text filter used in onQueryTextChange.
                getTopicListAdapter(LessonPlanListFragment.this).getSpinnerFilter().filter(filterTxt);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // The list scrolls to the top before the animation is replayed, so the
                    // animated cards are the first ones.
                    getTopicListView(LessonPlanListFragment.this).scrollToPosition(0);
                    setUpAnimation();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * This function inflates the search view icon in the toolbar
     * The function also sets up the on query change text on the specific views present in the
     * topic list view.
     * @param menu is the menu for options menu for this toolbar
     * @param menuInflater is the inflater for the menu defined
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        menuInflater.inflate(R.menu.menu_main,menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search item in menu_main must use the androidx SearchView as its action view,
        // otherwise this cast fails.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Past simple");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. Filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every text change, including the empty string when the
                // box is cleared.
                getTopicListAdapter(LessonPlanListFragment.this).getFilter().filter(newText);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    runLayoutAnimation(LessonPlanListFragment.this);
                }
                return false;
            }
        });
    }

    /**
     * This method inflates the view container that this fragment is to be placed into
     * it initialises the recyclerview   that we are displaying the list of topic info in
     * within the container
     * @param inflater is the inflater used to initialise the recyclerview
     * @param container is the container we are placing the fragment's content within
     * @param savedInstanceState is a bundle of state info about this fragment that we want to
     *                           have access to
     * @return the view that we are wanting to display
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu is never invoked for this fragment, and the search
        // box does not appear.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.lesson_plan_list_fragment,container,false);
        this.topicListView = rootView.findViewById(R.id.topic_list);
        this.topicListView.setBackgroundColor(getResources().getColor(R.color.white));

        //initialising the linear layout manager of the topicListView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getActivity()) {
                    //enabling predictive item animations when loading in cards
                    @Override
                    public boolean supportsPredictiveItemAnimations() {
                        // Predictive animations let the item animator move cards in and out when
                        // filtering changes the list.
                        return true;
                    }
            };

        this.topicListView.setLayoutManager(linearLayoutManager);
        TopicFacade topicFacade = new TopicFacade();
        List<TopicListItem> topicList = topicFacade.getTopicList();


        this.topicListAdapter = new TopicListAdapter(getActivity(),topicList);
        this.topicListAdapter.setHasStableIds(true);
        this.topicListView.setAdapter(this.topicListAdapter);
        // setupSpinner runs here so that dropdownSpinner exists before onStart and onStop use it.
        setupSpinner();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner lives in the activity's action bar, not in this fragment's view. It is shown
        // while this fragment is started and hidden again in onStop.
        dropdownSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        dropdownSpinner.setVisibility(View.GONE);
    }

    /**
     * This is to be performed when the current view has been created
     * It takes in a view object as a parameter and the bundle savedInstanceState
     * view the view that is to be placed in the activity
     * @param view is the view placed into the screen
     * @param savedInstanceState stores the instance info and data
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

            setUpAnimation();
        }
       // A blank title leaves the action bar to the spinner.
       getActivity().setTitle("");


    }

    /**
     * The listeners in this class call these helpers with LessonPlanListFragment.this to reach the
     * fragment's fields and animation.
     */
    public static void runLayoutAnimation(final LessonPlanListFragment fragment) {
        fragment.setUpAnimation();
    }

    public static Spinner getDropdownSpinner(LessonPlanListFragment fragment) {
        return fragment.dropdownSpinner;
    }

    public static String[] getFilterOptions(LessonPlanListFragment fragment) {
        return fragment.filterOptions;
    }

    public static TopicListAdapter getTopicListAdapter(LessonPlanListFragment fragment) {
        return fragment.topicListAdapter;
    }
    public static RecyclerView getTopicListView(LessonPlanListFragment fragment) {
        return fragment.topicListView;
    }
}
