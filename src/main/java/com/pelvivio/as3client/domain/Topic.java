/*
 * Holds a topic's name and taxonomy, filled from a feed JSON object, a parcel or direct arguments.
 * toJsonObject turns it back into JSON, which is how Article.toJson writes its topic list. Parcels
 * carry the two strings in a fixed order, and equals and hashCode use only those two strings.
 */
package com.pelvivio.as3client.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Topic of an asset, read from a JSON feed object.
 */
public class Topic 
    extends Asset
{

    private String topicName;
    private String topicTaxonomy;

    private static final String	 TOPIC_NAME    = "topicName";
    private static final String	 TOPIC_TAXONOMY    = "topicTaxonomy";

    public String getTopicName()
    {
        return this.topicName;
    }

    public String getTopicTaxonomy()
    {
        return this.topicTaxonomy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Topic)) return false;

        Topic topic = (Topic) o;

        // Both strings are compared with null counted as a value, so two topics with null names
        // and equal taxonomies are equal.
        if (topicName != null ? !topicName.equals(topic.topicName) : topic.topicName != null) return false;
        return topicTaxonomy != null ? topicTaxonomy.equals(topic.topicTaxonomy) : topic.topicTaxonomy == null;

    }

    @Override
    public int hashCode() {
        int result = topicName != null ? topicName.hashCode() : 0;
        result = 31 * result + (topicTaxonomy != null ? topicTaxonomy.hashCode() : 0);
        return result;
    }

    public void setTopicName(String topicName)
    {
        this.topicName = topicName;
    }

    public void setTopicTaxonomy(String topicTaxonomy)
    {
        this.topicTaxonomy = topicTaxonomy;
    }

    @Override
    public void setDetails(JSONObject feedDetailsObj) 
    	throws JSONException
    {
        // Null input leaves the topic unchanged, and absent or JSON-null keys keep the current
        // values.
        if(feedDetailsObj == null)
        {
        	return;
        }
        if(feedDetailsObj.has(TOPIC_NAME) && !feedDetailsObj.isNull(TOPIC_NAME))
        {
            this.topicName    = feedDetailsObj.getString(TOPIC_NAME);
        }
        if(feedDetailsObj.has(TOPIC_TAXONOMY) && !feedDetailsObj.isNull(TOPIC_TAXONOMY))
        {
            this.topicTaxonomy    = feedDetailsObj.getString(TOPIC_TAXONOMY);
        }
    }

    /**
     * Visible only within the package. On Android, put with a null value removes the key, so a
     * null name or taxonomy is left out rather than written as JSON null.
     */
    JSONObject toJsonObject() throws JSONException{
        JSONObject json = new JSONObject();
        json.put(TOPIC_NAME, topicName);
        json.put(TOPIC_TAXONOMY, topicTaxonomy);

        return json;
    }

    @Override
    public String toString() {
        return "Topic{" +
                "topicName='" + topicName + '\'' +
                ", topicTaxonomy='" + topicTaxonomy + '\'' +
                '}';
    }

    public Topic()
    {
        super();
    }
    
    public Topic(JSONObject json) 
    	throws JSONException
    {
        // A JSONException from setDetails reaches the caller, and a null json leaves both fields
        // null.
        setDetails(json);
    }
    
    public Topic(String topicName,String topicTaxonomy) 

    {
        this.topicName    = topicName;
        this.topicTaxonomy    = topicTaxonomy;
    }
    
    //**********************************************************************
	// Parcelable Interface Stuff
	//**********************************************************************
    @Override
    public int describeContents() 
    {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) 
    {
        // Name comes before taxonomy, the order the Parcel constructor reads them in.
        dest.writeString(topicName);
        dest.writeString(topicTaxonomy);
    }
    
    /**
     * Article's createTypedArrayList uses this to rebuild each topic in its list.
     */
    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>()
    {
		@Override
	    public Topic createFromParcel(Parcel src) 
		{
			return new Topic(src);
	    }
	      
		@Override
		public Topic[] newArray(int size) 
		{
			return new Topic[size];
		}    
	};
    
    /**
     * Protected, unlike Article's private Parcel constructor, so subclasses in other packages can
     * also read a topic from a parcel.
     */
    protected Topic(Parcel src)
    {
        this.topicName    = src.readString();
        this.topicTaxonomy    = src.readString();
    }
	
}
