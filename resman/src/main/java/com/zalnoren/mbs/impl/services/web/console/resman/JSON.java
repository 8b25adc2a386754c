/*
 * Writes Java values as JSON text into a StringBuffer. json picks a form by type: arrays and
 * collections become lists, maps and dictionaries become objects, numbers and booleans are written
 * as is, and strings and other Comparables are quoted. It calls itself for nested values, and
 * escape handles quoting of text.
 */
package com.zalnoren.mbs.impl.services.web.console.resman;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates JSON text.
 */
public class JSON {
  /**
   * Creates JSON text based on the parameters and appends it to the provided buffer.
   */
  public static final void json(Object o, StringBuffer out) {
    if(o == null) {
      out.append("null");
      return;
    }
    Class type = o.getClass();
    // Checked before the generic array case, so the isArray branch below only ever sees arrays of
    // primitives.
    if(o instanceof Object[]) {
      out.append("[");
      Object values[] =(Object[])o;
      String del = "";
      for(int i = 0; i < values.length; i++) {
        out.append(del);
        json(values[i], out);
        del = ",";
      }
      out.append("]");
    } else if(type.isArray()) {
      Class componentType = type.getComponentType();
      if(componentType.isPrimitive()) {
        String del = "[";
        for(int i = 0, length = Array.getLength(o); i < length; i++) {
          out.append(del);
          // Array.get boxes each element and its text form is appended, e.g. an int[] {1, 2} gives
          // [1,2].
          out.append(Array.get(o, i));
          del = ",";
        }
        out.append("]");
      }
    } else if(o instanceof Collection) {
      out.append("[");
      Collection values =(Collection)o;
      String del = "";
      for(Iterator iterator = values.iterator(); iterator.hasNext();) {
        out.append(del);
        json(iterator.next(), out);
        del = ",";
      }
      out.append("]");
    } else if(o instanceof Map) {
      Map values =(Map)o;
      String del = "{";
      for(Iterator iterator = values.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry entry = (Map.Entry)iterator.next();
        out.append(del);
        // Keys of any type are turned into text with concatenation and written as a JSON string.
        json(entry.getKey() + "", out); // string constant
        out.append(":");
        json(entry.getValue(), out);
        del = ",";
      }
      out.append("}");
    } else if(o instanceof Dictionary) {
      Dictionary values =(Dictionary)o;
      String del = "{";
      for(Enumeration keys = values.keys(); keys.hasMoreElements();) {
        Object key = keys.nextElement();
        out.append(del);
        json(key + "", out); // string constant
        out.append(":");
        json(values.get(key), out);
        del = ",";
      }
      out.append("}");
    } else if(type.isPrimitive() || o instanceof Number || o instanceof Boolean) {
      out.append(o);
    } else if(o instanceof String || o instanceof Comparable) {
      out.append("\"");
      escape(o.toString(), out);
      out.append("\"");
    } else {
      // do not print
    }
  }

  /**
   * Escapes the given string, so it can be used inside double quotes.
   */
  private static final void escape(String value, StringBuffer out) {
    for(int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      switch(ch) {
      case '"':
        out.append("\\\"");
        break;
      case '\\':
        out.append("\\\\");
        break;
      case '\b':
        out.append("\\b");
        break;
      case '\f':
        out.append("\\f");
        break;
      case '\n':
        out.append("\\n");
        break;
      case '\r':
        out.append("\\r");
        break;
      case '\t':
        out.append("\\t");
        break;
      default:
        if(ch < ' ' || ch > 127) {
          out.append("\\u");
          String hex = "000" + Integer.toHexString(ch);
          out.append(hex.substring(hex.length() - 4));
        } else {
          out.append(ch);
        }
      }
    }
  }
}
