/*
 * Expanded action row for a Facebook post, built on ViewChildTouitAction: it adds a reply button
 * and wires the inherited favorite button to like or unlike through DBOutbox. setTouit refreshes
 * the like label and hides reply for posts of type 8, the same type for which canReply returns
 * false. The More menu runs the shared actions first, then the Facebook-only delete, which asks
 * for confirmation before calling DBOutbox.deletePost.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.ViewTouitSettings;

import com.bridatra.touiteur.touits.TouitListManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bridatra.AlertBuilder;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.TouitFacebook;

public class ViewChildFacebookAction extends ViewChildTouitAction {
    private View reply;

    ViewChildFacebookAction(final TouitListManager manager, ViewTouitSettings settings, LayoutInflater inflater) {
        super(inflater, R.layout.list_item_facebook_expanded, manager, settings);
        reply = mView.findViewById(R.id.ButtonExpReply);
        reply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                mSettings.activity.prepareToReply((TouitFacebook) mTouit, null);
            }
        });
        // Toggles by sending the inverse of isLiked; nothing is sent when the post has no Facebook
        // account.
        favorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                final TouitFacebook tt = (TouitFacebook) mTouit;
                FacebookAccount ta = tt.getFacebookAccount();
                if (ta!=null)
                    DBOutbox.getInstance().likeFacebookPost(ta, (FacebookId)tt.getId(), !tt.isLiked());
            }
        });
    }

    @Override
    void setTouit(Touit t, int bgColor) {
        super.setTouit(t, bgColor);

        if (t instanceof TouitFacebook && ((TouitFacebook)t).isLiked())
            favorite.setText(R.string.exp_unlike);
        else
            favorite.setText(R.string.exp_like);

        if (((TouitFacebook)t).getType() == 8)
            reply.setVisibility(View.GONE);
        else 
        	reply.setVisibility(View.VISIBLE);
        
        ImageView bottomGradient = (ImageView) mView.findViewById(R.id.expanded_bottom_gradient);
        if (isLastChild)
            bottomGradient.setVisibility(View.VISIBLE);
        else
            bottomGradient.setVisibility(View.GONE);
    }
    
    /**
     * Type 7 posts get the delete_quest and delete_title texts, all others the status variants;
     * choosing no only closes the dialog.
     */
    static void deletePost(Activity activity, final TouitFacebook tt) {
        AlertBuilder.build(activity, false)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(tt.getType() == 7 ? R.string.delete_quest : R.string.delete_statusquest)
        .setTitle(tt.getType() == 7 ? R.string.delete_title : R.string.delete_statustitle)
        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DBOutbox.getInstance().deletePost(tt);
            }
        })
        .setNegativeButton(R.string.dialog_no, null)
        .show();
    }

    @Override
    public void handleMoreAction(ListAdapterMore.MoreType type, final TouiteurActivity activity) {
        super.handleMoreAction(type, activity);
        handleMoreAction(type, activity, (TouitFacebook) mTouit);
    }
    
    static void handleMoreAction(ListAdapterMore.MoreType type, final TouiteurActivity activity, TouitFacebook t) {
        switch(type) {
        case MORE_DELETE:
            deletePost(activity, t);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean hasGeoTagging() {
        return ((TouitFacebook)mTouit).getGeoLocation()!=null;
    }

    @Override
    public Class<? extends Account> getType() {
        return FacebookAccount.class;
    }
    
    @Override
    public boolean isPublic() {
    	return true;
    }

    @Override
    public boolean canDelete() {
        // Deletion is offered only for the user's own posts whose source string is exactly
        // "Plume".
        return isOurOwn() && "Plume".equals(((TouitFacebook)mTouit).getSource());
    }

    @Override
    public boolean canMessagePrivately() {
        return false;
    }

    @Override
    public boolean canReply() {
        return ((TouitFacebook)mTouit).getType() != 8;
    }
}
