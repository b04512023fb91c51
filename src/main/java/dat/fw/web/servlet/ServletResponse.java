package dat.fw.web.servlet;

import dat.fw.web.dispatch.Response;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Response type for servlet-provided operations.
 */
public abstract class ServletResponse extends Response {
    /**
     * This <strong>must</strong> set the response status, headers, and write
     * content via getOutputStream(), using the provided request/response
     * parameters.
     */
    public abstract void run(HttpServletRequest servletreq, 
            HttpServletResponse servletresp) throws Exception;
}
