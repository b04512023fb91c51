/*
 * Checks the HTML value type and what is built on it: text is escaped only where it is Text and
 * not PreEscaped, and conversion to content gives evaluated bytes for a single leaf but a
 * streaming source for an appended tree. It also checks the ToHtml registry for lookup through
 * superclasses and for rejected lookups and duplicate registrations. Widgets are checked as a
 * monoid of head, body and title.
 */
package dat.fw.web.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dat.fw.web.content.Content;
import dat.fw.web.content.TypedContent;
import dat.fw.web.widget.Widget;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class HtmlTest {

	@Test
	public void renderEscapesTextOnly() throws Exception {
		Html html = Html.Text("a<b&\"c\">").append(Html.PreEscaped("<br>"));
		// The escaping covers <, & and " (as &#34;), but > is left as it is; PreEscaped markup is
		// never changed.
		assertEquals("a&lt;b&amp;&#34;c&#34;><br>", html.render());
		assertEquals("x<br>y", Html.Monoid_Html.mconcat(new Html[] {
				Html.Text("x"), Html.PreEscaped("<br>"), Html.Text("y") }).render());
	}

	@Test
	public void contentIsEvaluatedForLeafAndStreamedForTree() throws Exception {
		// A single Text leaf turns into Content.Evaluated holding UTF-8 bytes, so the cast would
		// fail if it were streamed.
		Content leaf = Html.ToContent_Html.toContent(Html.Text("é<"));
		assertArrayEquals("é&lt;".getBytes("UTF-8"), ((Content.Evaluated) leaf).bytes);
		// An appended Html becomes Content.Source, whose writeTo callback writes the rendered
		// UTF-8 text to a given stream.
		TypedContent tc = Html.ToTypedContent_Html.toTypedContent(Html.Text("<").append(Html.Text("é")));
		assertEquals("text/html; charset=utf-8", tc.type);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((Content.Source) tc.content).writeTo.call(out);
		assertEquals("&lt;é", out.toString("UTF-8"));
		tc = TypedContent.textTypedContent("é");
		assertEquals("text/plain; charset=utf-8", tc.type);
		assertArrayEquals("é".getBytes("UTF-8"), ((Content.Evaluated) tc.content).bytes);
	}

	@Test
	public void toHtmlRegistryFindsSuperclassAndRefusesMissingOrTwice() {
		assertEquals("&lt;", ToHtml.instFor(String.class).toHtml("<").render());
		assertEquals("42", ToHtml.instFor(Integer.class).toHtml(42).render());
		// Html.Text has no entry of its own, so the lookup walks up to the instance registered for
		// Html.
		assertSame(Html.ToHtml_Html, ToHtml.instFor(Html.Text.class));
		try {
			// A class with no registered instance, counting its superclasses, is rejected with its
			// class name in the message.
			ToHtml.instFor(Object.class);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("java.lang.Object"));
		}
		try {
			// String already has an instance, and a second registration fails instead of replacing
			// it.
			ToHtml.registerInst(String.class, ToHtml.ToHtml_String);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("already registered"));
		}
	}

	@Test
	public void widgetsAppendHeadsThenBodiesAndLaterTitleWins() {
		Widget a = Html.Text("b1").toWidget().append(Html.PreEscaped("<h1>").toWidgetHead()).setTitle("A");
		Widget b = Html.Text("b2").toWidgetBody().append(Html.PreEscaped("<h2>").toWidgetHead()).setTitle("B");
		// mconcat keeps the heads in order, then the bodies in order; an empty Widget added last
		// changes neither.
		Widget w = Widget.Widget_Monoid.mconcat(new Widget[] { a, b, Widget.Widget() });
		assertEquals("B", w.title.fromJust().render());
		assertEquals("<h1><h2>", w.head.render());
		assertEquals("b1b2", w.body.render());
		// An empty Widget has no title, so appending it keeps the earlier title "A" rather than
		// clearing it.
		assertEquals("A", a.append(Widget.Widget()).title.fromJust().render());
	}
}
