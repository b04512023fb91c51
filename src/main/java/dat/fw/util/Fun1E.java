/*
 * A one-argument function that may throw, with its call deferred until the returned Fun0E is run.
 */
package dat.fw.util;

public abstract class Fun1E<A, R> extends Fun<A, Fun0E<R>> {
  public abstract R call(A x) throws Exception;

  /**
   * Only captures arg; nothing runs and nothing can throw until call() is invoked.
   */
  @Override public Fun0E<R> apply(final A arg) {
    return new Fun0E<R>() {
      @Override public R call() throws Exception {
        return Fun1E.this.call(arg);
      }
    };
  }
}
