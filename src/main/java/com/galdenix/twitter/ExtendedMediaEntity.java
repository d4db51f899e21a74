package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents media elements associated with in Tweets.
 * The presence of extended_entities.media field will just indicate
 * the presence of a native photo, video or animated GIF.
 * 
 */
public class ExtendedMediaEntity extends BaseEntity {
    private static final FieldParser<EntityBuilder> PARSER = new ExtendedMediaEntityFieldParser();
	/**
	 * Never null. The constructor either copies the builder's list into it or assigns an empty
	 * list.
	 */
	private List<MediaVariant> variants = new ArrayList<MediaVariant>(0);
    final private TYPE type;

	public ExtendedMediaEntity(ParseResult parseResult, EntityBuilder builder) {
		super(parseResult, builder);
		this.type = builder.type;
		if (builder.variants != null) {
            variants.addAll(builder.variants);
        } else
            this.variants = new ArrayList<MediaVariant>(0);
	}

	/** @return a list of the different type of media we parsed */
	@Override
	public List<MediaVariant> getMediaVariants() {
		// Returns the internal list itself, so a caller's changes alter this entity.
		return variants;
	}
	
	@Override
	public boolean hasMediaVariants() {
		return variants!=null && !variants.isEmpty();
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExtendedMediaEntity))
			return false;
		final ExtendedMediaEntity eme = (ExtendedMediaEntity)o;
		// Two entities with the same variant count and URL are equal at once. Otherwise the result
		// is BaseEntity's equality.
		if (variants.size()!=eme.variants.size() || !getUrl().equals(eme.getUrl()))
			return super.equals(o);
		return true;
	}

	@SuppressWarnings("unchecked")
	static ExtendedMediaEntity parse(JsonReader reader) throws IOException {
		final EntityBuilder builder = new EntityBuilder();
		final ParseResult parseResult = JsonEntityParser.parse(reader, builder, PARSER);
		return new ExtendedMediaEntity(parseResult, builder);
	}

    /**
     * If there are more than one video variant then this method returns the highest quality URL possible
     * @return the URL of the variant with the highest bitrate, or null if there is no variant
     */
    @Override
    public String getMediaUrl() {
        String locationURL = null;
        int bitrate = 0;

        List<MediaVariant> mediaVariants = getMediaVariants();
        if (mediaVariants != null && !mediaVariants.isEmpty()) {
            for (MediaVariant mediaVariant : mediaVariants) {
                // Because of >=, the last variant wins among equal bitrates. A variant with
                // bitrate 0 is still chosen when no other variant has a higher bitrate.
                if (mediaVariant.bitrate >= bitrate) {
                    bitrate = mediaVariant.bitrate;
                    locationURL = mediaVariant.url;
                }
            }
        }

        return locationURL;
    }

    public enum TYPE {
        PHOTO, VIDEO, GIF, OTHER
    }
}
