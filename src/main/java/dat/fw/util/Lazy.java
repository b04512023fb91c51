package dat.fw.util;

public abstract class Lazy<A> {
  private volatile A mem;
  private volatile F<A> thunk;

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
    // Both fields are volatile, so a thread that sees thunk cleared also sees mem.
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
