/*
 * Declares the single operation that returns the topic list items.
 */
package com.lorrono.eflhandbook.facade;

import com.lorrono.eflhandbook.pojo.TopicListItem;

import java.util.List;

public interface ITopicFacade {
    List<TopicListItem> getTopicList();
}
