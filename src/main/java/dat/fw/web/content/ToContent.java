package dat.fw.web.content;

/**
 * Converts a value of type A into raw Content without a content type.
 */
public abstract class ToContent<A> {

  /**
   * Generate the content attached to a given value.
   */
  public abstract Content toContent(A value);
}
