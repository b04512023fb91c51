/*
 * Pairs content with its Content-Type value; the text helpers declare UTF-8 plain text, matching
 * the encoding Content.textContent uses.
 */
package dat.fw.web.content;

final public class TypedContent {

  /**
   * Content-type of data, of the form 'primary/secondary; parameter=value'
   */
  final public String type;

  final public Content content;

  public TypedContent(String type, Content content) {
    this.type = type;
    this.content = content;
  }

  public static TypedContent textTypedContent(String text) {
    return new TypedContent("text/plain; charset=utf-8", Content.textContent(text));
  }

  /**
   * Passes Content.ToContent_String as the untyped form, so both paths encode a string
   * identically.
   */
  public static ToTypedContent<String> ToTypedContent_String =
    new ToTypedContent<String>(Content.ToContent_String) {
    public TypedContent toTypedContent(String text) {
      return textTypedContent(text);
    }
  };
}
