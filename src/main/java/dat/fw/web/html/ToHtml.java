/*
 * Converts values to Html and keeps a global registry of converters keyed by class name. Lookup
 * starts at the exact class and walks up superclasses, so a converter for a base class also serves
 * its subclasses; interfaces are not searched. Registration fails if the type or any of its
 * superclasses already has one. String and Integer converters register when this class
 * initializes.
 */
package dat.fw.web.html;

import dat.fw.util.Fun;

import java.util.HashMap;

public abstract class ToHtml<A> extends Fun<A,Html> {

	public abstract Html toHtml(A x);
	
	public Html apply(A x) { return toHtml(x); }
	
	/**
	 * Null until the first registration; searchFor treats null as an empty registry.
	 */
	private static HashMap<String, ToHtml<?>> instMap = null;
	
	public static <A> void registerInst(Class<A> type, ToHtml<A> inst) {
		// Because searchFor walks superclasses, registering a subclass after its base class also
		// throws here.
		if (searchFor(type) != null) throw new IllegalStateException(
				"'ToHtml' instance for type '" + type.getName() + 
				"' is already registered");
		if (instMap == null) instMap = new HashMap<String, ToHtml<?>>();
		instMap.put(type.getName(), inst);
	}
	
	public static <A> ToHtml<? super A> instFor(Class<A> type) {
		final ToHtml<? super A> inst = searchFor(type);
		if (inst == null) throw new IllegalArgumentException(
				"No 'ToHtml' instance for type '" + type.getName() + "'");
		return inst;
	}

	// Walks up the superclass chain until a registered instance is found.
	@SuppressWarnings("unchecked")
	private static <A> ToHtml<? super A> searchFor(Class<A> type) {
		ToHtml<? super A> inst = null;
		if (instMap != null)
			for (Class<? super A> t = type; inst == null && t != null; t = t.getSuperclass()) {
				inst = (ToHtml<? super A>)instMap.get(t.getName());
			}
		return inst;
	}
	
	public static ToHtml<String> ToHtml_String = new ToHtml<String>() {
		
		public Html toHtml(String x) { return Html.Text(x); }};

	public static ToHtml<Integer> ToHtml_Integer = new ToHtml<Integer>() {
		
		public Html toHtml(Integer x) { return Html.Text(Integer.toString(x)); }};

	static {
		ToHtml.registerInst(String.class, ToHtml_String);
		ToHtml.registerInst(Integer.class, ToHtml_Integer);
	}
}
