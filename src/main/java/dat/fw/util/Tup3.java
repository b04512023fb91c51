package dat.fw.util;

import java.util.Objects;

/**
 * Immutable triple of objects
 */
public class Tup3<T1, T2, T3> extends Pair<T1, T2> {

  /** Third parameter */
  final public T3 c3;

  /**
   * Factory that lets the type arguments be inferred from the values.
   */
  public static <T1, T2, T3> Tup3<T1, T2, T3> mkTup3(T1 c1, T2 c2, T3 c3) {
    return new Tup3<T1, T2, T3>(c1, c2, c3);
  }

  public Tup3(T1 c1, T2 c2, T3 c3) {
    super(c1, c2);
    this.c3 = c3;
  }

  /**
   * Appends the third component before Pair.toString closes the parenthesis, giving e.g. "(1, 2,
   * 3)".
   */
  @Override protected StringBuffer preToString() {
    return super.preToString().append(", ").append(c3);
  }

  @Override public boolean equals(Object other) {
    // Pair.equals already refuses another class and compares the first two components.
    if (!super.equals(other))
      return false;
    return Objects.equals(c3, ((Tup3<?, ?, ?>) other).c3);
  }

  @Override public int hashCode() {
    return 31 * super.hashCode() + Objects.hashCode(c3);
  }
}
