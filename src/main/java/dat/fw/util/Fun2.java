/*
 * A curried two-argument function: apply(x) fixes the first argument and forwards to apply(x, x2).
 */
package dat.fw.util;

public abstract class Fun2<A1, A2, R> extends Fun<A1, Fun<A2, R>> {
  public Fun<A2, R> apply(final A1 x) {
    return new Fun<A2, R>() {
      public R apply(final A2 x2) {
        return Fun2.this.apply(x, x2);
      }
    };
  }

  public abstract R apply(A1 x1, A2 x2);
}
