/*
 * Holds one article from the feed: text fields, image and article URLs and a list of Topic
 * objects. setDetails copies each key that is present and not JSON null, and leaves the other
 * fields as they were. toJson writes the non-null fields back under the same keys. writeToParcel
 * and the Parcel constructor carry the same data in a fixed order, and equals and hashCode cover
 * all twelve fields, topics included.
 */
package com.pelvivio.as3client.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Article asset read from a JSON feed object.
 */
public class Article 
	extends Asset 
{
	private static final long serialVersionUID = -2314404145349177479L;
	private static final String LOG_TAG = Article.class.getSimpleName();
	/**
	 * These keys are read by setDetails and written by toJson, so renaming one changes both
	 * directions for that field.
	 */
	private static final String TITLE = "articleTitle";
	private static final String IMAGE_URL = "imageUrl";
	private static final String TEASER_TEXT = "teaserText";
	private static final String CHANNEL = "channel";
	private static final String ARTICLE_ID = "articleId";
	private static final String ARTICLE_FOOTER = "articleFooter";
	private static final String ARTICLE_URL = "articleURL";
	private static final String ARTICLE_CHANNEL = "articleChannel";
	private static final String ARTICLE_BODY = "articleBody";
	private static final String ARTICLE_SOURCE = "articleSource";
	private static final String ARTICLE_ByLine = "articleByline";
	private static final String ASSET_TOPICS = "assetTopics";


	/**
	 * Fields start null and are filled from JSON, a parcel or the setters.
	 */
	private String articleTitle;
	private String imageUrl;
	private String teaserText;
	private String channel;
	private String articleId;
	private String articleFooter;
	private String articleURL;
	private String articleChannel;
	private String articleBody;
	private String articleSource;
	private String articleByline;
	/**
	 * setDetails never stores an empty list: it leaves the field alone when the feed array is
	 * empty.
	 */
	private List<Topic> assetTopics;

	public String getArticleBody() 
	{
		return articleBody;
	}
	public String getArticleByline() 
	{
		return articleByline;
	}
	public String getArticleChannel() 
	{
		return articleChannel;
	}
	public String getArticleFooter() 
	{
		return articleFooter;
	}
	public String getArticleId() 
	{
		return articleId;
	}
	public String getArticleSource() 
	{
		return articleSource;
	}
	public String getArticleTitle() 
	{
		return articleTitle;
	}
	public String getArticleURL() 
	{
		return articleURL;
	}
	/**
	 * Returns the held list itself, so a caller's changes show up in this Article, its equals and
	 * its hashCode.
	 */
	public List<Topic> getAssetTopics() 
	{
		return assetTopics;
	}
	
	public String getChannel() 
	{
		return channel;
	}
	
	public String getImageUrl() 
	{
		return imageUrl;
	}
	
	public String getTeaserText() 
	{
		return teaserText;
	}

	public void setArticleBody(String articleBody) 
	{
		this.articleBody = articleBody;
	}

	public void setArticleByline(String articleByline) 
	{
		this.articleByline = articleByline;
	}

	public void setArticleChannel(String articleChannel) 
	{
		this.articleChannel = articleChannel;
	}

	public void setArticleFooter(String articleFooter) 
	{
		this.articleFooter = articleFooter;
	}

	public void setArticleId(String articleId) 
	{
		this.articleId = articleId;
	}

	public void setArticleSource(String articleSource) 
	{
		this.articleSource = articleSource;
	}

	public void setArticleTitle(String articleTitle) 
	{
		this.articleTitle = articleTitle;
	}

	public void setArticleURL(String articleURL) 
	{
		this.articleURL = articleURL;
	}

	/**
	 * Stores the caller's list without copying it.
	 */
	public void setAssetTopics(List<Topic> assetTopics) 
	{
		this.assetTopics = assetTopics;
	}

	public void setChannel(String channel) 
	{
		this.channel = channel;
	}

	public void setImageUrl(String imageUrl) 
	{
		this.imageUrl = imageUrl;
	}

	public void setTeaserText(String teaserText) 
	{
		this.teaserText = teaserText;
	}

	@Override
	public void setDetails(JSONObject articleObj) throws JSONException 
	{
		// A null object leaves the article unchanged instead of throwing.
		if(articleObj == null)
		{
			return;
		}
		// Checking has and isNull skips both absent keys and explicit JSON null, which getString
		// would otherwise return as the text null.
		if(articleObj.has(TITLE) && !articleObj.isNull(TITLE))
		{
			articleTitle = articleObj.getString(TITLE);
			// Empty titles are kept as they are and skip the HTML pass.
			if(!TextUtils.isEmpty(articleTitle))
			{
				// The title arrives HTML-encoded and is stored as plain text. Entities such as
				// &amp; become characters and tags are dropped.
				articleTitle = Html.fromHtml(articleTitle).toString();
			}
		}
		if(articleObj.has(IMAGE_URL) && !articleObj.isNull(IMAGE_URL))
		{
			imageUrl = articleObj.getString(IMAGE_URL);
		}
		if(articleObj.has(TEASER_TEXT) && !articleObj.isNull(TEASER_TEXT))
		{
			teaserText = articleObj.getString(TEASER_TEXT);
		}
		if(articleObj.has(CHANNEL) && !articleObj.isNull(CHANNEL))
		{
			channel = articleObj.getString(CHANNEL);
		}
		if(articleObj.has(ARTICLE_ID) && !articleObj.isNull(ARTICLE_ID))
		{
			// getString coerces other value types, so an articleId of 42 in the feed is stored as
			// the text 42.
			articleId = articleObj.getString(ARTICLE_ID);
		}
		if(articleObj.has(ARTICLE_FOOTER) && !articleObj.isNull(ARTICLE_FOOTER))
		{
			articleFooter = articleObj.getString(ARTICLE_FOOTER);
		}
		if(articleObj.has(ARTICLE_URL) && !articleObj.isNull(ARTICLE_URL))
		{
			articleURL = articleObj.getString(ARTICLE_URL);
		}
		if(articleObj.has(ARTICLE_CHANNEL) && !articleObj.isNull(ARTICLE_CHANNEL))
		{
			articleChannel = articleObj.getString(ARTICLE_CHANNEL);
		}
		if(articleObj.has(ARTICLE_BODY) && !articleObj.isNull(ARTICLE_BODY))
		{
			articleBody = articleObj.getString(ARTICLE_BODY);
		}
		if(articleObj.has(ARTICLE_SOURCE) && !articleObj.isNull(ARTICLE_SOURCE))
		{
			articleSource = articleObj.getString(ARTICLE_SOURCE);
		}
		if(articleObj.has(ARTICLE_ByLine) && !articleObj.isNull(ARTICLE_ByLine))
		{
			articleByline = articleObj.getString(ARTICLE_ByLine);
		}
		if(articleObj.has(ASSET_TOPICS) && !articleObj.isNull(ASSET_TOPICS))
		{
			// getJSONArray throws JSONException when the key holds something other than an array,
			// ending setDetails with the earlier fields already set.
			JSONArray assetTopicsArr = articleObj.getJSONArray(ASSET_TOPICS);
			// An empty array leaves any earlier topics list in place instead of clearing it.
			if(null != assetTopicsArr && assetTopicsArr.length() > 0) {
				// The new list is assigned before it is filled, so a failure partway leaves a
				// partly filled list.
				this.assetTopics = new ArrayList<>();
				for (int i=0; i< assetTopicsArr.length();i++){
					// Every element must be a JSON object; any other element throws JSONException.
					JSONObject topicsObj  = assetTopicsArr.getJSONObject(i);
					this.assetTopics.add(new Topic(topicsObj));
				}
			}
		}
	}

	/**
	 * Null fields are left out rather than written as JSON null. The title is written in its
	 * decoded form, so reading the output back runs it through Html.fromHtml a second time.
	 */
	public String toJson()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			if(articleTitle != null)
			{
				jsonObject.put(TITLE, articleTitle);
			}
			if(imageUrl != null)
			{
				jsonObject.put(IMAGE_URL, imageUrl);
			}
			if(teaserText != null)
			{
				jsonObject.put(TEASER_TEXT, teaserText);
			}
			if(channel != null)
			{
				jsonObject.put(CHANNEL, channel);
			}
			if(articleId != null)
			{
				jsonObject.put(ARTICLE_ID, articleId);
			}
			if(articleFooter != null)
			{
				jsonObject.put(ARTICLE_FOOTER, articleFooter);
			}
			if(articleURL != null)
			{
				jsonObject.put(ARTICLE_URL, articleURL);
			}
			if(articleChannel != null)
			{
				jsonObject.put(ARTICLE_CHANNEL, articleChannel);
			}
			if(articleBody != null)
			{
				jsonObject.put(ARTICLE_BODY, articleBody);
			}
			if(articleSource != null)
			{
				jsonObject.put(ARTICLE_SOURCE, articleSource);
			}
			if(articleByline != null)
			{
				jsonObject.put(ARTICLE_ByLine, articleByline);
			}

			if(assetTopics != null)
			{
				JSONArray topicArray = new JSONArray();
				for (Topic topic : assetTopics){
					// Each topic becomes an object through Topic.toJsonObject.
					topicArray.put(topic.toJsonObject());
				}
				jsonObject.put(ASSET_TOPICS, topicArray);
			}
		}
		catch(JSONException ex)
		{
			// The object built so far is still returned, so after an error the text may lack the
			// later keys.
			Log.e(LOG_TAG, "Convert to json error.", ex);
		}
		return jsonObject.toString();
	}
    /**
     * Leaves every field null until setters or setDetails fill them.
     */
    public Article()
    {
        super();
    }
    /**
     * A JSONException from setDetails reaches the caller, and a null json gives an empty Article.
     */
    public Article(JSONObject json)
            throws JSONException 
    {
    	super();
        setDetails(json);
    }

	@Override
	public String toString() {
		// The full body text is included, so this string can be long.
		return "Article{" +
				"articleTitle='" + articleTitle + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", teaserText='" + teaserText + '\'' +
				", channel='" + channel + '\'' +
				", articleId='" + articleId + '\'' +
				", articleFooter='" + articleFooter + '\'' +
				", articleURL='" + articleURL + '\'' +
				", articleChannel='" + articleChannel + '\'' +
				", articleBody='" + articleBody + '\'' +
				", articleSource='" + articleSource + '\'' +
				", articleByline='" + articleByline + '\'' +
				", assetTopics=" + assetTopics +
				'}';
	}

	@Override
	public int hashCode() {
		// Combines the same twelve fields that equals compares with the multiplier 31, counting
		// null as 0, so equal articles share a hash.
		int result = articleTitle != null ? articleTitle.hashCode() : 0;
		result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
		result = 31 * result + (teaserText != null ? teaserText.hashCode() : 0);
		result = 31 * result + (channel != null ? channel.hashCode() : 0);
		result = 31 * result + (articleId != null ? articleId.hashCode() : 0);
		result = 31 * result + (articleFooter != null ? articleFooter.hashCode() : 0);
		result = 31 * result + (articleURL != null ? articleURL.hashCode() : 0);
		result = 31 * result + (articleChannel != null ? articleChannel.hashCode() : 0);
		result = 31 * result + (articleBody != null ? articleBody.hashCode() : 0);
		result = 31 * result + (articleSource != null ? articleSource.hashCode() : 0);
		result = 31 * result + (articleByline != null ? articleByline.hashCode() : 0);
		result = 31 * result + (assetTopics != null ? assetTopics.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// instanceof lets an instance of a subclass compare equal to an Article with the same
		// fields.
		if (!(o instanceof Article)) return false;

		Article article = (Article) o;

		if (articleTitle != null ? !articleTitle.equals(article.articleTitle) : article.articleTitle != null)
			return false;
		if (imageUrl != null ? !imageUrl.equals(article.imageUrl) : article.imageUrl != null) return false;
		if (teaserText != null ? !teaserText.equals(article.teaserText) : article.teaserText != null) return false;
		if (channel != null ? !channel.equals(article.channel) : article.channel != null) return false;
		if (articleId != null ? !articleId.equals(article.articleId) : article.articleId != null) return false;
		if (articleFooter != null ? !articleFooter.equals(article.articleFooter) : article.articleFooter != null)
			return false;
		if (articleURL != null ? !articleURL.equals(article.articleURL) : article.articleURL != null) return false;
		if (articleChannel != null ? !articleChannel.equals(article.articleChannel) : article.articleChannel != null)
			return false;
		if (articleBody != null ? !articleBody.equals(article.articleBody) : article.articleBody != null) return false;
		if (articleSource != null ? !articleSource.equals(article.articleSource) : article.articleSource != null)
			return false;
		if (articleByline != null ? !articleByline.equals(article.articleByline) : article.articleByline != null)
			return false;
		// Topic lists compare element by element through Topic.equals, in order, so the same
		// topics in another order are not equal.
		return assetTopics != null ? assetTopics.equals(article.assetTopics) : article.assetTopics == null;

	}
	//**********************************************************************
	// Parcelable Interface Stuff
	//**********************************************************************
    @Override
    public int describeContents() 
    {
    	// No file descriptors are written, so there are no content flags.
    	return 0;
    }

	/**
	 * Android uses CREATOR to rebuild Articles from a parcel through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>()
	{
		@Override
	    public Article createFromParcel(Parcel src)
		{
			return new Article(src);
	    }

		@Override
		public Article[] newArray(int size)
		{
			return new Article[size];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes: title, id, channel, teaser, image URL,
	 * source, body, byline, footer, article channel, URL, then topics. Reordering either side
	 * shifts every later value.
	 */
	private Article(Parcel src)
	{
		this.articleTitle = src.readString();
		this.articleId    = src.readString();
		this.channel      = src.readString();
		this.teaserText   = src.readString();
		
		String imageUrl = src.readString();
	    this.imageUrl = imageUrl;
        this.articleSource = src.readString();
        this.articleBody = src.readString();
        this.articleByline = src.readString();
        this.articleFooter = src.readString();
        this.articleChannel = src.readString();
        this.articleURL = src.readString();
		// createTypedArrayList returns null when a null list was written, so a null topics field
		// stays null rather than becoming empty.
		this.assetTopics = src.createTypedArrayList(Topic.CREATOR);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags)
	{
    	dest.writeString(this.articleTitle);
    	dest.writeString(this.articleId);
    	dest.writeString(this.channel);
    	dest.writeString(this.teaserText);
    	
        String imageUrl = this.imageUrl;
        dest.writeString(imageUrl);
        dest.writeString(this.articleSource);
        dest.writeString(this.articleBody);
        dest.writeString(this.articleByline);
        dest.writeString(this.articleFooter);
        dest.writeString(this.articleChannel);
        dest.writeString(this.articleURL);
        // writeTypedList calls Topic.writeToParcel on each element, matching Topic.CREATOR on the
        // read side.
        dest.writeTypedList(this.assetTopics);
    }

}
