/*
 * Holds one walkthrough entry as three strings and an int, all public fields set once through the
 * constructor.
 */
package com.lorrono.eflhandbook.pojo;

public class WalkthroughItems {

        public String Titles,Description,First;
        public int Images;

        /**
         * Arguments run First, Titles, Description, Images, which differs from the field
         * declaration order, so callers must follow this order.
         */
        public WalkthroughItems(String First,String Titles, String Description, int Images)
        {
            this.First = First;
            this.Titles=Titles;
            this.Description=Description;
            this.Images=Images;
        }

        public String getDescription() {
            return Description;
        }
    public String getFirst() {
        return First;
    }
        public int getImages() {
            return Images;
        }

        public String getTitles() {
            return Titles;
        }
    }
