/*
 * A curried five-argument function. Giving one to four leading arguments returns a Fun4, Fun3,
 * Fun2 or Fun over the rest, each forwarding to the five-argument apply. For example, f.apply(a,
 * b) returns a Fun3 whose apply(c, d, e) computes f.apply(a, b, c, d, e).
 */
package dat.fw.util;

public abstract class Fun5<A1, A2, A3, A4, A5, R> extends Fun4<A1, A2, A3, A4, Fun<A5, R>> {
  public Fun4<A2, A3, A4, A5, R> apply(final A1 x) {
    return new Fun4<A2, A3, A4, A5, R>() {
      public R apply(final A2 x2, final A3 x3, final A4 x4, final A5 x5) {
        return Fun5.this.apply(x, x2, x3, x4, x5);
      }
    };
  }

  public Fun3<A3, A4, A5, R> apply(final A1 x1, final A2 x2) {
    return new Fun3<A3, A4, A5, R>() {
      public R apply(final A3 x3, final A4 x4, final A5 x5) {
        return Fun5.this.apply(x1, x2, x3, x4, x5);
      }
    };
  }

  @Override public Fun2<A4, A5, R> apply(final A1 x1, final A2 x2, final A3 x3) {
    return new Fun2<A4, A5, R>() {
      public R apply(final A4 x4, final A5 x5) {
        return Fun5.this.apply(x1, x2, x3, x4, x5);
      }
    };
  }

  public Fun<A5, R> apply(final A1 x1, final A2 x2, final A3 x3, final A4 x4) {
    return new Fun<A5, R>() {
      public R apply(final A5 x5) {
        return Fun5.this.apply(x1, x2, x3, x4, x5);
      }
    };
  }

  public abstract R apply(A1 x1, A2 x2, A3 x3, A4 x4, A5 x5);
}
