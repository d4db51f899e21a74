/*
 * Describes image dimensions as a width and a height. The three shared constants each report -1
 * for both dimensions, so they differ only by identity, and callers must compare with == to tell
 * which one they hold.
 */
package com.bridatra.touiteur.pictures;

public interface ImageSize {
    ImageSize UNSPECIFIED = new ImageSize() {

        @Override
        public int width() {
            return -1;
        }

        @Override
        public int height() {
            return -1;
        }
    };

    ImageSize UNSET = new ImageSize() {

        @Override
        public int width() {
            return -1;
        }

        @Override
        public int height() {
            return -1;
        }
    };

    ImageSize NONE = new ImageSize() {

        @Override
        public int width() {
            return -1;
        }

        @Override
        public int height() {
            return -1;
        }
    };

    int width();
    int height();
}
