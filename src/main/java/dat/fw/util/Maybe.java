/*
 * Represents an optional value, either Nothing or a Just holding a non-null A. Callers test with
 * isNothing or isJust, and read with fromJust, which throws NoSuchElementException on Nothing.
 * Nothing has one shared instance for all types, and Just rejects null, so a Just always holds a
 * value.
 */
package dat.fw.util;

import java.util.NoSuchElementException;

public abstract class Maybe<A> {
  private Maybe() {}

  public boolean isNothing() { return false; }
  public boolean isJust() { return false; }

  public A fromJust() {
    throw new NoSuchElementException("Maybe value is not Just");
  }
  
  public static class Nothing extends Maybe<Void> {
    @Override public boolean isNothing() { return true; }
  }
  
  public static class Just<A> extends Maybe<A> {
    public final A value;
    
    public Just(A v) {
      if(v == null) throw new NullPointerException("Maybe.Just: value is null");
      value = v;
    }
    
    @Override public boolean isJust() { return true; }
    @Override public A fromJust() { return value; }
  }
  
  
  /**
   * One shared instance serves every element type because Nothing holds no value.
   */
  private static Maybe<Void> _Nothing = new Nothing();
  
  @SuppressWarnings("unchecked") // Nothing is compatible with all Maybe<A>
  public static <A> Maybe<A> Nothing() {
    return (Maybe<A>)_Nothing;
  }

  /**
   * The Class argument only fixes A at the call site; it is never read.
   */
  public static <A> Maybe<A> Nothing(Class<A> c) {
    return (Maybe<A>)_Nothing;
  }
  
  public static <A> Maybe<A> Just(A value) {
    return new Just<A>(value);
  }
  
  /** @deprecated Use Just() */
  @Deprecated
  public static <A> Maybe<A> mkJust(A value) {
    return Just(value);
  }
  
}
