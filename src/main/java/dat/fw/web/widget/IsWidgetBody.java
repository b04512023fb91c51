package dat.fw.web.widget;

/**
 * Type, such that the type has a representation in a body-only widget, which
 * includes HTML-renderable content for a page's body (e.g., <code>div</code>s,
 * <code>script</code>s, etc.). Such a body-only widget should not itself have
 * any included scripts or stylesheets.
 */
public interface IsWidgetBody {
    /**
     * The result should have an empty head.
     */
    public Widget toWidgetBody();
}
