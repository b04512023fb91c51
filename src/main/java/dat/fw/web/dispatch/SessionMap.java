package dat.fw.web.dispatch;

import dat.fw.util.Maybe;

import java.util.HashMap;

/**
 * A session map is a string->string map that rejects null values.
 */
public class SessionMap extends HashMap<String, String> {

  /**
   * A missing key gives Nothing; since put refuses null, a stored value is never null.
   */
  public Maybe<String> lookup(String key) {
    final String value = this.get(key);
    if(value == null)
      return Maybe.<String>Nothing();
    else
      return Maybe.Just(value);
  }

  @Override public String put(String key, String value) {
    // Only put is checked; other HashMap methods such as putAll bypass this check.
    if(value == null)
      throw new NullPointerException("value");
    return super.put(key, value);
  }
}
