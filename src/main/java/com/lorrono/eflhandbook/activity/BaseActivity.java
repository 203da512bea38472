/*
 * Abstract AppCompat base for the app's screens, adding static helpers that build placeholder
 * lists of numbered strings.
 */
package com.lorrono.eflhandbook.activity;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity {
    private static final int NUM_OF_ITEMS = 100;
    private static final int NUM_OF_ITEMS_FEW = 3;

    public static ArrayList<String> getDummyData() {
        return getDummyData(NUM_OF_ITEMS);
    }

    public static ArrayList<String> getDummyData(int numofItems) {

        ArrayList<String> items = new ArrayList<>();
        // Labels run from 1 to numofItems inclusive, so 3 gives "Item 1" to "Item 3", and zero or
        // less gives an empty list. The no-argument form asks for 100.
        for (int i = 1; i <= numofItems; i++) {
            items.add("Item " + i);
        }
        return items;
    }
}
