package dat.fw.web.widget;

/**
 * Type, such that the type has a Widget representation. <code>toWidget()</code>
 * should compose the widget's components from the HeadWidget and Body widgets
 * of its components (includes and sub-widgets), if there are such.
 */
public interface IsWidget {
    /**
     * Returns the full widget, with both head and body parts.
     */
    public Widget toWidget();
}
