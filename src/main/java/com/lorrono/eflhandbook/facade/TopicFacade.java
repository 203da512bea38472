/*
 * Fulfils the topic contract by creating a new TopicDAO on every call and returning its list.
 */
package com.lorrono.eflhandbook.facade;

import com.lorrono.eflhandbook.dao.TopicDAO;
import com.lorrono.eflhandbook.pojo.TopicListItem;

import java.util.List;

public class TopicFacade implements ITopicFacade {
    @Override
    public List<TopicListItem> getTopicList() {
        return new TopicDAO().getTopicList();
    }
}
