/*
 * Stand-in for the maker's extended attribute definition (org.welnetra.services.metatype): an
 * attribute with additional properties (e.g. "hidden").
 */
package org.welnetra.services.metatype;

import java.util.Dictionary;

import org.osgi.service.metatype.AttributeDefinition;

public interface AttributeDefinitionEx extends AttributeDefinition {

  public Dictionary getProperties();
}
