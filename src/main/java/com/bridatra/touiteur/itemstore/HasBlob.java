package com.bridatra.touiteur.itemstore;

/**
 * Interface that is used for table {@link Blob}, provides the common
 * fields <code>COLBLOB</code>.
 * @see Blob
 */
public interface HasBlob {
    
    /**
     * Get the {@code COLBLOB} value.
     */
    String getBlob();
}
