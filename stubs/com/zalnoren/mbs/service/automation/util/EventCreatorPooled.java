/*
 * Stand-in for the maker's pooled automation event helper
 * (com.zalnoren.mbs.service.automation.util.EventCreatorPooled), which the automation providers
 * load by name when present; the stand-in makes new tables and events like EventCreator.
 */
package com.zalnoren.mbs.service.automation.util;

public class EventCreatorPooled extends EventCreator {
}
