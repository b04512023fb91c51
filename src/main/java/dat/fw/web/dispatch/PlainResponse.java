/*
 * Immutable HTTP response of status, header list and content. mkContent builds one with a single
 * Content-Type header, and setStatus returns a copy that shares headers and content.
 */
package dat.fw.web.dispatch;

import dat.fw.util.IList;
import dat.fw.util.Pair;
import dat.fw.web.content.Content;

/**
 * Low-level, content-only response
 */
public class PlainResponse extends Response {

  final public Status status;

  final public IList<Pair<String, String>> headers;

  final public Content content;

  public PlainResponse(Status status, IList<Pair<String, String>> headers, Content content) {
    this.status = status;
    this.headers = headers;
    this.content = content;
  }

  public static PlainResponse mkContent(Status status, String contentType, Content content) {
    return new PlainResponse(status, IList.mk1(Pair.Pair("Content-Type", contentType)),
        content);
  }

  @Override public Status getStatus() {
    return status;
  }

  /**
   * Builds a new object rather than changing this one, so a response held elsewhere keeps its
   * status.
   */
  @Override public PlainResponse setStatus(Status news) {
    return new PlainResponse(news, headers, content);
  }

}
