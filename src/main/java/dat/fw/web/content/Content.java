/*
 * Web response bodies come in two forms: Evaluated holds all bytes in memory, while Source holds a
 * function that writes the body to an OutputStream when called. Strings are turned into UTF-8
 * bytes by textContent, and ToContent_String and Empty build on it.
 */
package dat.fw.web.content;

import dat.fw.util.Fun1E;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Web server data, at a low level.
 */
abstract public class Content {

  public static class Evaluated extends Content {
    final public byte[] bytes;
    public Evaluated(byte[] bytes) {
      this.bytes = bytes;
    }
  }

  public static Content Evaluated(byte[] bytes) {
    return new Evaluated(bytes);
  }

  /**
   * Nothing is produced until writeTo is called, so large bodies need not be held in memory.
   */
  public static class Source extends Content {
    final public Fun1E<OutputStream, Void> writeTo;
    public Source(Fun1E<OutputStream, Void> writeTo) {
      this.writeTo = writeTo;
    }
  }

  public static Content Source(Fun1E<OutputStream, Void> writeTo) {
    return new Source(writeTo);
  }

  public static Content textContent(String text) {
    try {
      // UTF-8 is a charset every Java platform must support, so the wrapped exception is not
      // expected in practice.
      return Evaluated(text.getBytes("utf-8"));
    } catch(UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static ToContent<String> ToContent_String = new ToContent<String>() {
    public Content toContent(String text) {
      return textContent(text);
    }
  };

  public static Content Empty = Evaluated(new byte[]{});
}
