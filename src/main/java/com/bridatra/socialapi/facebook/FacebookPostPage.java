/*
 * One page of parsed posts plus the paging URLs; parsePostPage fills it, and addPosts appends more
 * posts to the same list.
 */
package com.bridatra.socialapi.facebook;

import java.util.ArrayList;

public class FacebookPostPage {
    public String nextPage;
    public String previousPage;
    public ArrayList<FacebookPost> posts;

    public FacebookPostPage() {
        this.posts = new ArrayList<FacebookPost>();
    }

    public boolean hasNext()
    {
        // A null or empty nextPage both mean there is no further page.
        return (this.nextPage != null && this.nextPage.length() > 0);
    }


    public void addPosts(ArrayList<FacebookPost> dPosts)
    {
        for (int i=0; i<dPosts.size(); i++)
            this.posts.add(dPosts.get(i));
    }
}
