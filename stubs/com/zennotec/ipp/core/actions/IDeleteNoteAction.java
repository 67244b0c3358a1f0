// Stand-in for the project editor's (host program) IDeleteNoteAction: the type its note action is registered under.
package com.zennotec.ipp.core.actions;

public interface IDeleteNoteAction {
}
