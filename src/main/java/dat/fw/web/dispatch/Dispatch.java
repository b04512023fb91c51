/*
 * Runs one request through a handler and turns its outcome into a Response. The concrete dispatch
 * picks a handler and calls dispatchHandler, which loads the session, builds a URL renderer, runs
 * the handler with status OK, then hands the final session map and response to the session's save
 * function. Errors are routed to WebApp.errorHandler, run as a second handler whose own fallback
 * is safeErrorHandler.
 */
package dat.fw.web.dispatch;

import dat.fw.util.Either;
import dat.fw.util.Fun1E;
import dat.fw.util.Fun2;
import dat.fw.util.Fun2E;
import dat.fw.util.Fun3E;
import dat.fw.util.IList;
import dat.fw.util.Maybe;
import dat.fw.util.Pair;
import dat.fw.web.app.Route;
import dat.fw.web.app.WebApp;
import dat.fw.web.content.Content;
import dat.fw.web.content.TypedContent;
import dat.fw.web.handler.HandlerContentException;
import dat.fw.web.handler.HandlerData;
import dat.fw.web.handler.ResponseError;

public abstract class Dispatch<A> {

  /**
   * Supplies the URL override, app root, path joining and error handler used while running a
   * request.
   */
  final public WebApp<A> sup_WebApp;

  public static class Env<A> {
    final public A app;
    /**
     * When Nothing, no session is loaded or saved for any request.
     */
    final public Maybe<SessionBackend> sessionBackend;
    public Env(A app, Maybe<SessionBackend> sessionBackend) {
      this.app = app;
      this.sessionBackend = sessionBackend;
    }
  }

  /**
   * Construct a dispatch from a web application.
   */
  protected Dispatch(WebApp<A> webApp) {
    this.sup_WebApp = webApp;
  }

  /**
   * Dispatch a request.
   */
  public abstract Response dispatch(final Env<A> env, final Request request) throws Exception;

  protected Response dispatchHandler(final Env<A> env,
      final Fun1E<HandlerData<A>, TypedContent> rhandler,
      final Request request) throws Exception {
    // The initial session map, plus a function that receives the final map and the response and
    // returns the response to send.
    final Pair<SessionMap, Fun2E<SessionMap, Response, Response>> session;
    if (env.sessionBackend.isNothing()) {
      // Without a backend each request gets a fresh empty map and the save step returns the
      // response unchanged, so session writes are dropped when the request ends.
      Fun2E<SessionMap, Response, Response> dontSave;
      dontSave = new Fun2E<SessionMap, Response, Response>() {
        public Response call(SessionMap _map, Response r) {
          return r;
        }
      };
      session = Pair.Pair(new SessionMap(), dontSave);
    } else {
      session = env.sessionBackend.fromJust().loadSession(request);
    }
    Fun2<Route<A>, IList<Pair<String, String>>, String> urlRender;
    // An override from the WebApp wins; otherwise the route's own parameters are followed by the
    // caller's and joined onto the app root, e.g. root /ctx, segments a and b, one parameter x=1
    // gives /ctx/a/b?x=1.
    urlRender = new Fun2<Route<A>, IList<Pair<String, String>>, String>() {
      public String apply(Route<A> route, IList<Pair<String, String>> params) {
        final Maybe<String> override = sup_WebApp.urlRenderOverride(env.app, route);
        if (override.isNothing()) {
          final String root = sup_WebApp.appRoot(env.app, request);
          Pair<IList<String>, IList<Pair<String, String>>> rseg_params = route.render();
          return sup_WebApp.joinPath(env.app, root, rseg_params.c1,
              rseg_params.c2.append(params));
        } else {
          return override.fromJust();
        }
      }
    };
    Fun3E<ResponseError, Request, SessionMap, Pair<Response, SessionMap>> onError;
    // Runs WebApp.errorHandler as another handler, with the error's status and safeErrorHandler as
    // fallback, so a failure inside the error handler stops there instead of looping back here.
    onError = new Fun3E<ResponseError, Request, SessionMap, Pair<Response, SessionMap>>() {
      public Pair<Response, SessionMap> call(final ResponseError err, final Request request,
          final SessionMap session) throws Exception {
        RunHandlerEnv<A> safe_rhenv = new RunHandlerEnv<A>(env.app, urlRender, err.getStatus(),
            safeErrorHandler);
        return runHandler(safe_rhenv, new Fun1E<HandlerData<A>, TypedContent>() {
          public TypedContent call(HandlerData<A> hd) throws Exception {
            return sup_WebApp.errorHandler(err, hd);
          }
        }, request, session);
      }
    };
    RunHandlerEnv<A> rhenv = new RunHandlerEnv<A>(env.app, urlRender, Response.Status.OK, onError);
    // The session map is threaded through runHandler so changes made by the handler, or the error
    // handler, reach the save step.
    Pair<Response, SessionMap> resp_sess = runHandler(rhenv, rhandler, request, session.c1);
    // Saving happens once, on the final map and response, including error responses.
    return session.c2.call(resp_sess.c2, resp_sess.c1);
  }

