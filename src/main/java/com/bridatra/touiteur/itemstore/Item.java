package com.bridatra.touiteur.itemstore;

/**
 * Model class holding the id of an item row.
 */
public final class Item implements ItemId {
    
    /**
     * An unique ID for an item row.
     */
    private final int id;
    
    public final int getId() {
        return id;
    }
    
    protected Item(ItemBuilder builder) {
        this.id = builder.id;
    }
    
    /**
     * Equality depends only on the id and accepts any ItemId, so an Item can equal an ItemBuilder
     * or cursor row with the same id. The reverse comparison does not necessarily hold.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ItemId)) {
            return false;
        }
        ItemId other = (ItemId) object;
        return id == other.getId();
    }
    
    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal items share a hash.
        int result = 17;
        result = 31 * result + id;
        return result;
    }

    /**
     * A builder class that can be used to construct a {@link Item} object.
     */
    public static final class ItemBuilder implements ItemId {
        
        /**
         * The {@code ID_COLUMN} column value.
         */
        public int id;
        
        public int getId() {
            return id;
        }
        
        public ItemBuilder() {
        }
        
        /**
         * Copies the id out of the current cursor row. The cursor position must not move before
         * this runs.
         */
        public ItemBuilder(ItemRow row) {
            id = row.getId();
        }
        
        /**
         * @return a built {@link Item} object.
         */
        public Item build() {
            return new Item(this);
        }
    }
}
