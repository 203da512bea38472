/*
 * Root XML object that Simple XML reads into a list of topic items.
 */
package com.lorrono.eflhandbook.pojo;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class TopicList {

   /**
    * This element list is required by default, so an XML document that lacks it fails to
    * deserialize.
    */
   @ElementList
   public List<TopicListItem> topicListItems;

   public List<TopicListItem> getTopicListItems() {
      return topicListItems;
   }

   public void setTopicListItems(List<TopicListItem> topicListItems) {

      this.topicListItems = topicListItems;
   }
}
