package dat.fw.example;

import dat.fw.util.Fun1E;
import dat.fw.util.IList;
import dat.fw.util.Maybe;
import dat.fw.util.Pair;
import dat.fw.web.app.Route;
import dat.fw.web.app.WebApp;
import dat.fw.web.content.TypedContent;
import dat.fw.web.dispatch.Dispatch;
import dat.fw.web.dispatch.Request;
import dat.fw.web.dispatch.Response;
import dat.fw.web.handler.HandlerData;
import dat.fw.web.html.Html;
import dat.fw.web.servlet.DispatchServlet;
import dat.fw.web.widget.Widget;

import java.net.InetSocketAddress;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example web app: a home page that links to /hello, which greets by a message and redirects
 * home. Start it with the README's command; the port comes from the "port" property.
 */
public class ExampleServlet extends DispatchServlet<String> {

    /**
     * Renders to no path segments and no parameters, so links and redirects to it come out as "/".
     */
    static final Route<String> HOME = new Route<String>() {
        public Pair<IList<String>, IList<Pair<String, String>>> render() {
            return Pair.Pair(IList.<String>Nil(), emptyParams);
        }
    };

    /**
     * Renders to the single segment "hello" with no parameters of its own; callers add parameters
     * when they render it.
     */
    static final Route<String> HELLO = new Route<String>() {
        public Pair<IList<String>, IList<Pair<String, String>>> render() {
            return Pair.Pair(IList.mk1("hello"), emptyParams);
        }
    };

    @Override
    public String makeApp(ServletContext context) {
        // Handlers read this value through getApp, and the home handler uses it as the page title.
        return "dat.fw example";
    }

    @Override
    public Dispatch<String> getDispatch() {
        // A new Dispatch and WebApp are built on each call, and the two handler fields below
        // belong to that instance.
        return new Dispatch<String>(new WebApp<String>()) {
            final Fun1E<HandlerData<String>, TypedContent> home =
                new Fun1E<HandlerData<String>, TypedContent>() {
                    public TypedContent call(HandlerData<String> hd) throws Exception {
                        // The test expects the result "/hello?name=World": the route's segment
                        // followed by the extra parameter pair.
                        String link = hd.getUrlRenderParams().apply(HELLO,
                                IList.mk1(Pair.Pair("name", "World")));
                        // The link goes through Html.Text so it is escaped inside the attribute,
                        // while the fixed markup around it is PreEscaped and written as is.
                        Widget page = Html.PreEscaped("<h1>Welcome</h1><p><a href=\"")
                                .append(Html.Text(link))
                                .append(Html.PreEscaped("\">Say hello</a></p>"))
                                .toWidget().setTitle(hd.getApp());
                        // defaultLayout wraps the widget into a full page, which also places any
                        // pending message before the body.
                        return Html.ToTypedContent_Html.toTypedContent(
                                sup_WebApp.defaultLayout(page, hd));
                    }
                };

            final Fun1E<HandlerData<String>, TypedContent> hello =
                new Fun1E<HandlerData<String>, TypedContent>() {
                    public TypedContent call(HandlerData<String> hd) throws Exception {
                        Maybe<String> name = hd.lookupParam("name");
                        // Without a "name" parameter the greeting falls back to "stranger"; the
                        // message is kept in the session until a later page shows it.
                        hd.setMessage("Hello, " + (name.isJust() ? name.fromJust() : "stranger") + "!");
                        // The redirect answers 303 with Location "/", and the greeting appears on
                        // the home page that the browser loads next.
                        return hd.redirect(HOME);
                    }
                };

            @Override
            public Response dispatch(Env<String> env, Request request) throws Exception {
                IList<String> path = request.pathInfo();
                // Starts from the not-found handler so any path other than the two known ones
                // stays unmatched.
                Fun1E<HandlerData<String>, TypedContent> handler = notFoundHandler;
                // An empty path list means the root; a path counts as hello only when it has
                // exactly one segment, so "/hello/x" is not found.
                if (path.isNil())
                    handler = home;
                else if (path.length() == 1 && path.head().equals("hello"))
                    handler = hello;
                // Only known pages check the method, so a POST to an unknown path still gets not
                // found rather than 405.
                if (handler != notFoundHandler && !request.method().equals("GET"))
                    handler = badMethodHandler;
                return dispatchHandler(env, handler, request);
            }
        };
    }

    public static void main(String[] args) throws Exception {
        // Reads the "port" system property and falls back to 8080; a non-numeric value throws
        // NumberFormatException before the server is built.
        int port = Integer.parseInt(System.getProperty("port", "8080"));
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        // Sessions are switched on because the hello handler's message is carried to the next
        // request in the servlet session.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(ExampleServlet.class, "/*");
        server.setHandler(context);
        server.start();
        System.out.println("Serving on http://127.0.0.1:" + port + "/");
        // Blocks the calling thread until the server stops, so main does not return while serving.
        server.join();
    }
}
