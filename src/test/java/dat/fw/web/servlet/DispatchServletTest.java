/*
 * Starts one Jetty server on a free local port before the tests, with two contexts, and stops it
 * after. The static fields are shared by every test and by the servlet code: a list of log records
 * from the WebApp logger, the session store used by the custom app, and two one-shot latches used
 * by the session test. TestServlet dispatches on the first path segment, and its handle method
 * gives each test page its own behaviour. The static helpers open connections without following
 * redirects, read bodies and pull out cookies. The example servlet's test also calls these
 * helpers.
 */
package dat.fw.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dat.fw.util.Fun1E;
import dat.fw.util.Fun2E;
import dat.fw.util.IList;
import dat.fw.util.Maybe;
import dat.fw.util.Pair;
import dat.fw.web.app.Route;
import dat.fw.web.app.WebApp;
import dat.fw.web.content.Content;
import dat.fw.web.content.TypedContent;
import dat.fw.web.dispatch.Dispatch;
import dat.fw.web.dispatch.PlainResponse;
import dat.fw.web.dispatch.Request;
import dat.fw.web.dispatch.Response;
import dat.fw.web.dispatch.SessionBackend;
import dat.fw.web.dispatch.SessionMap;
import dat.fw.web.handler.HandlerData;
import dat.fw.web.handler.ResponseError;
import dat.fw.web.html.Html;
import dat.fw.web.html.template.HtmlBuilder;
import dat.fw.web.widget.Widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves TestServlet in Jetty, with the default WebApp at "/" and a customised one at "/custom",
 * and sends it real requests.
 */
public class DispatchServletTest {

