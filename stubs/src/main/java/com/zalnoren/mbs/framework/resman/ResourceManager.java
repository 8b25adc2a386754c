/*
 * Stand-in for the maker's platform: the Resource Manager service, with only the members that the
 * resman bundle calls.
 */
package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Dictionary;

public interface ResourceManager {
  /** Names of all resource contexts. */
  String[] listContextNames();

  /** Current resource values of one context, or null for an unknown name. */
  ExternalizableDictionary getResourceAllocations(String name);

  /** The policy held. */
  Dictionary getPolicy();

  /** Replaces the policy held. */
  void setPolicy(Dictionary policy);
}
