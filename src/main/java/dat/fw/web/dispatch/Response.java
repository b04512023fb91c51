package dat.fw.web.dispatch;

/**
 * A response to a HTTP request: PlainResponse for content, ServletResponse for a response the
 * servlet writes itself.
 */
public abstract class Response {

  /**
   * Each constant carries the numeric HTTP status code it is sent as, for example SEE_OTHER as
   * 303.
   */
  public enum Status {
    OK(200), MOVED_PERMANENTLY(301), FOUND(302), SEE_OTHER(303), TEMPORARY_REDIRECT(307),
    NOT_FOUND(404), METHOD_NOT_ALLOWED(405), INTERNAL_SERVER_ERROR(500);

    private final int code;

    Status(int code) {
      this.code = code;
    }

    public int getStatusCode() {
      return code;
    }
  }

  public abstract Status getStatus();

  public abstract Response setStatus(Status news);
}
