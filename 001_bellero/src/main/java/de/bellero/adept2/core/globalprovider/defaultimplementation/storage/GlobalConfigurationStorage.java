/*
 * Declares a storage contract for Configuration objects in which every call takes a SessionToken
 * first. A configuration is addressed by the string m and can be narrowed step by step through
 * area, group and module, giving four addressing depths. Each depth has a regular slot and a
 * separate test slot, and each slot has its own getter and setter.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.util.List;
import java.util.Set;

/**
 * The overloads differ only in how many key strings follow m, so a caller picks the depth by the
 * number of arguments, from m alone up to m, area, group and module.
 */
public interface GlobalConfigurationStorage {
  
  /**
   * Returns all namespaces at once as a Set, so duplicates cannot appear in the result.
   */
  Set<String> getNamespaces(SessionToken sst);
  /**
   * Delivers the namespaces through a RemoteIterator whose elements are lists of strings, for
   * callers that read them in batches rather than in a single call.
   */
  RemoteIterator<List<String>> getNamespacesIterator(SessionToken sst);
  
  Configuration getConfiguration(SessionToken sst, String m);
  void setConfiguration(SessionToken sst, String m, Configuration conf);
  /**
   * Test configurations use their own getter and setter, so writing a test configuration goes
   * through a different call than writing the regular one for the same key.
   */
  Configuration getTestConfiguration(SessionToken sst, String m);
  void setTestConfiguration(SessionToken sst, String m, Configuration conf);

  Configuration getConfiguration(SessionToken sst, String m, String area);
  void setConfiguration(SessionToken sst, String m, String area, Configuration conf);
  Configuration getTestConfiguration(SessionToken sst, String m, String area);
  void setTestConfiguration(SessionToken sst, String m, String area, Configuration conf);

  Configuration getConfiguration(SessionToken sst, String m, String area, String group);
  void setConfiguration(SessionToken sst, String m, String area, String group, Configuration conf);
  Configuration getTestConfiguration(SessionToken sst, String m, String area, String group);
  void setTestConfiguration(SessionToken sst, String m, String area, String group, Configuration conf);
  
  Configuration getConfiguration(SessionToken sst, String m, String area, String group, String module);
  void setConfiguration(SessionToken sst, String m, String area, String group, String module, Configuration conf);
  Configuration getTestConfiguration(SessionToken sst, String m, String area, String group, String module);
  void setTestConfiguration(SessionToken sst, String m, String area, String group, String module, Configuration conf);
}
