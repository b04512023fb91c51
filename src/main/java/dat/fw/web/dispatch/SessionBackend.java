package dat.fw.web.dispatch;

import dat.fw.util.Fun2E;
import dat.fw.util.Pair;

/**
 * A method of loading a session given the HTTP request.
 */
public abstract class SessionBackend {

  /**
   * Returns the loaded map and a function that saves a map into an outgoing response and returns
   * the result.
   */
  abstract public Pair<SessionMap, Fun2E<SessionMap, Response, Response>> loadSession(
      Request request) throws Exception;
}
