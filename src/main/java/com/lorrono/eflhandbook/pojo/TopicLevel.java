package com.lorrono.eflhandbook.pojo;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * One level a topic is taught at, as read from XML, such as "A1 Elementary".
 */
public class TopicLevel implements Serializable {

	@Element(required = false)
	public String level;

	public String getLevel() {
		return level;
	}
}
