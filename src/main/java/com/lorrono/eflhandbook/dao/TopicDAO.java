package com.lorrono.eflhandbook.dao;

import com.lorrono.eflhandbook.pojo.TopicList;
import com.lorrono.eflhandbook.pojo.TopicListItem;
import com.lorrono.eflhandbook.utility.ApplicationContextProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.core.Persister;

public class TopicDAO {
    private InputStream inputStream;
    private InputStreamReader inputStreamReader;
    private char[] inputBuffer;
    private String xmlTopicData;
    private TopicList topicList;

    public List<TopicListItem> getTopicList() {

        try {
            // Reads topic_list_items.xml from the app assets and parses it with Simple XML into a
            // TopicList.
            this.inputStream =  ApplicationContextProvider.getContext().getAssets().open("topic_list_items.xml");
            this.inputStreamReader = new InputStreamReader(this.inputStream);
            // The buffer is sized from available() and read until full or at end of stream; only the
            // characters read make the string. Both streams are closed before parsing starts.
            this.inputBuffer = new char[this.inputStream.available()];
            int length = IOUtils.read(this.inputStreamReader, this.inputBuffer);
            this.xmlTopicData = new String(this.inputBuffer, 0, length);
            this.inputStreamReader.close();
            this.inputStream.close();
            Persister serializer = new Persister();
            // Passing false turns off strict mode, so XML elements and attributes without a
            // matching field are ignored instead of failing the read.
            this.topicList = serializer.read(TopicList.class, new StringReader(this.xmlTopicData), false);
        } catch (FileNotFoundException fnfe){
            fnfe.printStackTrace();
        } catch (IOException ioe){
            ioe.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        // An asset that cannot be read or parsed leaves topicList null and gives an empty list.
        return this.topicList == null ? new ArrayList<TopicListItem>() : this.topicList.getTopicListItems();
    }


}
