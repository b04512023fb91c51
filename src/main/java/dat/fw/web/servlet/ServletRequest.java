/*
 * Adapts a servlet container's HttpServletRequest to the framework's Request, read by
 * DispatchServlet when it dispatches each call. Path segments and both parsed query-string forms
 * are computed lazily on first use and cached in fields, so later calls return the same lists.
 * setPathInfo never mutates the receiver; it returns a copy that shares the wrapped request and
 * caches but carries new segments, which is how DispatchServlet passes the cleaned path on.
 */
package dat.fw.web.servlet;

import dat.fw.util.IList;
import dat.fw.util.Maybe;
import dat.fw.util.Pair;
import dat.fw.web.dispatch.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of Request, for use with HttpServletRequest.
 * <p>
 * This is used internally by DispatchServlet; don't use it directly.
 * </p>
 */
public class ServletRequest extends Request {
    public final HttpServletRequest servReq;
    /**
     * Null until pathInfo() or a copy made by setPathInfo fills it.
     */
    private IList<String> pathInfoSegs;
    private IList<Pair<String,Maybe<String>>> parsedQSMb;
    private IList<Pair<String,String>> parsedQS;
    
    public ServletRequest(HttpServletRequest servReq) {
        this.servReq = servReq;
    }
    
    /**
     * Copies the caches too, so the copy does not reparse anything already parsed.
     */
    private ServletRequest(ServletRequest other) {
        this.servReq = other.servReq;
        this.pathInfoSegs = other.pathInfoSegs;
        this.parsedQS = other.parsedQS;
        this.parsedQSMb = other.parsedQSMb;
    }

    @Override
    public String method() {
        return servReq.getMethod();
    }

    @Override
    public String version() {
        return servReq.getProtocol();
    }

    @Override
    public String rawPathInfo() {
        // Servlet path and path info are joined, so the result covers the whole path under the
        // context, e.g. "/app" plus "/a/b" gives "/app/a/b".
        String path = servReq.getServletPath();
        String pinfo = servReq.getPathInfo();
        if (pinfo != null)
            path = path + pinfo;
        return path;
    }

    @Override
    public IList<String> pathInfo() {
        if (pathInfoSegs == null) {
            // The first character, expected to be the leading slash, is dropped; the limit of -1
            // keeps trailing empty segments, so "/a/b/" yields "a", "b", "".
            pathInfoSegs = IList.fromArray(rawPathInfo().substring(1).split("/", -1));
        }
        return pathInfoSegs;
    }

    @Override
    public Request setPathInfo(IList<String> pieces) {
        // The receiver keeps its own segments; only the copy sees the new pieces.
        ServletRequest copy = new ServletRequest(this);
        copy.pathInfoSegs = pieces;
        return copy;
    }

    /**
     * Result is still URL-encoded; split and decode it yourself as needed.
     */
    @Override
    public Maybe<String> rawQueryString() {
        String qs = servReq.getQueryString();
        if (qs == null)
            return Maybe.Nothing();
        return Maybe.Just(qs);
    }
    
    @Override
    public IList<Pair<String,Maybe<String>>> queryStringMb() {
        if (parsedQSMb == null) {
            Maybe<String> rqs = rawQueryString();
            IList<Pair<String,Maybe<String>>> pitems = IList.Nil();
            
            if (rqs.isJust()) {
                String pname;
                Maybe<String> pvalue;
                String enc = "UTF-8";
                // The limit of -1 keeps empty items, so "a&&b" also yields an entry with an empty
                // name.
                String[] items = rqs.fromJust().split("&", -1);
                try {
                    for (String item : items) {
                        // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
                        int eqi = item.indexOf('=');
                        if (eqi == -1) {
                            pname  = URLDecoder.decode(item, enc);
                            pvalue = Maybe.Nothing();
                        }
                        else {
                            pname  = URLDecoder.decode(item.substring(0,eqi), enc);
                            pvalue = Maybe.Just(URLDecoder.decode(item.substring(eqi + 1), enc));
                        }
                        // Items are consed onto the front, so the list is reversed below to
                        // restore query order.
                        pitems = IList.Cons(Pair.Pair(pname, pvalue), pitems);
                    }
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e); /* we only use UTF-8, which is required to exist */
                }
            }
            
            // For "x&y=1" this gives (x, Nothing) then (y, Just "1").
            parsedQSMb = IList.reverse(pitems);
        }
        return parsedQSMb;
    }

    @Override
    public IList<Pair<String,String>> queryString() {
        if (parsedQS == null) {
            Maybe<String> rqs = rawQueryString();
            IList<Pair<String,String>> pitems = IList.Nil();
            
            if (rqs.isJust()) {
                String pname;
                String pvalue;
                String enc = "UTF-8";
                String[] items = rqs.fromJust().split("&", -1);
                try {
                    for (String item : items) {
                        int eqi = item.indexOf('=');
                        if (eqi == -1) {
                            pname  = URLDecoder.decode(item, enc);
                            // Unlike queryStringMb, an item with no '=' gets an empty value, so
                            // "x" and "x=" read the same here.
                            pvalue = "";
                        }
                        else {
                            pname  = URLDecoder.decode(item.substring(0,eqi), enc);
                            pvalue = URLDecoder.decode(item.substring(eqi + 1), enc);
                        }
                        pitems = IList.Cons(Pair.Pair(pname, pvalue), pitems);
                    }
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e); /* we only use UTF-8, which is required to exist */
                }
            }
            
            parsedQS = IList.reverse(pitems);
        }
        return parsedQS;
    }

    @Override
    public IList<String> getParameterValues(String name) {
        // Goes through the container's own parameter parsing rather than the query-string parsing
        // above; an absent name becomes an empty list.
        String[] vals = servReq.getParameterValues(name);
        if (vals == null)
            return IList.Nil();
        return IList.fromArray(vals);
    }
}
