/*
 * Expanded row for Facebook touits, inflated from the Facebook expanded layout. Actions go through
 * the FacebookTouitActions singleton: setFilter performs an action on the bound touit, and
 * acceptTouit asks whether an action applies to a given touit. The reply button maps to the REPLY
 * action, and other buttons go to the parent's handling. The holder always reports itself active
 * and never loading.
 */
package com.bridatra.touiteur.touits;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.R;

public final class FacebookExpandedViewHolder extends ExpandedTouitViewHolder {

    FacebookExpandedViewHolder(ViewTouitSettings settings, LayoutInflater inflater, ViewGroup group) {
        super(inflater, R.layout.list_item_facebook_expanded, group, settings);
    }

    @Override
    void handleButtonClick(Button button) {
        // Only the reply button is handled here; comparing by identity relies on replyButton being
        // this row's own view.
        if (button==replyButton)
            setFilter(TouitActions.TouitAction.REPLY);
        else super.handleButtonClick(button);
    }

    private void bindExpanded(TouitFacebook touit, int selectColor, int backgroundColor, int accountColor, ViewTouitSettings.ColorStyle style) {
        super.bind(touit, selectColor, backgroundColor, accountColor, style);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only for posts that carry a geo location. boundTouit must already be bound to a
        // TouitFacebook.
        return ((TouitFacebook) boundTouit).getGeoLocation() != null;
    }

    @Override
    public Class<FacebookNetwork> getTouitClass() {
        return FacebookNetwork.class;
    }

    @Override
    public void setFilter(TouitActions.TouitAction action) {
        // boundTouit is cast to TouitFacebook, so only Facebook touits may be bound to this holder.
        FacebookTouitActions.getInstance().performAction(action, settings.asTouiteurHost(), (TouitFacebook) boundTouit, true);
    }

    @Override
    public boolean acceptTouit(TouitActions.TouitAction action, TimeStampedTouit touit) {
        // Availability is decided per action and per touit passed in, not from the bound touit.
        return FacebookTouitActions.getInstance().isActionAvailable(action, touit);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
