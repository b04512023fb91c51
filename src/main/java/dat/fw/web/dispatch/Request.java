package dat.fw.web.dispatch;

import dat.fw.util.IList;
import dat.fw.util.Maybe;
import dat.fw.util.Pair;

/**
 * Abstract representation of a HTTP request.  This type contains only
 * methods required by handlers.
 */
public abstract class Request {

  /**
   * The HTTP method used in the request.
   */
  abstract public String method();

  /**
   * The raw PATH_INFO including percents (stripped of query string).
   * Cannot distinguish r%2Fw from r/w.
   */
  abstract public String rawPathInfo();

  /**
   * Get the result after stripping query string and percent-decoding.
   */
  abstract public IList<String> pathInfo();

  /**
   * Return a request with the given path info.
   */
  abstract public Request setPathInfo(IList<String> news);

  /**
   * The HTTP version used in the request.
   */
  abstract public String version();

  /**
   * Nothing when the request has no query string.
   */
  abstract public Maybe<String> rawQueryString();

  /**
   * A key without '=' pairs with Nothing, so "a&b=1" can be told apart from "a=&b=1".
   */
  abstract public IList<Pair<String, Maybe<String>>> queryStringMb();

  abstract public IList<Pair<String, String>> queryString();

  /**
   * All values given for the key, in request order.
   */
  abstract public IList<String> getParameterValues(String key);
}
