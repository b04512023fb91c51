/*
 * Represents HTML as an immutable tree of text to escape, pre-escaped markup copied verbatim, and
 * appends of two subtrees. Rendering walks the tree left to right, escaping only Text leaves,
 * either into a String or, through ToContent_Html, straight into a UTF-8 byte stream. Html values
 * also act as widgets and convert to text/html typed content. The static initializer registers the
 * identity ToHtml instance for Html, so registry lookups for any Html subclass resolve to it.
 */
package dat.fw.web.html;

import dat.fw.util.Fun1E;
import dat.fw.util.Maybe;
import dat.fw.util.Monoid;
import dat.fw.web.content.Content;
import dat.fw.web.content.ToContent;
import dat.fw.web.content.ToTypedContent;
import dat.fw.web.content.TypedContent;
import dat.fw.web.widget.IsWidget;
import dat.fw.web.widget.IsWidgetBody;
import dat.fw.web.widget.IsWidgetHead;
import dat.fw.web.widget.Widget;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Html implements IsWidget, IsWidgetHead, IsWidgetBody {

	public static class Text extends Html {
		public final String text;
		public Text(String text) { this.text = text; }
	}
	
	public static class PreEscaped extends Html {
		public final String preEscaped;
		public PreEscaped(String preEscaped) { this.preEscaped = preEscaped; }
	}
	
	public static class Append extends Html {
		public final Html left, right;
		public Append(Html left, Html right) {
			this.left = left;
			this.right = right;
		}
	}
	
	/**
	 * Builds a new node without flattening, so a chain of appends makes a tree whose depth, and
	 * the recursion depth of rendering, grows with each append.
	 */
	public Html append(Html y) {
		return Append(this, y);
	}
	
	public Widget toWidget() {
		// Places this html in the widget body with an Empty head; toWidgetHead swaps the two.
		return new Widget(Maybe.Nothing(Html.class), Empty, this);
	}
	
	public Widget toWidgetHead() {
		return new Widget(Maybe.Nothing(Html.class), this, Empty);
	}
	
	public Widget toWidgetBody() { return toWidget(); }
	
	/**
	 * Renders to nothing and, being pre-escaped, is never passed through escaping.
	 */
	public static final Html Empty = PreEscaped("");
	
	public static Html Text(String text) {
		if (text == null) throw new NullPointerException("text");
		return new Text(text);
	}
	
	public static Html PreEscaped(String text) {
		if (text == null) throw new NullPointerException("text");
		return new PreEscaped(text);
	}
	
	public static Html Append(Html left, Html right) {
		if (left == null) throw new NullPointerException("left");
		if (right == null) throw new NullPointerException("right");
		return new Append(left, right);
	}

	public String render() {
		final StringBuilder buf = new StringBuilder();
		renderAux(buf);
		return buf.toString();
	}
	
	private void renderAux(StringBuilder buf) {
		// Any node that is neither PreEscaped nor Text is treated as Append; left is rendered
		// before right to keep order, e.g. Append(Text("a<"), PreEscaped("<b>")) gives a&lt;<b>.
		if (this instanceof PreEscaped) {
			buf.append(((PreEscaped)this).preEscaped);
			return;
		} else if (this instanceof Text) {
			buf.append(escapeString(((Text)this).text));
			return;
		} else {
			((Append)this).left.renderAux(buf);
			((Append)this).right.renderAux(buf);
		}
	}
	
	public static Monoid<Html> Monoid_Html = new Monoid<Html>() {
		
		public Html mempty() { return Html.Text(""); }
		
		public Html mappend(Html x, Html y) { return x.append(y); }
	};
	
	public static ToContent<Html> ToContent_Html = new ToContent<Html>() {
		
		public Content toContent(final Html html) {
			// Leaves become in-memory text directly; only Append trees are streamed through a
			// Source callback that writes each leaf as it is reached instead of building the whole
			// string first.
			if (html instanceof PreEscaped) {
				return Content.textContent(((PreEscaped)html).preEscaped);
			} else if (html instanceof Text) {
				return Content.textContent(escapeString(((Text)html).text));
			} else {
				return Content.Source(new Fun1E<OutputStream,Void>() {

					public Void call(OutputStream out) throws IOException {
						writeTo(html, out);
						return null;
					}});
			}
		}
		
		private void writeTo(Html html, OutputStream out) throws IOException {
			if (html instanceof PreEscaped) {
				// Encoded as UTF-8 to match the charset declared by ToTypedContent_Html.
				out.write(((PreEscaped)html).preEscaped.getBytes("utf-8"));
				return;
			} else if (html instanceof Text) {
				out.write(escapeString(((Text)html).text).getBytes("utf-8"));
				return;
			} else {
				writeTo(((Append)html).left, out);
				writeTo(((Append)html).right, out);
			}
		}
	};

	/**
	 * Only double quote, ampersand and less-than are replaced, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&#34;c&#34;.
	 */
	private static String escapeString(String text) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '"':
				result.append("&#34;");
				break;
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			default:
				result.append(ch);
			}
		}
		return result.toString();
	}

	public static ToTypedContent<Html> ToTypedContent_Html = new ToTypedContent<Html>(ToContent_Html) {
		
		public TypedContent toTypedContent(Html html) {
			// The declared charset matches the UTF-8 bytes writeTo produces.
			return new TypedContent(
						"text/html; charset=utf-8", 
						sup_ToContent.toContent(html));
		}};
		
	public static ToHtml<Html> ToHtml_Html = new ToHtml<Html>() {
		
		public Html toHtml(Html x) { return x; }};

	static {
		ToHtml.registerInst(Html.class, ToHtml_Html);
	}
}
