package dat.fw.util;

public abstract class Lazy<A> {
  private A mem;
  private F<A> thunk;

  // Evaluates the thunk at most once and caches the result.
  public A value() {
    // Double-checked so the thunk runs at most once even with concurrent callers.
    if(thunk != null) {
      synchronized (this) {
        if(thunk != null) {
          mem = thunk.eval();
          thunk = null;
        }
      }
    }
    // Fields are not volatile, so another thread may read mem without the lock before it is
    // visible.
    return mem;
  }

  public static abstract class F<A> {
    public abstract A eval();
  }

  public Lazy(F<A> f) {
    mem = null;
    thunk = f;
  }

  public Lazy(A v) {
    mem = v;
    thunk = null;
  }
}
