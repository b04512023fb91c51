package dat.fw.web.servlet;

import dat.fw.util.Either;
import dat.fw.util.Fun1E;
import dat.fw.util.Fun2E;
import dat.fw.util.IList;
import dat.fw.util.Maybe;
import dat.fw.util.Pair;
import dat.fw.web.app.WebApp;
import dat.fw.web.content.Content;
import dat.fw.web.dispatch.Dispatch;
import dat.fw.web.dispatch.PlainResponse;
import dat.fw.web.dispatch.Request;
import dat.fw.web.dispatch.Response;
import dat.fw.web.dispatch.SessionBackend;
import dat.fw.web.dispatch.SessionMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base class for servlets whose work is done in the framework's Dispatch
 * monad.
 * <p>
 * Derive from this servlet, supply a <code>makeApp</code> function (which
 * generates your application's app type from the servlet context), and
 * your main work is done.
 * <p>
 * Clean paths: if a request comes in with path segments that aren't what
 * <code>WebApp.cleanPath()</code> returns (e.g., a "." or ".." segment),
 * a "Moved Permanently" or "Temporary Redirect" response will get created; 
 * this is done using the query string (if present), plus the clean path 
 * segments (WebApp.joinPath() is used to get the actual path) as the 
 * redirect's location. That is, it won't redirect to the exact requested
 * URL, but clean it up appropriately.
 */
public abstract class DispatchServlet<A> extends HttpServlet {
    /**
     * Prefix used when storing attributes in the HttpSession. Session names
     * collected from a SessionMap are stored in the session with this prefix.
     */
    public static final String SESSION_PREFIX = "dat.fw.web.servlet.";

    
    /**
     * Your derived class provides this method, to generate your application's
     * app type from the servlet context. This is called during servlet
     * initialization; throwing an exception will cause the servlet to not
     * initialize.
     */
    public abstract A makeApp(ServletContext context) throws Exception;
    
    /**
     * Your derived class provides this method, which supplies the Dispatch
     * function for your application.
     */
    public abstract Dispatch<A> getDispatch();
    
    
    /**
     * Built once in init() and shared by every request thread, so it must hold no per-request
     * state.
     */
    private Fun1E<Request,Response> application;

    @Override
    public void init() throws ServletException {
        // Fetched before makeApp so the app and its session backend come from the same Dispatch
        // value.
        final Dispatch<A> dispatchFun = getDispatch();
        final ServletContext servContext = getServletContext();
        final A app;
        Maybe<SessionBackend> sessionBackend;
        try {
            app = makeApp(servContext);
            // A ServletException from makeApp or the backend factory is passed through unchanged;
            // any other exception is wrapped, so init fails and the servlet stays out of service.
            sessionBackend = dispatchFun.sup_WebApp.makeSessionBackend(app);
        }
        catch (ServletException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
        // With no backend from the app, sessions fall back to HttpSession attributes under
        // SESSION_PREFIX.
        if (sessionBackend.isNothing())
            sessionBackend = Maybe.<SessionBackend>Just(new ServletSessionBackend());
        
        final Dispatch.Env<A> dispatchEnv = new Dispatch.Env<A>(app, sessionBackend);
        
        application = new Fun1E<Request,Response>() {
            @Override
            public Response call(Request request) throws Exception {
                /*
                 * Check that path is clean (i.e., main path info is exactly
                 * equal to the result of applying WebApp.cleanPath to that
                 * info); if not, send a redirect response.
                 */
                Either<IList<String>,IList<String>> cleaned = 
                        dispatchFun.sup_WebApp.cleanPath(app, request.pathInfo());
                // Left carries the cleaned segments for a path that was not clean; Right is the
                // path to dispatch on.
                if (cleaned.isLeft()) {
                    return sendRedirect(dispatchFun.sup_WebApp, app, cleaned.fromLeft(), request);
                }
                else {
                    // The request handed on carries the cleaned segments, so handlers never see
                    // the raw split.
                    return dispatchFun.dispatch(dispatchEnv, 
                            request.setPathInfo(cleaned.fromRight()));
                }
            }
        };
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        process(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        process(request, response);
    }

    private void process(HttpServletRequest servletreq, HttpServletResponse servletresp)
        throws IOException, ServletException {
        try {
            Request request = new ServletRequest(servletreq);
            Response response = application.call(request);
            // Any response that is not a ServletResponse is cast to PlainResponse; a third
            // Response subtype would fail here with ClassCastException.
            if (response instanceof ServletResponse) {
                ((ServletResponse)response).run(servletreq, servletresp);
            }
            else {
                PlainResponse presp = (PlainResponse)response;
                // Status and headers are set before getOutputStream so they precede any body
                // bytes.
                servletresp.setStatus(presp.status.getStatusCode());
                for (Pair<String,String> h : presp.headers)
                    servletresp.addHeader(h.c1, h.c2);
                OutputStream output = servletresp.getOutputStream();
                // Only evaluated content has a known length; streamed Source content is written
                // without Content-Length.
                if (presp.content instanceof Content.Evaluated) {
                    byte[] bytes = ((Content.Evaluated)presp.content).bytes;
                    servletresp.setContentLength(bytes.length);
                    output.write(bytes);
                }
                else {
                    ((Content.Source)presp.content).writeTo.call(output);
                }
            }
        }
        catch (ServletException e) { throw e; }
        catch (IOException e)      { throw e; }
        catch (Exception e)        { throw new ServletException(
                "Error in processing request: " + e.getMessage(), e);
        }
    }
    
    
    /**
     * Builds a redirect response to the cleaned path, keeping the query
     * string if there is one.
     */
    private Response sendRedirect(WebApp<A> wafuns, A app, 
            IList<String> segments, Request req) throws Exception {
        // Only GET gets a permanent redirect; other methods get 307 so clients repeat the same
        // method and body.
        Response.Status status = req.method().equals("GET") ? 
                Response.Status.MOVED_PERMANENTLY :
                Response.Status.TEMPORARY_REDIRECT;
        IList<Pair<String,String>> emptyParams = IList.Nil();
        
        // The query string is appended raw, still URL-encoded, so it is not encoded twice.
        String dest = wafuns.joinPath(app, wafuns.appRoot(app, req), segments, emptyParams);
        if (req.rawQueryString().isJust())
            dest += "?" + req.rawQueryString().fromJust();
        
        return new PlainResponse(status, 
                IList.mkIList(Pair.Pair("Content-Type", "text/plain"),
                        Pair.Pair("Location", dest)),
                Content.textContent("Redirecting"));
    }
    
    
// -- Servlet dispatch backends --------------------------------------------
    
    static class ServletSessionBackend extends SessionBackend {
        @Override
        public Pair<SessionMap,Fun2E<SessionMap,Response,Response>> 
                loadSession(Request request_) {
            // Assumes the request came from this servlet; any other Request type throws
            // ClassCastException.
            final ServletRequest request = (ServletRequest)request_;
            final SessionMap session = new SessionMap();

            // getSession(false) keeps requests without a session from creating one just to read
            // it.
            HttpSession httpSes = request.servReq.getSession(false);
            if (httpSes != null) {
                Enumeration<String> e = httpSes.getAttributeNames();
                while (e.hasMoreElements()) {
                    String name = e.nextElement();
                    // Only prefixed attributes are treated as SessionMap entries; other attributes
                    // are left in place. Each value is cast to String.
                    if (name.startsWith(SESSION_PREFIX)) {
                        session.put(name.substring(SESSION_PREFIX.length()), 
                                (String)httpSes.getAttribute(name));
                    }
                }
            }
            // Entries stay in the HttpSession while the request runs; saveSession removes a
            // loaded key that is missing from the final map.
            final Set<String> loaded = new HashSet<String>(session.keySet());

            Fun2E<SessionMap,Response,Response> saveSession = 
                    new Fun2E<SessionMap,Response,Response>() {
                @Override
                public Response call(SessionMap finalSession, Response resp) {
                    for (String key : loaded) {
                        if (!finalSession.containsKey(key))
                            httpSes.removeAttribute(SESSION_PREFIX + key);
                    }
                    for (Map.Entry<String,String> e : finalSession.entrySet()) {
                        // getSession(true) is called only when there is an entry to store, so an
                        // empty final map creates no session.
                        request.servReq.getSession(true).setAttribute(
                                SESSION_PREFIX + e.getKey(), e.getValue());
                    }
                    return resp;
                }
            };

            return Pair.Pair(session, saveSession);
        }
    }
}
