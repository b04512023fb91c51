/*
 * Gives a request handler the application value, URL rendering, request parameters and a mutable
 * session. A one-shot flash message is kept in the session as rendered HTML and removed when read.
 * notFound, badMethod, the redirect methods and sendServerResponse never return normally; each
 * throws a HandlerContentException subclass, and their free return type B lets a call stand in any
 * expression position.
 */
package dat.fw.web.handler;

import dat.fw.util.Fun;
import dat.fw.util.Fun2;
import dat.fw.util.IList;
import dat.fw.util.Maybe;
import dat.fw.util.Pair;
import dat.fw.web.app.Route;
import dat.fw.web.dispatch.Dispatch;
import dat.fw.web.dispatch.Request;
import dat.fw.web.dispatch.Response;
import dat.fw.web.dispatch.SessionMap;
import dat.fw.web.html.Html;

public class HandlerData<A> {

	protected final Dispatch.RunHandlerEnv<A> rhenv;
	protected final Request request;
	public SessionMap session;
	/**
	 * Session key shared by setMessage, which writes it, and getMessage, which reads and then
	 * deletes it.
	 */
	private static final String MESSAGE_SESSION_KEY = "__MSG";
	public HandlerData(Dispatch.RunHandlerEnv<A> rhenv, Request request, SessionMap session) {
		this.rhenv = rhenv;
		this.request = request;
		this.session = session;
	}

	public final A getApp() { return rhenv.app; }
	
	public final Fun2<Route<A>, IList<Pair<String,String>>, String> getUrlRenderParams() {
		return rhenv.urlRender;
	}
	
	/**
	 * Wraps urlRender with an empty parameter list so a route renders with no query string; that
	 * list is made once per returned function and reused on each call.
	 */
	public final Fun<Route<A>, String> getUrlRender() {
		return new Fun<Route<A>,String>() {
			IList<Pair<String,String>> emptyps = IList.<Pair<String,String>>Nil();
			public String apply(Route<A> route) { 
				return HandlerData.this.rhenv.urlRender.apply(route, emptyps);
			}
		};
	}
	
	/**
	 * When a parameter repeats, only its first value is returned; when it is absent, Nothing.
	 */
	public final Maybe<String> lookupParam(String name) {
		final IList<String> vals = lookupParams(name);
		return vals.isNil() ? Maybe.<String>Nothing() : Maybe.<String>Just(vals.head()); 
	}
		
	public final IList<String> lookupParams(String name) {
		return this.request.getParameterValues(name);
	}
	
	public final Maybe<String> lookupSession(String name) {
		return session.lookup(name);
	}
	
	public final void setSession(String name, String value) {
		// Rejected here so this method never stores null in the session.
		if(value == null) throw new NullPointerException("value");
		session.put(name, value);
	}
	
	public final void deleteSession(String name) {
		session.remove(name);
	}
	
	public final void setMessage(Html html) {
		// The HTML is rendered to a string at storing time, so Text parts are escaped now rather
		// than when the message is read.
		setSession(MESSAGE_SESSION_KEY, html.render());
	}
	
	public final void setMessage(String text) {
		setMessage(Html.Text(text));
	}
	
	public final Maybe<Html> getMessage() {
		Maybe<String> str = lookupSession(MESSAGE_SESSION_KEY);
		if (str.isNothing()) {
			return Maybe.<Html>Nothing();
		} else {
			// Wrapped as PreEscaped because setMessage already rendered and escaped the string;
			// wrapping it as Text would escape it twice, turning &lt; into &amp;lt;.
			Html html = Html.PreEscaped(str.fromJust());
			// Deleting after reading makes the message show once; a second call in the same
			// session returns Nothing.
			deleteSession(MESSAGE_SESSION_KEY);
			return Maybe.Just(html);
		}
	}
	
	public final <O> O withUrlRenderer(Fun<Fun2<Route<A>,IList<Pair<String,String>>,String>,O> f) throws Exception {
		return f.apply(rhenv.urlRender);
	}
	
	public final <B> B notFound() throws HandlerContentException {
		throw new HandlerContentException.Error(ResponseError.NotFound);
	}
	
	public final <B> B badMethod() throws HandlerContentException {
		throw new HandlerContentException.Error(new ResponseError.BadMethod(request.method()));
	}
	
	public final <B> B redirect(String url) throws HandlerContentException {
		Response.Status status;
		// HTTP/1.0 clients get 302 Found because 303 See Other is only defined from HTTP/1.1;
		// every other version string gets See Other.
		if(request.version().equals("HTTP/1.0")) {
			status = Response.Status.FOUND;	
		} else {
			status = Response.Status.SEE_OTHER;
		}
		throw new HandlerContentException.Redirect(status, url);
	}
	
	public final <B> B redirect(Route<A> route) throws HandlerContentException {
		// Renders the route with no query parameters, then takes the version-dependent redirect
		// path above.
		return redirect(getUrlRender().apply(route));
		
	}
	
	public final <B> B redirect(Route<A> route, IList<Pair<String,String>> params) throws HandlerContentException {
		return redirect(getUrlRenderParams().apply(route, params));
		
	}
	
	public final <B> B sendServerResponse(Response response) throws HandlerContentException {
		throw new HandlerContentException.HCResponse(response);
	}
	
}
