package com.bridatra.touiteur.itemstore;

/**
 * Model class holding the blob of an item row.
 */
public final class Blob implements HasBlob {
    
    /**
     * The {@code COLBLOB} value.
     */
    private final String blob;
    
    public final String getBlob() {
        return blob;
    }
    
    /**
     * Copies the builder's field, so later changes to the builder do not affect built instances.
     */
    protected Blob(BlobBuilder builder) {
        this.blob = builder.blob;
    }
    

    /**
     * A builder class that can be used to construct a {@link Blob} object.
     */
    public static final class BlobBuilder implements HasBlob {
        
        /**
         * The {@code COLBLOB} column value.
         */
        public String blob;
        
        public String getBlob() {
            return blob;
        }
        
        public BlobBuilder() {
        }
        
        /**
         * Reads the blob from any HasBlob row. With an ItemCursor this throws on a null column.
         */
        public BlobBuilder(HasBlob row) {
            blob = row.getBlob();
        }
        
        /**
         * @return a built {@link Blob} object.
         */
        public Blob build() {
            return new Blob(this);
        }
    }
}
