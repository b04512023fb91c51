/*
 * A three-argument function that may throw, built on Fun3 with Fun0E results. Each apply overload
 * captures the arguments given and returns a Fun2E, Fun1E or Fun0E over the remaining ones. Every
 * path ends in call(x1, x2, x3), so work and exceptions are deferred until the final call.
 */
package dat.fw.util;

public abstract class Fun3E<A1, A2, A3, R> extends Fun3<A1, A2, A3, Fun0E<R>> {
  public abstract R call(A1 x1, A2 x2, A3 x3) throws Exception;

  @Override public Fun2E<A2, A3, R> apply(final A1 x) {
    return new Fun2E<A2, A3, R>() {
      @Override public R call(final A2 x2, final A3 x3) throws Exception {
        return Fun3E.this.call(x, x2, x3);
      }
    };
  }

  @Override public Fun1E<A3, R> apply(final A1 x1, final A2 x2) {
    return new Fun1E<A3, R>() {
      @Override public R call(final A3 x3) throws Exception {
        return Fun3E.this.call(x1, x2, x3);
      }
    };
  }

  /**
   * Fixing all three arguments yields a thunk that runs call when invoked.
   */
  @Override public Fun0E<R> apply(final A1 x1, final A2 x2, final A3 x3) {
    return new Fun0E<R>() {
      @Override public R call() throws Exception {
        return Fun3E.this.call(x1, x2, x3);
      }
    };
  }
}
