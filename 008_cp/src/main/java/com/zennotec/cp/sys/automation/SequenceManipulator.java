package com.zennotec.cp.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore;

/**
 * Sequence store whose configuration is held as nodes; overwrite decides whether an existing id is
 * replaced.
 */
public interface SequenceManipulator extends ConfigManipulator, SequenceStore {

	public final static String ROOT_CONFIG_NAME = "SEQUENCES";

	public void setConfig(ConfigNode node, String id, boolean overwrite);
	
	/**
	 * Configure the Subscene of this sequence as non-persistent.
	 * @param node - the XML configuration
	 * @param id -  the ID of the subscene
	 * @param overwrite - if the subscene should be overwritten, when a similar one exists
	 * @param subsceneId - the ID of the subscene to serve as a non-persistent sequence 
	 */
	public void setConfig(ConfigNode node, String id, boolean overwrite, String subsceneId);

}
