package dat.fw.web.widget;

/**
 * Type, such that the type has a representation in a head-only widget, which
 * includes stylesheets and script inclusions.
 */
public interface IsWidgetHead {
    /**
     * The result carries only head content such as includes.
     */
    public Widget toWidgetHead();
}
