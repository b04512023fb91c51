package dat.fw.web.widget;

import dat.fw.util.Maybe;
import dat.fw.util.Monoid;
import dat.fw.web.html.Html;

/**
 * A Widget is a self-contained chunk of web content and script.
 * <p>
 * A "web content" page is an HTML page, most with script and CSS for the
 * page.
 * </p>
 */
public class Widget {
    public final Maybe<Html> title;
    public final Html head;
    public final Html body;
    
    public Widget(Maybe<Html> t, Html h, Html b) {
        // Head and body are never null; title may be Nothing for no title.
        if (h == null)
            throw new NullPointerException("head");
        if (b == null)
            throw new NullPointerException("body");
        this.title = t;
        this.head = h;
        this.body = b;
    }
    
    /**
     * Handy instance method for combining widgets.
     */
    public Widget append(Widget y) {
        // Heads and bodies are concatenated in order, x then y.
        return Widget_Monoid.mappend(this, y);
    }
    
    /**
     * Instance method for using a sub-widget as a top-level, or a
     * sub-widget's page as navigated to from its parent.
     */
    public Widget setTitle(Html title) {
        if (title == null)
            throw new NullPointerException("title");
        return new Widget(Maybe.Just(title), this.head, this.body);
    }

    /**
     * Instance method for using a sub-widget as a top-level, or a
     * sub-widget's page as navigated to from its parent.
     */
    public Widget setTitle(String title) {
        if (title == null)
            throw new NullPointerException("title");
        return setTitle(Html.Text(title));
    }

    // -- Convenience constructors --
    
    public static Widget Widget(Maybe<Html> t, Html h, Html b) {
        return new Widget(t, h, b);
    }
    
    public static Widget Widget() {
        // Same as Widget_Monoid.mempty() when Html.Empty is the Html monoid identity.
        return new Widget(Maybe.Nothing(Html.class), Html.Empty, Html.Empty);
    }
    
    // -- Typeclass implementations --
    
    public static Monoid<Widget> Widget_Monoid = new Monoid<Widget>() {
        @Override
        public Widget mempty() {
            return Widget.Widget(Maybe.Nothing(Html.class), 
                    Html.Monoid_Html.mempty(), Html.Monoid_Html.mempty());
        }
    
        @Override
        public Widget mappend(Widget x, Widget y) {
            // The right-hand title wins when both are set, so a later append overrides an earlier
            // title.
            Maybe<Html> title = y.title.isJust() ? y.title : x.title;
            return Widget.Widget(title, 
                    Html.Monoid_Html.mappend(x.head, y.head),
                    Html.Monoid_Html.mappend(x.body, y.body));
        }
    };
}
