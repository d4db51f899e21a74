/*
 * Expanded list row for Facebook touits, built from the Facebook expanded layout. Both binding
 * entry points cast the incoming touit to TouitFacebook and pass it through bindFacebookTouit to
 * the parent class's bindTouit, so a non-Facebook touit fails with a ClassCastException. Button
 * clicks go through handleButtonClick: the reply button is handled here, and every other button
 * goes to the parent class. Actions and capability checks are delegated to the
 * TouitActionHandlerFacebook singleton, while the capability answers read fields of the bound
 * touit in mTouit.
 */
package com.bridatra.touiteur.touits;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.facebook.AddFacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.R;

public class ViewChildFacebookAction extends ViewChildTouitAction {

    ViewChildFacebookAction(@NonNull ViewTouitSettings settings, @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        super(inflater, R.layout.list_item_facebook_expanded, parent, settings);
    }

    @Override
    void bindTouit(@NonNull TimeStampedTouit twit, int bgColor, int opaqueBgColor, int touitColor, ViewTouitSettings.ColorStyle touitTheme) {
        TouitFacebook facebookTwit = (TouitFacebook) twit;
        bindFacebookTouit(facebookTwit, bgColor, opaqueBgColor, touitColor, touitTheme);
    }

    @Override
    void setTouit(@NonNull Touit twit, int bgColor, int opaqueBgColor, int touitColor, ViewTouitSettings.ColorStyle touitTheme) {
        TouitFacebook facebookTwit = (TouitFacebook) twit;
        bindFacebookTouit(facebookTwit, bgColor, opaqueBgColor, touitColor, touitTheme);
    }

    @Override
    void handleButtonClick(Button button) {
        // Replying requires write permission. Without it, the user is sent to the add-account
        // flow, which asks for the "publish_actions" permission instead of replying, and the click
        // does nothing more.
        if (button == reply) {
            if (FacebookApi.hasWritePermission()) {
                handleAction(TouitActionHandler.TouitAction.REPLY);
            } else {
                Intent addFacebookIntent = AddFacebookAccount.getAddIntent(reply.getContext(), new String[]{"publish_actions"});
                reply.getContext().startActivity(addFacebookIntent);
            }
        } else super.handleButtonClick(button);
    }

    void bindFacebookTouit(@NonNull TouitFacebook touit, int bgColor,
                           int opaqueBgColor, int touitColor, ViewTouitSettings.ColorStyle touitTheme) {
        super.bindTouit(touit, bgColor, opaqueBgColor, touitColor, touitTheme);
    }

    @Override
    public boolean hasGeoTagging() {
        // mTouit is read and cast here, so a Facebook touit must already have been set on this
        // row.
        return ((TouitFacebook)mTouit).getGeoLocation() != null;
    }

    @Override
    public Class<FacebookNetwork> getNetworkType() {
        return FacebookNetwork.class;
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    @Override
    public boolean canMessagePrivately() {
        return false;
    }

    @Override
    public boolean canReply() {
        // Replying is allowed for every touit type except 8.
        return ((TouitFacebook)mTouit).getType()!= 8;
    }

    @Override
    public void handleAction(@NonNull TouitActionHandler.TouitAction action) {
        // Dispatches through the shared Facebook handler singleton, passing the settings' activity
        // sender and the current touit.
        TouitActionHandlerFacebook.getInstance().handleTouitAction(action, mSettings.getActivitySender(), (TouitFacebook)mTouit, true);
    }

    @Override
    public boolean canHandleAction(@NonNull TouitActionHandler.TouitAction action, @NonNull TimeStampedTouit touit) {
        return TouitActionHandlerFacebook.getInstance().canHandle(action, touit);
    }
}
