// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a parsed Content-Type value (type/subtype; parameters).
package co.tophe;

import java.util.Locale;

public final class MediaType {
    private final String type;
    private final String subtype;
    private final String charset;

    private MediaType(String type, String subtype, String charset) {
        this.type = type;
        this.subtype = subtype;
        this.charset = charset;
    }

    /** @return null when the value is null or not of the form type/subtype */
    public static MediaType parse(String value) {
        if (value == null)
            return null;
        String[] parts = value.split(";");
        String main = parts[0].trim().toLowerCase(Locale.US);
        int slash = main.indexOf('/');
        if (slash <= 0 || slash == main.length() - 1)
            return null;
        String charset = null;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                charset = p.substring(8).trim().replace("\"", "");
            }
        }
        return new MediaType(main.substring(0, slash), main.substring(slash + 1), charset);
    }

    public String type() {
        return type;
    }

    public String subtype() {
        return subtype;
    }

    public String charset() {
        return charset;
    }

    /** Same type and subtype, whatever the parameters. */
    public boolean equalsType(MediaType other) {
        return other != null && type.equals(other.type) && subtype.equals(other.subtype);
    }

    @Override
    public String toString() {
        return type + '/' + subtype + (charset != null ? "; charset=" + charset : "");
    }
}
