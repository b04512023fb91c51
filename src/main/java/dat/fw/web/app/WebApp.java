package dat.fw.web.app;

import dat.fw.util.Either;
import dat.fw.util.IList;
import dat.fw.util.Maybe;
import dat.fw.util.Pair;
import dat.fw.web.content.TypedContent;
import dat.fw.web.dispatch.Request;
import dat.fw.web.dispatch.SessionBackend;
import dat.fw.web.handler.HandlerData;
import dat.fw.web.handler.ResponseError;
import dat.fw.web.html.Html;
import dat.fw.web.servlet.ServletRequest;
import dat.fw.web.widget.Widget;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration settings for a web application, other than the
 * basic structure of the application.  Its methods can be overridden when
 * the defaults do not match your needs.
 */
public class WebApp<A> {

  private static final Logger errorLog = Logger.getLogger(WebApp.class.getName());

  /**
   * Return this web application's root URL: the servlet context path.
   */
  public final String appRoot(A app, Request req) {
    // Assumes every Request reaching here is a ServletRequest; any other subclass makes this cast
    // throw.
    return ((ServletRequest) req).servReq.getContextPath();
  }

  /**
   * Normalize a path being parsed according to the application's needs.
   * By default, a path made of a single blank segment becomes the empty path;
   * otherwise blank segments are dropped, and if any were dropped the cleaned
   * path is returned as Left.
   */
  public Either<IList<String>, IList<String>> cleanPath(A app, IList<String> segs) {
    // A path of one empty segment, as "/" splits into, counts as the root and is not reported as
    // cleaned.
    if(segs.length() == 1 && segs.head().length() == 0) {
      IList<String> emptyPath = IList.Nil();
      return Either.<IList<String>, IList<String>>Right(emptyPath);
    }
    // Left tells the caller the path changed, e.g. ["a", "", "b"] becomes Left(["a", "b"]); an
    // unchanged path returns Right.
    final Pair<Boolean, IList<String>> filtered = filterNulls(segs);
    if(filtered.c1)
      return Either.<IList<String>, IList<String>>Left(filtered.c2);
    else
      return Either.<IList<String>, IList<String>>Right(filtered.c2);
  }

  /** Drop blank segments, reporting whether any were dropped */
  private static Pair<Boolean, IList<String>> filterNulls(IList<String> segs) {
    if(segs.isNil())
      return Pair.Pair(false, segs);
    // Recursion depth equals the segment count, so very long paths use one stack frame per
    // segment.
    final Pair<Boolean, IList<String>> tail2 = filterNulls(segs.tail());
    if(segs.head().length() == 0)
      return Pair.Pair(true, tail2.c2);
    else
      return Pair.Pair(tail2.c1, IList.Cons(segs.head(), tail2.c2));
  }

  /**
   * Render a (root, path segments, query parameters) tuple to a URL string.
   * By default, this method uses URLEncoder to escape query parameters and
   * concatenates the rest of the url segements with /.
   */
  public String joinPath(A app, String root, IList<String> segs, IList<Pair<String, String>> params) {
    StringBuilder b = new StringBuilder(root);
    // An empty path still yields "root/", so the root URL always ends with a slash.
    if(segs.isNil())
      b.append('/');
    else {
      for(String s : segs)
        b.append('/').append(s);
    }
    // The first parameter follows '?' and each later one follows '&', e.g. [(a,1),(b,2)] gives
    // "?a=1&b=2".
    if(!params.isNil()) {
      b.append('?');
      addParam(b, params.head());
      for(Pair<String, String> p : params.tail())
        addParam(b.append('&'), p);
    }
    return b.toString();
  }

  private static final String paramEnc = "UTF-8";
  private static StringBuilder addParam(StringBuilder buf, Pair<String, String> param) {
    try {
      // Keys and values are form-encoded, so a space becomes '+'; path segments are appended
      // without any encoding.
      return buf.append(URLEncoder.encode(param.c1, paramEnc)).append('=')
        .append(URLEncoder.encode(param.c2, paramEnc));
    } catch(UnsupportedEncodingException e) {
      // UTF-8 is a charset every Java platform must support, so this is not expected to run.
      throw new RuntimeException(e);
    }
  }

  /**
   * Allow a different way of constructing a route's URL.  By default, never
   * overrides and all routes are rendered by calling render().
   */
  public Maybe<String> urlRenderOverride(A app, Route<A> route) {
    return Maybe.<String>Nothing();
  }

  /**
   * Handler of last resort.  This handler is called when the primary handler signals
   * an error or throws an exception.
   */
  public TypedContent errorHandler(ResponseError error, HandlerData<A> hd) throws Exception {
    // Subclasses override this to change the error page; the default is plain text.
    return defaultErrorHandler(this, error, hd);
  }

  /**
   * For web applications with sessions, this method constructs the SessionBackend object.
   */
  public Maybe<SessionBackend> makeSessionBackend(A app) throws Exception {
    return Maybe.<SessionBackend>Nothing();
  }

  /** Default layout to use for page content. */
  public Html defaultLayout(Widget widget, HandlerData<A> hd) throws Exception {
    // The pending message is shown once, ahead of the widget's body.
    final Maybe<Html> message = hd.getMessage();
    return Html.PreEscaped("<!DOCTYPE html>\n<html><head><title>")
      .append(widget.title.isJust() ? widget.title.fromJust() : Html.Empty)
      .append(Html.PreEscaped("</title>")).append(widget.head)
      .append(Html.PreEscaped("</head><body>"))
      .append(message.isJust() ? Html.PreEscaped("<div>").append(message.fromJust())
          .append(Html.PreEscaped("</div>")) : Html.Empty)
      .append(widget.body).append(Html.PreEscaped("</body></html>"));
  }

  public static <A> TypedContent defaultErrorHandler(WebApp<A> webApp, ResponseError error, HandlerData<A> hd)
  throws Exception {
    // Compares NotFound by identity, so it must be a single shared instance.
    if(error == ResponseError.NotFound) {
      return TypedContent.textTypedContent("Not found");
    } else if(error instanceof ResponseError.BadMethod) {
      return TypedContent.textTypedContent(
          "Method "+((ResponseError.BadMethod) error).method+" not supported");
    } else {
      // Any error that is neither NotFound nor BadMethod is assumed to be InternalError; other
      // subclasses make this cast throw.
      Exception exc = ((ResponseError.InternalError) error).exception;
      // Only internal errors are logged, along with their exception.
      errorLog.log(Level.SEVERE, "Internal Server Error", exc);
      return TypedContent.textTypedContent("Internal Server Error");
    }
  }
}
