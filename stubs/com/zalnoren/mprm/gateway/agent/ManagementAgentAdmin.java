/*
 * Stand-in for the maker's mPRM management agent admin service
 * (com.zalnoren.mprm.gateway.agent): the service the mPRM core agent registers while it runs. Its
 * "online.status" property tells the agent's connection to the management server:
 * "status.connected", "status.connecting" or "status.disconnected". Registered by the stand-in
 * agent, com.zalnoren.mprm.osgidm.core.agent.Activator.
 */
package com.zalnoren.mprm.gateway.agent;

public interface ManagementAgentAdmin {
}
