/*
 * A deferred computation whose call may throw any checked Exception.
 */
package dat.fw.util;

public abstract class Fun0E<R> {
  public abstract R call() throws Exception;
}
