/*
 * Base for templates whose run method appends HTML pieces into an accumulator. get supplies the
 * URL renderer, starts the accumulator at Empty, runs the template once and caches the result.
 * Append helpers convert values through an explicit or registry-found ToHtml instance, and
 * appendRoute adds a route URL with no query parameters as escaped text.
 */
package dat.fw.web.html.template;

import dat.fw.util.Fun;
import dat.fw.util.Fun2;
import dat.fw.util.IList;
import dat.fw.util.Pair;
import dat.fw.web.html.Html;
import dat.fw.web.html.ToHtml;

public abstract class HtmlBuilder<R> {
	
	/**
	 * Null until get starts a build, so the append helpers throw NullPointerException if called
	 * outside run.
	 */
	protected Html lastHtml;
	
	Fun2<R,IList<Pair<String,String>>,String> renderUrl;
	
	protected final void appendHtml(Html html) {
		lastHtml = lastHtml.append(html);
	}
	
	protected final void appendPreEscaped(String preEscaped) {
		appendHtml(Html.PreEscaped(preEscaped));
	}
	
	protected final <A> void append(ToHtml<A> conv, A obj) {
		if (obj == null) throw new NullPointerException("obj");
		appendHtml(conv.toHtml(obj));
	}
	
	@SuppressWarnings("unchecked")
	protected final <A> void append(A obj) {
		// Chooses the converter by runtime class, e.g. an Integer uses ToHtml_Integer; a null obj
		// fails at getClass before the null check in the overload it calls.
		append(ToHtml.instFor((Class<A>)obj.getClass()), obj);
	}
	
	protected final void appendRoute(R route) {
		IList<Pair<String,String>> noqs = IList.Nil();
		appendHtml(ToHtml.ToHtml_String.toHtml(renderUrl.apply(route, noqs)));
	}
	
	// Builds the html only once; later calls return the cached result.
	public final Html get(Fun2<R,IList<Pair<String,String>>,String> renderUrl) {
		if (renderUrl == null) throw new NullPointerException("renderUrl");
		if (lastHtml == null) {
			// The renderer is recorded only on the first call, so later calls with another
			// renderer still return html built with the first.
			this.renderUrl = renderUrl;
			lastHtml = Html.Empty;
			run();
		}
		return lastHtml;
	}
	
	public final Fun<Fun2<R,IList<Pair<String,String>>,String>,Html> get() {
		return new Fun<Fun2<R,IList<Pair<String,String>>,String>,Html>() {

			public Html apply(Fun2<R, IList<Pair<String,String>>,String> renderUrl) {
				return HtmlBuilder.this.get(renderUrl);
			}};
	}
	
	protected abstract void run();
}
