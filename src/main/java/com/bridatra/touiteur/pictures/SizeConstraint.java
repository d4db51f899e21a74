package com.bridatra.touiteur.pictures;

/**
 * Requested output size for a picture; -1 marks a dimension with no constraint.
 */
public interface SizeConstraint {
	enum SizeType {
        /**
         * This picture needs to be able to deep zoom
         */
        DEEP_ZOOM,
        /**
	     * Use the original picture, don't resize it
	     */
	    ORIGINAL,
	    /**
	     * Fill the entire screen
	     */
	    FULLSCREEN,
	    /**
	     * Ensures that the output image has a given width
	     */
	    FILL_MAX_WIDTH,
	    /**
	     * Ensures the picture is scaled to on a specific height
	     */
	    FILL_MAX_HEIGHT,
	    /**
	     * Ensures the picture is scaled to at least fill the specified area
	     */
	    FILL_AREA
    }

    SizeType getSizeType();

    int getWidthConstraint();
    int getHeightConstraint();

    /**
     * The picture needs to be able to deep zoom
     */
    SizeConstraint DeepZoom = new SizeConstraint() {
        
        @Override
        public SizeType getSizeType() {
            return SizeType.DEEP_ZOOM;
        }
        
        @Override
        public int getWidthConstraint() {
            return -1;
        }
        
        @Override
        public int getHeightConstraint() {
            return -1;
        }
    };

    /**
	 * Use the original picture, don't resize it
	 */
	SizeConstraint OriginalSize = new SizeConstraint() {
        
        @Override
        public SizeType getSizeType() {
            return SizeType.ORIGINAL;
        }
        
        @Override
        public int getWidthConstraint() {
            return -1;
        }
        
        @Override
        public int getHeightConstraint() {
            return -1;
        }
    };
	/**
	 * Fill the entire screen
	 */
	SizeConstraint FullScreen = new SizeConstraint() {
        
        @Override
        public SizeType getSizeType() {
            return SizeType.FULLSCREEN;
        }
        
        @Override
        public int getWidthConstraint() {
            return -1;
        }
        
        @Override
        public int getHeightConstraint() {
            return -1;
        }
    };

}
