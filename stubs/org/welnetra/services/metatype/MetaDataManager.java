/*
 * Stand-in for the maker's meta data manager (org.welnetra.services.metatype): the meta types of
 * a type (e.g. a control unit type), over the OSGi metatype API.
 */
package org.welnetra.services.metatype;

import java.io.IOException;

import org.osgi.service.metatype.MetaTypeProvider;

public interface MetaDataManager {

  /** The provider of the type's meta types, or null when there is none. */
  public MetaTypeProvider getMetaTypeProvider(String type, boolean inherited) throws IOException;

  /** The provider of the type's meta types, with those it inherits, or null when there is none. */
  public MetaTypeProvider getAggregatedMetaTypeProvider(String type) throws IOException;
}