  /**
   * Last-resort 500 plain-text response naming the error; it calls no WebApp method.
   */
  private static Fun3E<ResponseError, Request, SessionMap, Pair<Response, SessionMap>> safeErrorHandler =
    new Fun3E<ResponseError, Request, SessionMap, Pair<Response, SessionMap>>() {
      public Pair<Response, SessionMap> call(
          ResponseError err, Request request, SessionMap session) throws Exception {
        TypedContent tc = TypedContent.textTypedContent("Error on error handler:" + err.toString());
        Response response =
          PlainResponse.mkContent(Response.Status.INTERNAL_SERVER_ERROR, tc.type, tc.content);
        return Pair.Pair(response, session);
      }
  };

  /**
   * What one handler run needs: defaultStatus is applied to successful content, and onError
   * receives any ResponseError raised.
   */
  public static class RunHandlerEnv<A> {
    final public A app;
    final public Fun2<Route<A>, IList<Pair<String, String>>, String> urlRender;
    final public Response.Status defaultStatus;
    final public Fun3E<ResponseError, Request, SessionMap, Pair<Response, SessionMap>> onError;
    RunHandlerEnv(A app,
        Fun2<Route<A>, IList<Pair<String, String>>, String> urlRender,
        Response.Status defaultStatus,
        Fun3E<ResponseError, Request, SessionMap, Pair<Response, SessionMap>> onError) {
      this.app = app;
      this.urlRender = urlRender;
      this.defaultStatus = defaultStatus;
      this.onError = onError;
    }
  }

  /**
   * Calls the handler and sorts its outcome into content, error, redirect or prebuilt response.
   */
  private static <A> Pair<Response, SessionMap> runHandler(final RunHandlerEnv<A> rhenv,
      Fun1E<HandlerData<A>, TypedContent> rhandler, final Request request, final SessionMap session)
      throws Exception {
    final HandlerData<A> hdata = new HandlerData<A>(rhenv, request, session);
    Either<HandlerContentException, TypedContent> result;
    try {
      TypedContent tc = rhandler.call(hdata);
      result = Either.<HandlerContentException, TypedContent>Right(tc);
    } catch (HandlerContentException hce) {
      result = Either.<HandlerContentException, TypedContent>Left(hce);
    } catch (Exception e) {
      HandlerContentException hce = new HandlerContentException.Error(new ResponseError.InternalError(e));
      result = Either.<HandlerContentException, TypedContent>Left(hce);
    }
    // Read after the handler ran, since the handler may have replaced the map held in hdata.
    final SessionMap finalSession = hdata.session;
    if (result instanceof Either.Right) {
      final TypedContent tc = result.fromRight();
      final Response resp = PlainResponse.mkContent(rhenv.defaultStatus, tc.type, tc.content);
      return Pair.Pair(resp, finalSession);
    } else {
      final HandlerContentException hce = result.fromLeft();
      if (hce instanceof HandlerContentException.Error) {
        return rhenv.onError.call(((HandlerContentException.Error) hce).error, request, finalSession);
      } else if (hce instanceof HandlerContentException.Redirect) {
        HandlerContentException.Redirect redir = (HandlerContentException.Redirect) hce;
        IList<Pair<String, String>> headers;
        // Only a permanent redirect may be cached; any other status gets no-cache and an Expires
        // in the past.
        if (redir.status.equals(Response.Status.MOVED_PERMANENTLY)) {
          headers = IList.<Pair<String, String>>Nil();
        } else {
          headers = IList.<Pair<String, String>>mkIList(
              Pair.Pair("Cache-Control", "no-cache, must-revalidate"),
              Pair.Pair("Expires", "Thu, 01 Jan 1970 05:05:05 GMT"));
        }
        // Location comes first in the header list, and the body is empty.
        final Response resp = new PlainResponse(redir.status, IList.Cons(Pair.Pair("Location", redir.url), headers),
            Content.Empty);
        return Pair.Pair(resp, finalSession);
      } else {
        // The remaining case carries a ready response, sent as is, without defaultStatus.
        final Response resp = ((HandlerContentException.HCResponse) hce).response;
        return Pair.Pair(resp, finalSession);
      }
    }
  }

  /**
   * Ready-made handlers a concrete dispatch can pass to dispatchHandler when no route matches or
   * the method is unsupported; both delegate to HandlerData.
   */
  protected final Fun1E<HandlerData<A>, TypedContent> notFoundHandler =
    new Fun1E<HandlerData<A>, TypedContent>() {
      public TypedContent call(HandlerData<A> hd) throws Exception {
        return hd.notFound();
      }
  };

  protected final Fun1E<HandlerData<A>, TypedContent> badMethodHandler =
    new Fun1E<HandlerData<A>, TypedContent>() {
      public TypedContent call(HandlerData<A> hd) throws Exception {
        return hd.badMethod();
      }
  };
}
