/*
 * Holds an image location paired with a title. The location is fixed at construction, while the
 * title can be replaced later.
 */
package com.lorrono.eflhandbook.pojo;

public class BoardImageItem {
    private String imageLocation;
    private String title;

    public BoardImageItem(String imageLocation, String title) {
        this.imageLocation = imageLocation;
        this.title = title;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