    /**
     * Set once in start and shared by all tests.
     */
    static Server server;
    static int port;
    /**
     * Filled by the log handler added in start; a test clears it before it checks which exception
     * was logged.
     */
    static final List<LogRecord> logged = new ArrayList<LogRecord>();
    /**
     * Session maps for customApp keyed by the "sid" parameter; the test reads it directly to see
     * what was saved.
     */
    static final Map<String, SessionMap> store = new HashMap<String, SessionMap>();
    /**
     * Each latch counts down once only: entered signals that a waiting request is inside the
     * handler, and release lets it finish.
     */
    static final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);

    /**
     * Builds a fixed Route whose render always returns the given segments and parameters.
     */
    static Route<String> route(final IList<String> segs, final IList<Pair<String, String>> params) {
        return new Route<String>() {
            public Pair<IList<String>, IList<Pair<String, String>>> render() {
                return Pair.Pair(segs, params);
            }
        };
    }

    /**
     * Renders as "/a/b" with its own parameter r=1; extra redirect parameters come after it.
     */
    static final Route<String> AB = route(IList.mkIList("a", "b"), IList.mk1(Pair.Pair("r", "1")));
    static final Route<String> OTHER = route(IList.mk1("other"), Route.emptyParams);

    /** Error handler that fails on NotFound, route override for OTHER, sessions kept in store. */
    static final WebApp<String> customApp = new WebApp<String>() {
        // A NotFound error makes the error handler throw, which exercises the fallback for a
        // failing error handler; other errors get plain text starting with "custom ".
        public TypedContent errorHandler(ResponseError error, HandlerData<String> hd) {
            if (error == ResponseError.NotFound)
                throw new IllegalStateException("handler down");
            return TypedContent.textTypedContent("custom " + error);
        }

        // Only OTHER is overridden, and the override is used as is without the context path; every
        // other route takes the normal rendering.
        public Maybe<String> urlRenderOverride(String app, Route<String> route) {
            return route == OTHER ? Maybe.Just("/over") : Maybe.<String>Nothing();
        }

        public Maybe<SessionBackend> makeSessionBackend(String app) {
            return Maybe.<SessionBackend>Just(new SessionBackend() {
                // Requests without a "sid" parameter all share the one entry keyed by the empty
                // string.
                public Pair<SessionMap, Fun2E<SessionMap, Response, Response>> loadSession(Request r) {
                    IList<String> sid = r.getParameterValues("sid");
                    final String key = sid.isNil() ? "" : sid.head();
                    // Values are copied into a new map, so changes made while handling do not
                    // touch the stored map until the save step runs.
                    SessionMap map = new SessionMap();
                    if (store.containsKey(key))
                        map.putAll(store.get(key));
                    // The save step gets the final session map and the response, stores the map
                    // under the same key and hands the response back unchanged.
                    return Pair.Pair(map, new Fun2E<SessionMap, Response, Response>() {
                        public Response call(SessionMap saved, Response resp) {
                            store.put(key, saved);
                            return resp;
                        }
                    });
                }
            });
        }
    };

    /**
     * Takes the WebApp from its constructor so the two contexts can differ only in their app
     * customisation.
     */
    static class TestServlet extends DispatchServlet<String> {
        final WebApp<String> webApp;

        TestServlet(WebApp<String> webApp) {
            this.webApp = webApp;
        }

        public String makeApp(ServletContext context) {
            return "app";
        }

        public Dispatch<String> getDispatch() {
            return new Dispatch<String>(webApp) {
                public Response dispatch(Env<String> env, final Request request) throws Exception {
                    // The page is the first path segment, or "" at the root; any later segments
                    // are ignored, so "/params/p" still selects "params".
                    final String page = request.pathInfo().isNil() ? "" : request.pathInfo().head();
                    Fun1E<HandlerData<String>, TypedContent> handler =
                            new Fun1E<HandlerData<String>, TypedContent>() {
                        public TypedContent call(HandlerData<String> hd) throws Exception {
                            return handle(page, request, hd);
                        }
                    };
                    // Only "getonly" checks the method; every other page answers any method.
                    if (page.equals("getonly") && !request.method().equals("GET"))
                        handler = badMethodHandler;
                    return dispatchHandler(env, handler, request);
                }

                TypedContent handle(String page, Request r, HandlerData<String> hd) throws Exception {
                    if (page.equals("") || page.equals("getonly"))
                        return TypedContent.textTypedContent("home");
                    if (page.equals("html"))
                        return Html.ToTypedContent_Html.toTypedContent(Html.PreEscaped("<b>")
                                .append(Html.Text("a&b")).append(Html.PreEscaped("</b>")));
                    if (page.equals("fail"))
                        throw new IllegalStateException("boom");
                    // The "to" parameter takes precedence over "other"; with neither, it redirects
                    // to AB with the extra parameter q containing a space.
                    if (page.equals("redir")) {
                        if (hd.lookupParam("to").isJust())
                            return hd.redirect(hd.lookupParam("to").fromJust());
                        if (hd.lookupParam("other").isJust())
                            return hd.redirect(OTHER);
                        return hd.redirect(AB, IList.mk1(Pair.Pair("q", "a b")));
                    }
                    if (page.equals("sess")) {
                        if (hd.lookupParam("set").isJust())
                            hd.setSession("k", hd.lookupParam("set").fromJust());
                        if (hd.lookupParam("del").isJust())
                            hd.deleteSession("k");
                        // Blocks until the test releases it, for at most 5 seconds, so the test
                        // can send another request on the same session meanwhile.
                        if (hd.lookupParam("wait").isJust()) {
                            entered.countDown();
                            release.await(5, TimeUnit.SECONDS);
                        }
                        Maybe<String> v = hd.lookupSession("k");
                        return TypedContent.textTypedContent(v.isJust() ? v.fromJust() : "none");
                    }
                    if (page.equals("msg")) {
                        if (hd.lookupParam("m").isJust()) {
                            hd.setMessage(hd.lookupParam("m").fromJust());
                            return TypedContent.textTypedContent("set");
                        }
                        // Reading the message here is what shows it only once: the next request
                        // finds none.
                        Maybe<Html> m = hd.getMessage();
                        return TypedContent.textTypedContent(m.isJust() ? m.fromJust().render() : "none");
                    }
                    // Builds one line from single and multiple lookups, the decoded query pairs,
                    // the pairs with value-less keys kept bare, the raw query, the raw path and
                    // the protocol version.
                    if (page.equals("params")) {
                        String mb = "";
                        for (Pair<String, Maybe<String>> p : r.queryStringMb())
                            mb += p.c1 + (p.c2.isJust() ? "=" + p.c2.fromJust() : "") + ";";
                        return TypedContent.textTypedContent(hd.lookupParam("a").fromJust() + " "
                                + hd.lookupParams("a") + " " + r.queryString() + " " + mb + " "
                                + r.rawQueryString().fromJust() + " " + r.rawPathInfo() + " " + r.version());
                    }
                    // PlainResponse is the framework's own response type, so the status, extra
                    // header and body go through the normal output path.
                    if (page.equals("own") && hd.lookupParam("plain").isJust())
                        return hd.sendServerResponse(new PlainResponse(Response.Status.OK,
                                IList.mk1(Pair.Pair("X-Own", "yes")), Content.textContent("plain")));
                    if (page.equals("own"))
                        return hd.sendServerResponse(new ServletResponse() {
                            public void run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
                                // The ServletResponse writes 202 straight to the servlet response,
                                // which is what the client sees, even though getStatus reports OK.
                                resp.setStatus(202);
                                resp.getOutputStream().write("servlet".getBytes("UTF-8"));
                            }

                            public Status getStatus() {
                                return Status.OK;
                            }

                            public Response setStatus(Status news) {
                                return this;
                            }
                        });
                    if (page.equals("page")) {
                        Widget w = Html.Text("body").toWidget()
                                .append(Html.PreEscaped("<meta charset=\"utf-8\">").toWidgetHead())
                                .setTitle("T");
                        // defaultLayout adds the doctype, the head with title and head parts, and
                        // any pending message before the body.
                        return Html.ToTypedContent_Html.toTypedContent(sup_WebApp.defaultLayout(w, hd));
                    }
                    if (page.equals("tmpl"))
                        return Html.ToTypedContent_Html.toTypedContent(hd.withUrlRenderer(
                                new HtmlBuilder<Route<String>>() {
                            protected void run() {
                                append("a<b");
                                append(5);
                                append(Html.PreEscaped("<i>"));
                                appendRoute(AB);
                            }
                        }.get()));
                    // Pages not listed above fall through to not found; in the custom app this
                    // reaches the error handler that throws.
                    return notFoundHandler.call(hd);
                }
            };
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Catches records logged to the WebApp logger so a test can look at the exception behind a
        // 500.
        Logger.getLogger(WebApp.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // Port 0 lets the OS choose; the real port is read back after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // Both contexts turn on servlet sessions; the custom one keeps its values in the store
        // instead, so it sends no session cookie.
        new ServletContextHandler(contexts, "/", ServletContextHandler.SESSIONS)
                .addServlet(new ServletHolder(new TestServlet(new WebApp<String>())), "/*");
        new ServletContextHandler(contexts, "/custom", ServletContextHandler.SESSIONS)
                .addServlet(new ServletHolder(new TestServlet(customApp)), "/*");
        server.setHandler(contexts);
        server.start();
        // Only after start does the connector know the port it was given.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Sends one request, not following redirects; form, if given, is sent as the POST body. */
    static HttpURLConnection send(String method, String path, String cookie, String form) throws IOException {
        HttpURLConnection c = open("http://127.0.0.1:" + port + path, cookie);
        c.setRequestMethod(method);
        // Sending a form switches on output and sets the urlencoded content type so the server
        // parses the body as parameters.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return c;
    }

    public static HttpURLConnection open(String url, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so tests can read the 3xx status and Location header
        // themselves.
        c.setInstanceFollowRedirects(false);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        return c;
    }

    static HttpURLConnection get(String path, String cookie) throws IOException {
        return send("GET", path, cookie, null);
    }

    static String body(HttpURLConnection c) throws IOException {
        // HttpURLConnection throws from getInputStream for status 400 and above, so the body of an
        // error is read from the error stream.
        return read(c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream());
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads in 4 KB chunks until read returns no more bytes, then decodes the whole buffer as
        // UTF-8.
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    public static String cookie(HttpURLConnection c) {
        // Keeps only the name=value part before the first ';', which is the form a Cookie request
        // header needs.
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    static void assertAnswer(int code, String body, HttpURLConnection c) throws IOException {
        assertEquals(code, c.getResponseCode());
        assertEquals(body, body(c));
    }

    static void assertRedirect(int code, String location, HttpURLConnection c) throws IOException {
        assertEquals(code, c.getResponseCode());
        assertEquals(location, c.getHeaderField("Location"));
    }

    @Test
    public void servesEvaluatedAndStreamedContent() throws IOException {
        HttpURLConnection c = get("/", null);
        assertAnswer(200, "home", c);
        assertTrue(c.getContentType().startsWith("text/plain"));
        assertEquals("4", c.getHeaderField("Content-Length"));
        c = get("/html", null);
        assertAnswer(200, "<b>a&amp;b</b>", c);
        assertTrue(c.getContentType().startsWith("text/html"));
    }

    @Test
    public void blankSegmentsRedirectToCleanPath() throws IOException {
        // A GET with an empty segment or trailing slash gets 301 to the cleaned path, and the
        // query string is kept in its encoded form.
        assertRedirect(301, "/a/b?x=1%20y", get("/a//b/?x=1%20y", null));
        // A POST gets 307 instead, which keeps the method and body when the client follows it.
        assertRedirect(307, "/a", send("POST", "/a/", null, "p=1"));
        // The context path stays in front of the cleaned path.
        assertRedirect(301, "/custom/a", get("/custom/a/", null));
    }

    @Test
    public void errorsGiveTheirStatusAndText() throws IOException {
        assertAnswer(404, "Not found", get("/nope", null));
        // The 405 text names the method that was refused.
        assertAnswer(405, "Method POST not supported", send("POST", "/getonly", null, "p=1"));
        logged.clear();
        assertAnswer(500, "Internal Server Error", get("/fail", null));
        // The handler's exception is logged, while the client gets only the generic 500 text.
        assertEquals("boom", logged.get(0).getThrown().getMessage());
    }

    @Test
    public void appErrorHandlerIsUsedAndItsFailureGives500() throws IOException {
        // The custom error handler gets ResponseError values other than NotFound and sends back
        // the error's string form after "custom ".
        assertAnswer(405, "custom Method POST Not Allowed", send("POST", "/custom/getonly", null, "p=1"));
        HttpURLConnection c = get("/custom/nope", null);
        assertEquals(500, c.getResponseCode());
        // When the error handler itself throws, the response is a 500 whose body begins with this
        // fixed prefix.
        assertTrue(body(c).startsWith("Error on error handler:Internal Server Error: "));
    }

    @Test
    public void redirectsRenderUrlsAndRoutes() throws IOException {
        HttpURLConnection c = get("/redir?to=/x", null);
        assertRedirect(303, "/x", c);
        // The redirect also tells caches not to store it.
        assertEquals("no-cache, must-revalidate", c.getHeaderField("Cache-Control"));
        assertRedirect(303, "/other", get("/redir?other", null));
        // Rendering adds the context path, puts the route's own r=1 before the extra q, and
        // encodes the space as "+".
        assertRedirect(303, "/custom/a/b?r=1&q=a+b", get("/custom/redir", null));
        assertRedirect(303, "/over", get("/custom/redir?other", null));
    }

    @Test
    public void redirectGives302ToHttp10Client() throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // A raw socket is used so the request can declare HTTP/1.0.
        s.getOutputStream().write("GET /redir?to=/x HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
        String answer = read(s.getInputStream());
        s.close();
        // A client speaking HTTP/1.0 gets 302 instead of 303, because 303 is an HTTP/1.1 status;
        // the server still writes an HTTP/1.1 status line.
        assertTrue(answer, answer.startsWith("HTTP/1.1 302 ") && answer.contains("Location: /x\r\n"));
    }

    @Test
    public void servletSessionKeepsValuesUntilDeleted() throws Exception {
        HttpURLConnection c = get("/sess?set=v", null);
        assertAnswer(200, "v", c);
        // The servlet session cookie from the first answer ties the later requests to the same
        // session.
        final String cookie = cookie(c);
        assertAnswer(200, "v", get("/sess", cookie));
        // A request that is still running leaves the session's values to another one.
        Thread waiting = new Thread() {
            public void run() {
                try {
                    get("/sess?wait", cookie).getResponseCode();
                } catch (IOException e) {
                }
            }
        };
        waiting.start();
        // Waits until the blocked request is inside the handler before the concurrent request is
        // sent.
        entered.await(5, TimeUnit.SECONDS);
        assertAnswer(200, "v", get("/sess", cookie));
        release.countDown();
        waiting.join();
        // Deleting the key takes effect within the same request, and the next request also finds
        // it gone.
        assertAnswer(200, "none", get("/sess?del", cookie));
        assertAnswer(200, "none", get("/sess", cookie));
    }

    @Test
    public void appSessionBackendIsLoadedAndSaved() throws IOException {
        HttpURLConnection c = get("/custom/sess?sid=s1&set=w", null);
        assertAnswer(200, "w", c);
        // The app's own backend keeps the session, so the servlet sends no session cookie.
        assertNull(c.getHeaderField("Set-Cookie"));
        assertAnswer(200, "w", get("/custom/sess?sid=s1", null));
        // The save step stored the final map under the "sid" value.
        assertEquals("w", store.get("s1").get("k"));
    }

    @Test
    public void messageIsShownOnce() throws IOException {
        // The encoded "%3Chi%3E" arrives as "<hi>", and the message is rendered as escaped HTML,
        // so "<" becomes "&lt;".
        String cookie = cookie(get("/msg?m=%3Chi%3E", null));
        assertAnswer(200, "&lt;hi>", get("/msg", cookie));
        assertAnswer(200, "none", get("/msg", cookie));
    }

    @Test
    public void requestDataFromQueryAndForm() throws IOException {
        // The value-less "flag" becomes an empty value in the decoded pairs but stays bare in
        // queryStringMb; the raw query keeps "+" while the decoded one turns it into a space.
        assertAnswer(200, "1 [1, 2] [(a, 1), (a, 2), (flag, ), (e, x y)] a=1;a=2;flag;e=x y; "
                + "a=1&a=2&flag&e=x+y /params/p HTTP/1.1", get("/params/p?a=1&a=2&flag&e=x+y", null));
        // The form body's a=3 is seen by lookupParam and lookupParams, but queryString and the raw
        // query hold only the URL's "x".
        assertTrue(body(send("POST", "/params?x", null, "a=3")).startsWith("3 [3] [(x, )] x; x "));
    }

    @Test
    public void handlerSendsItsOwnResponse() throws IOException {
        HttpURLConnection c = get("/own?plain", null);
        assertAnswer(200, "plain", c);
        assertEquals("yes", c.getHeaderField("X-Own"));
        // The status written by the servlet response (202) is what reaches the client.
        assertAnswer(202, "servlet", get("/own", null));
    }

    @Test
    public void defaultLayoutGivesPageWithMessageOnce() throws IOException {
        String cookie = cookie(get("/msg?m=Saved", null));
        // The message div sits right after the body tag, before the widget body.
        String page = "<!DOCTYPE html>\n<html><head><title>T</title><meta charset=\"utf-8\"></head><body>%s"
                + "body</body></html>";
        assertAnswer(200, String.format(page, "<div>Saved</div>"), get("/page", cookie));
        // The message is used up by the first page, so the second page has an empty slot.
        assertAnswer(200, String.format(page, ""), get("/page", cookie));
    }

    @Test
    public void templateAppendsValuesAndRoutes() throws IOException {
        // Text is escaped, the number is written as text, PreEscaped markup is kept, and the route
        // becomes its URL; the root context adds no prefix.
        assertAnswer(200, "a&lt;b5<i>/a/b?r=1", get("/tmpl", null));
    }
}
