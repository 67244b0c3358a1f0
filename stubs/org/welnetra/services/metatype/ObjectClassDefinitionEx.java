/*
 * Stand-in for the maker's extended object class definition (org.welnetra.services.metatype):
 * a control unit's meta type with its state variables (attributes) and actions (nested object
 * class definitions).
 */
package org.welnetra.services.metatype;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public interface ObjectClassDefinitionEx extends ObjectClassDefinition {

  public ObjectClassDefinition[] getObjectClassDefinitions();

  public ObjectClassDefinition getObjectClassDefinition(String id);

  public AttributeDefinition getAttributeDefinition(String id);
}
