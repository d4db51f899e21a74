package com.twitter.twittertext;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A text extractor. Pulls out the links from a string.
 */
public class Extractor {
  private static final int b_3 = "https://".length();
  /**
   * When true, the quick check looks for '.', and matches without a protocol are accepted unless
   * group 2 matches b.k. When false, the quick check looks for ':', and only matches with a
   * protocol are kept.
   */
  protected boolean a = true;

  /**
   * Extracts a list of URLs contained in a given text.
   * @param text The text to extract URLs from.
   * @return A list of URLs found in the original string.
   */
  public List<Extractor.Entity> a(String text) {
    if (a((CharSequence) text) || (a ? text.indexOf('.') : text.indexOf(':')) == -1) {
      // Performance optimization.
      // If text doesn't contain '.' or ':' (at least one of them),
      // it shouldn't contain a URL.
      return Collections.emptyList();
    }
    final List<Entity> urls = new ArrayList<Entity>();
    final Matcher matcher = b.i.matcher(text);
    while (matcher.find()) {
      String protocol = matcher.group(4);
      if (
          !a((CharSequence) protocol) ||
          (a && !b.k.matcher(matcher.group(2)).matches())) {
        int start = matcher.start(3);
        int end = matcher.end(3);
        String url = matcher.group(3);

        // A match of this pattern cuts the URL down; too long first groups are rejected.
        Matcher shortUrlMatcher = b.j.matcher(url);
        if (shortUrlMatcher.find()) {
          url = shortUrlMatcher.group(0);
          String urlSubdomain = shortUrlMatcher.group(1);
          if (urlSubdomain.length() > 40) {
            continue;
          }
          // The end is recomputed so the span covers only the shortened URL. For example, start 10
          // with a 19-character url gives end 29.
          end = start + url.length();
        }
        String domain = matcher.group(5);
        if (a(url.length(), protocol, domain)) {
          urls.add(new Extractor.Entity(start, end, url, Entity.Type.URL));
        }
      }
    }
    return urls;
  }

  /**
   * Accepts a URL only if its domain is non-empty, converts to ASCII with IDN, and the adjusted
   * length is at most 4096.
   */
  public static boolean a(int length, String protocol, String domain) {
    if (a((CharSequence) domain)) {
      return false;
    }
    final int originalDomainLength = domain.length();
    try {
      // Non-ASCII labels become their ASCII (punycode) form. A domain that IDN rejects makes the
      // whole URL invalid.
      domain = IDN.toASCII(domain, IDN.ALLOW_UNASSIGNED);
    } catch (IllegalArgumentException e) {
      return false;
    } catch (IndexOutOfBoundsException e) {
      return false;
    }
    if (domain.length() == 0) {
      return false;
    }
    // Length with the ASCII form of the domain, plus the "https://" prefix when no protocol was given.
    length = length - originalDomainLength + domain.length() + (protocol == null ? b_3 : 0);
    // For example, a 20-character url whose 10-character domain becomes 18 ASCII characters, with
    // no protocol, gives 20 - 10 + 18 + 8 = 36.
    return length <= 4096;
  }

  /**
   * True for null or empty.
   */
  private static boolean a(CharSequence value) {
    return value == null || value.length() == 0;
  }

  public static class Entity {
    protected final String d;
    protected final Type e;
    protected final String c;
    protected int a;
    protected int b;
    protected String f = null;
    protected String g = null;

    public Entity(int start, int end, String value, String displayValue, Type type) {
      this.a = start;
      this.b = end;
      this.c = value;
      this.d = displayValue;
      this.e = type;
    }

    public Entity(int start, int end, String value, Type type) {
      this(start, end, value, null, type);
    }

    /**
     * Equality uses only type, start, end and value. The display value and f and g are ignored,
     * which keeps it consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof Entity)) {
        return false;
      }
      final Entity entity = (Entity) obj;
      return
          e.equals(entity.e) &&
              a == entity.a &&
              b == entity.b &&
              c.equals(entity.c);
    }

    @Override
    public int hashCode() {
      return e.hashCode() + c.hashCode() + a + b;
    }

    @Override
    public String toString() {
      return c + "(" + e + ") [" + a + "," + b + "]";
    }

    /**
     * All types of entities that can be extracted from a block of text.
     */
    public enum Type {
      URL,
      HASHTAG,
      MENTION,
      CASHTAG
    }
  }
}
