/*
 * Stored value of a saved search: its text plus a numeric id, where -1 means no id. It is encoded
 * as "id,text" by toString and parsed back by the one-argument constructor.
 */
package com.bridatra.touiteur;

public final class SearchToken {

    public SearchToken(String name, long id) {
        this.text = name;
        this.id = id;
    }

    /**
     * Splits at the first comma: "12345,foo" gives id 12345 and text "foo". When the part before
     * the comma is not a long, as in "abc,foo", the whole string stays as the text and the id is
     * -1.
     */
    public SearchToken(String name) {
        final int start_text = name.indexOf(",");
        if (start_text != -1) {
            long read_id = -1;
            try {
                read_id = Long.parseLong(name.substring(0, start_text));
                name = name.substring(start_text + 1);
            } catch (NumberFormatException ex) {
            }
            this.text = name;
            this.id = read_id;
        } else {
            this.text = name;
            this.id = -1;
        }
    }

    @Override
    public final String toString() {
        // Without an id only the text is written, so "foo" parses back as text "foo" with id -1.
        return this.id == -1 ? this.text : (this.id + "," + this.text);
    }

    public final String text;
    public final long id;

}
