// Stand-in for the project editor's (host program) IInsertNoteAction: the type its note action is registered under.
package com.zennotec.ipp.core.actions;

public interface IInsertNoteAction {
}
