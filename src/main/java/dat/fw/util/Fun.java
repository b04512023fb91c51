/*
 * Models a one-argument function as an object with an apply method. It adds composition and two
 * ready-made functions: identity, and a constant function that ignores its argument.
 */
package dat.fw.util;

public abstract class Fun<A, R> {
  abstract public R apply(A x);

  /**
   * f.compose(g).apply(x) computes f.apply(g.apply(x)), so g runs first.
   */
  public <B> Fun<B, R> compose(final Fun<B, A> g) {
    final Fun<A, R> f = this;
    return new Fun<B, R>() {
      public R apply(final B x) {
        return f.apply(g.apply(x));
      }
    };
  }

  public static <T> Fun<T, T> id() {
    return new Fun<T, T>() {
      @Override public T apply(final T x) { return x; }
    };
  }

  public static <T1, T2> Fun<T2, T1> cons(final T1 x) {
    return new Fun<T2, T1>() {
      @Override public T1 apply(final T2 ignored) { return x; }
    };
  }
}
