package dat.fw.util;

import java.lang.reflect.Type;

/**
 * Retrieve runtime type information about the type of a value.
 *
 * Because of type erasure, you may need to return a more complicated type than Class<?>.
 */
public interface Typeable<A> {

  /**
   * Get a representation of the type of a given value.  Must handle all
   * values of the given object.
   */
  public Type typeRep(A value);
}
