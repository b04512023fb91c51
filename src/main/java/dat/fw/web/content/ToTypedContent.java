/*
 * Typed conversion of a value, carrying the matching untyped converter in sup_ToContent.
 */
package dat.fw.web.content;

public abstract class ToTypedContent<A> {

  public final ToContent<A> sup_ToContent;

  public ToTypedContent(ToContent<A> toContent) {
    this.sup_ToContent = toContent;
  }

  public abstract TypedContent toTypedContent(A value);
}
