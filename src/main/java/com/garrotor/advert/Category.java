package com.garrotor.advert;

/**
 * Content category of the screen showing the ad. The id is what the ad request sends.
 */
public enum Category {
    UNKNOWN(0),
    HOME_PAGE(1),
    NEWS_AND_INFORMATION(2),
    SPORTS(3),
    ENTERTAINMENT(4),
    WEATHER(5),
    BUSINESS(6),
    LIFESTYLE(7),
    TECHNOLOGY(8),
    TRAVEL(9),
    SOCIAL(10);

    private final int id;

    Category(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the category with the given id, or NEWS_AND_INFORMATION for an unknown id
     */
    public static Category valueOf(int id) {
        // An unknown id, e.g. 42 or -1, maps to NEWS_AND_INFORMATION, never to UNKNOWN; only id 0
        // gives UNKNOWN.
        for (Category category : values()) {
            if (category.id == id) {
                return category;
            }
        }
        return NEWS_AND_INFORMATION;
    }
}
