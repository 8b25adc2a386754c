/*
 * Stand-in for the maker's platform: text helpers of its web pages.
 */
package com.zalnoren.mbs.web.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Util {
  private Util() {
  }

  /** Reads the stream to its end as UTF-8 text. */
  public static String loadText(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Replaces every occurrence of from in text with to. */
  public static String replace(String text, String from, String to) {
    return text.replace(from, to);
  }
}
