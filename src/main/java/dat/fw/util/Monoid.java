/*
 * Pairs an empty value with a combining operation, and uses them to fold an array or IList into
 * one value.
 */
package dat.fw.util;

public abstract class Monoid<A> {
  abstract public A mempty();

  abstract public A mappend(A x, A y);

  /**
   * Folds from the left: [a,b] gives mappend(mappend(mempty, a), b).
   */
  public A mconcat(A[] xs) {
    A r = mempty();
    for (A x: xs) {
      r = mappend(r, x);
    }
    return r;
  }
  
  /**
   * Folds from the right: [a,b] gives mappend(a, mappend(b, mempty)).
   */
  public A mconcat(IList<A> xs) {
    if (xs.isNil()) {
      return mempty();
    } else {
      return mappend(xs.head(), mconcat(xs.tail()));
    }
  }
}
