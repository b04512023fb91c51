package dat.fw.util;

import java.util.Objects;

/**
 * Immutable pair of objects
 */
public class Pair<A, B> {

  /** First parameter */
  final public A c1;

  /** Second parameter */
  final public B c2;

  @Deprecated
  public static <A, B> Pair<A, B> mkPair(A c1, B c2) {
    // Kept for callers of the older name; it builds the same pair as the Pair factory.
    return Pair(c1, c2);
  }

  public static <T1, T2> Pair<T1, T2> Pair(T1 c1, T2 c2) {
    return new Pair<T1, T2>(c1, c2);
  }

  public Pair(A c1, B c2) {
    this.c1 = c1;
    this.c2 = c2;
  }

  @Override final public String toString() {
    // The closing parenthesis is added only here, so subclasses can extend preToString with more
    // components first.
    return preToString().append(')').toString();
  }

  protected StringBuffer preToString() {
    StringBuffer buf = new StringBuffer("(").append(c1);
    return buf.append(", ").append(c2);
  }

  @SuppressWarnings("unchecked")
  @Override public boolean equals(Object other) {
    if (this == other)
      return true;
    // Only an object of the very same class can be equal, so a pair never equals a triple.
    if (other == null || other.getClass() != this.getClass())
      return false;
    Pair<A, B> ot = (Pair<A, B>) other;
    if (!Objects.equals(c1, ot.c1))
      return false;
    if (!Objects.equals(c2, ot.c2))
      return false;
    return true;
  }

  @Override public int hashCode() {
    return 31 * Objects.hashCode(c1) + Objects.hashCode(c2);
  }
}
