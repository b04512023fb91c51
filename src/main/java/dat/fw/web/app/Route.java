package dat.fw.web.app;

import dat.fw.util.IList;
import dat.fw.util.Pair;

/**
 * Services are built out of a tree of (virtual) endpoints, or routes.
 * A route can generate itself into a url, but cannot parse a url by itself.
 */
abstract public class Route<A> {

  /**
   * Shared empty parameter list for routes whose render adds no query parameters.
   */
  public static final IList<Pair<String, String>> emptyParams =
    IList.<Pair<String, String>>Nil();

  /**
   * Render this Route to a (url segments, parameter) pair.
   */
  public abstract Pair<IList<String>, IList<Pair<String, String>>> render();
}
