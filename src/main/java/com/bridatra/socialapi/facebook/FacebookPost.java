/*
 * Mutable model of one post that FacebookJSonParser.parsePost fills through public fields.
 * toTouitFacebook turns it into a TouitFacebook for display. It linkifies the message and converts
 * URL spans into StringSpanInfo spans. It also attaches the post's link in a way that depends on
 * the post type, and chooses the image, author name and source label.
 */
package com.bridatra.socialapi.facebook;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.StringUrlSpan;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class FacebookPost {

	private String id;
	
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getId()
    {
        return id;
    }

    public FacebookUser from;
    public ArrayList<FacebookUser> to;

    public Date updatedTime;
    public Date createdTime;

    /* --------APPLICATION-------- */
    public FacebookApplication application;
    /* --------LIKES-------- */
    public int likesNumber;
    public int commentsNumber;

    public String type;
    public GeoLocation location;
    public String geoName;
    public String message;
    public URL picture;
    public URL linkUrl;

    // Preview Link
    public String linkName;
    public String linkCaption;
    public String linkDescription;
    public URL linkSource;
    public URL linkIcon;

    public String attribution;
    public boolean isComment;


    /**
     * After construction, to and from are never null, so the parser can append recipients
     * directly.
     */
    public FacebookPost(String postid) {
        this.to = new ArrayList<FacebookUser>();
        this.from = new FacebookUser();
        this.id = postid;
    }

	/**
	 * Builds the display text in three steps: linkify, rewrite the plain URL spans, then attach
	 * linkUrl. The rewrite step runs first so the link span added afterwards is not replaced.
	 */
	public TouitFacebook toTouitFacebook(final FacebookAccount account) {
        final SpannableStringBuilder msgText;
        if (this.message==null) {
            msgText=new SpannableStringBuilder();
        } else {
            msgText=new SpannableStringBuilder(this.message);
        }
        TextFormatter.linkify(msgText);
        final URLSpan[] spans = msgText.getSpans(0, msgText.length(), URLSpan.class);
        if (spans!=null) {
            // Every URLSpan becomes a StringSpanInfo whose target and text are both the URL text,
            // except the last URL of a link post and any URL equal to linkUrl. Those keep their
            // URLSpan, because the linkUrl step below covers them.
            for (int i=0; i<spans.length; i++) {
                final int start = msgText.getSpanStart(spans[i]);
                final int end = msgText.getSpanEnd(spans[i]);
                final String url = msgText.toString().substring(start, end);
                // Skip adding the span if it's the last URL in a link type post or if the URL maps to the linkUrl
                if (!("link".equals(this.type) && i==spans.length-1)
                        && (this.linkUrl==null || !this.linkUrl.toExternalForm().equals(url))) {
                    msgText.removeSpan(spans[i]);
                    msgText.setSpan(new StringSpanInfo(url, url), start, end, 0);
                }
            }
        }
        if (this.linkUrl!=null) {
            if ("link".equals(this.type)) {
                int link = msgText.toString().lastIndexOf("http://");
                if (link==-1) link = msgText.toString().lastIndexOf("https://");
                if (link!=-1) {
                    int linkEnd = msgText.toString().indexOf(' ', link);
                    if (linkEnd==-1) linkEnd = msgText.length();
                    msgText.setSpan(new StringSpanInfo(this.linkUrl.toExternalForm(), msgText.toString().subSequence(link ,linkEnd) ),link ,linkEnd , 0);
                }
            } else if ("photo".equals(this.type)) {
                // A photo post gets a trailing newline whose single character carries the link
                // with empty display text, so the link is attached without visible characters.
                msgText.append("\n");
                msgText.setSpan(new StringSpanInfo(this.linkUrl.toExternalForm() , ""),msgText.length()-1,msgText.length(),0);
            } else if (msgText.toString().contains(this.linkUrl.toExternalForm())) {
                // For other types whose message contains linkUrl, the first occurrence up to the
                // next space is spanned.
                final int link = msgText.toString().indexOf(this.linkUrl.toExternalForm());
                int linkEnd = msgText.toString().indexOf(' ', link);
                if (linkEnd==-1) linkEnd = msgText.length();
                msgText.setSpan(new StringSpanInfo(this.linkUrl.toExternalForm(), msgText.toString().subSequence(link ,linkEnd) ),link ,linkEnd , 0);
            } else {
                // Otherwise the link name, or the URL when no name is set, is appended on a new
                // line; the newline is added only when the text is non-empty. With "Hi" and the
                // name "Article", the text becomes "Hi\nArticle" with the span over offsets 3 to
                // 10.
                if (msgText.length()>0) msgText.append('\n');
                final int link = msgText.length();
                final String linkText = !TextUtils.isEmpty(this.linkName) ? this.linkName : this.linkUrl.toExternalForm();
                msgText.append(linkText);
                msgText.setSpan(new StringSpanInfo(this.linkUrl.toExternalForm(), linkText) , link , link + linkText.length() , 0);
            }
        }

        URL imageUrl = null;
        // The author's picture is used when present and parseable as a URL; otherwise the link
        // icon is used, which may itself be null.
        final Uri pictureUri = this.from.getPicture(account);
        if (pictureUri!=null) {
            try {
                imageUrl = new URL(pictureUri.toString());
            } catch (MalformedURLException e) {
                imageUrl = null;
            }
        }
        if (imageUrl==null) {
            imageUrl = linkIcon;
        }

        // When name is empty, the display name is built from first and last name joined by a
        // space.
        String fromName = this.from.name;
        if (TextUtils.isEmpty(fromName)) {
            fromName = this.from.first_name+" "+this.from.last_name;
        }

        String source;
        // The source label is the posting application's name, or "Facebook" when no application
        // was parsed.
        if (application!=null) {
            source = application.name;
        } else {
            source = "Facebook";
        }
        // createdTime must be set before this call, since getTime() is called on it; isComment
        // picks between the two type codes given to TouitFacebook.
        TouitFacebook post = new TouitFacebook(account, this.id, this.isComment ? 8 : 6, StringUrlSpan.fromSpannable(msgText),imageUrl , fromName, this.from.id, this.createdTime.getTime(), source);
        if (this.location!=null)
            post.setGeoLocation(this.location);
        if (this.geoName!=null)
            post.setPlace(this.geoName);
        return post;
    }
}
