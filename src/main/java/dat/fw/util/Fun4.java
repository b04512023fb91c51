/*
 * A curried four-argument function. Giving one, two or three leading arguments returns a Fun3,
 * Fun2 or Fun over the rest. Each result stores the captured arguments and forwards to the
 * four-argument apply once the remaining ones arrive.
 */
package dat.fw.util;

public abstract class Fun4<A1, A2, A3, A4, R> extends Fun3<A1, A2, A3, Fun<A4, R>> {
  public Fun3<A2, A3, A4, R> apply(final A1 x) {
    return new Fun3<A2, A3, A4, R>() {
      public R apply(final A2 x2, final A3 x3, final A4 x4) {
        return Fun4.this.apply(x, x2, x3, x4);
      }
    };
  }

  public Fun2<A3, A4, R> apply(final A1 x1, final A2 x2) {
    return new Fun2<A3, A4, R>() {
      public R apply(final A3 x3, final A4 x4) {
        return Fun4.this.apply(x1, x2, x3, x4);
      }
    };
  }

  public Fun<A4, R> apply(final A1 x1, final A2 x2, final A3 x3) {
    return new Fun<A4, R>() {
      public R apply(final A4 x4) {
        return Fun4.this.apply(x1, x2, x3, x4);
      }
    };
  }

  public abstract R apply(A1 x1, A2 x2, A3 x3, A4 x4);
}
