/*
 * Represents a value that is exactly one of two kinds, a Left holding an A or a Right holding a B.
 * Callers test the kind with isLeft or isRight, then read it with fromLeft or fromRight. Reading
 * the kind that is not held throws NoSuchElementException.
 */
package dat.fw.util;

import java.util.NoSuchElementException;

public abstract class Either<A, B> {
  /**
   * A private constructor means only the nested Left and Right classes can extend this type.
   */
  private Either() {}

  public boolean isLeft() { return false; }
  public boolean isRight() { return false; }

  public A fromLeft() {
    throw new NoSuchElementException("Either value is not Left");
  }
  
  public B fromRight() {
    throw new NoSuchElementException("Either value is not Right");
  }
  
  
  public static class Left<A, B> extends Either<A, B> {
    public final A value;
    
    public Left(A value) {
      this.value = value;
    }
    
    @Override public boolean isLeft() { return true; }
    @Override public A fromLeft() { return value; }
  }

  public static class Right<A, B> extends Either<A, B> {
    public final B value;
    
    public Right(B value) {
      this.value = value;
    }
    
    @Override public boolean isRight() { return true; }
    @Override public B fromRight() { return value; }
  }
  
  
  /**
   * Declared to return Either rather than Left, so type inference gives callers an Either<A, B>.
   */
  public static <A, B> Either<A, B> Left(A value) {
    return new Left<A, B>(value);
  }
  
  public static <A, B> Either<A, B> Right(B value) {
    return new Right<A, B>(value);
  }
}
