/*
 * Base PictureLoader with a default display that does nothing. Its error display falls back to the
 * default, so subclasses that override onShowDefault also handle errors.
 */
package com.bridatra.touiteur.pictures;

public abstract class BitmapLoader implements PictureLoader {

    @Override
    public void onShowDefault(boolean onCallingThread) {
        // no default behavior
    }

    @Override
    public void onShowError(boolean onCallingThread) {
        onShowDefault(onCallingThread);
    }

}
