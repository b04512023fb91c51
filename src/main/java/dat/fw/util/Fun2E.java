/*
 * A two-argument function that may throw. Both apply overloads only capture their arguments, the
 * one-argument form returning a Fun1E, so an exception can surface only when call runs.
 */
package dat.fw.util;

public abstract class Fun2E<A1, A2, R> extends Fun2<A1, A2, Fun0E<R>> {
  public abstract R call(A1 x1, A2 x2) throws Exception;

  @Override public Fun1E<A2, R> apply(final A1 x1) {
    return new Fun1E<A2, R>() {
      @Override public R call(final A2 x2) throws Exception {
        return Fun2E.this.call(x1, x2);
      }
    };
  }

  @Override public Fun0E<R> apply(final A1 x1, final A2 x2) {
    return new Fun0E<R>() {
      @Override public R call() throws Exception {
        return Fun2E.this.call(x1, x2);
      }
    };
  }
}
