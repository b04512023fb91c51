/*
 * A curried three-argument function. Applying one or two arguments captures them and returns a
 * function of the rest. Every path ends in the three-argument apply.
 */
package dat.fw.util;

public abstract class Fun3<A1, A2, A3, R> extends Fun2<A1, A2, Fun<A3, R>> {
  public Fun2<A2, A3, R> apply(final A1 x) {
    return new Fun2<A2, A3, R>() {
      public R apply(final A2 x2, final A3 x3) {
        return Fun3.this.apply(x, x2, x3);
      }
    };
  }

  public Fun<A3, R> apply(final A1 x1, final A2 x2) {
    return new Fun<A3, R>() {
      public R apply(final A3 x3) {
        return Fun3.this.apply(x1, x2, x3);
      }
    };
  }

  public abstract R apply(A1 x1, A2 x2, A3 x3);
}
