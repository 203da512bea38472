/*
 * Carries one topic's data as plain strings. Simple XML fills it from XML, and FavouritesUtility
 * turns it to and from JSON with Gson when saving favourites.
 */
package com.lorrono.eflhandbook.pojo;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name="topicListItem")
public class TopicListItem implements Serializable {

	/**
	 * Each field is optional, so a missing element leaves it null rather than failing the read.
	 */
	@Element(required = false)
	public String contentPath;
	@Element(required = false)
	public String displayLevel;
	@Element(required = false)
	public String id;
	@Element(required = false)
	public String isFavourite;
	@Element(required = false)
	public String isFree;
	@Element(required = false)
	public String lessonSeqNo;
	@ElementList(required = false)
	public List<TopicLevel> topicLevels;
	@Element(required = false)
	public String unit;
	@Element(required = false)
	public String topicDescription;

	public TopicListItem() {

	}

	/**
	 * Sets only the description and leaves id null, so FavouritesUtility's Integer.parseInt on the
	 * id throws NumberFormatException for such an item.
	 */
	public TopicListItem(String topicDescription) {
		this.topicDescription = topicDescription;
	}


	public String getContentPath() {
		return contentPath;
	}

	public String getDisplayLevel() {
		return displayLevel;
	}

	public String getId() {
		return id;
	}

	public String getIsFavourite() {
		return isFavourite;
	}

	public String getIsFree() {
		return isFree;
	}

	public String getLessonSeqNo() {
		return lessonSeqNo;
	}

	public String getTopicDescription() {
		return topicDescription;
	}

	public List<TopicLevel> getTopicLevels() {
		return topicLevels;
	}

	public String getUnit() {
		return unit;
	}

}
