/*
 * Stand-in for the maker's platform: a dictionary of resource values or policy entries.
 */
package com.zalnoren.util.io;

import java.util.Hashtable;

public class ExternalizableDictionary extends Hashtable {
  private static final long serialVersionUID = 1L;
}
