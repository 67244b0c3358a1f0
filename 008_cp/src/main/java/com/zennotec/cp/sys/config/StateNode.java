package com.zennotec.cp.sys.config;

/**
 * Basic abstraction implementation of ConfigTree node for holding state
 * information.
 *
 */
public class StateNode extends ConfigNode {

}
