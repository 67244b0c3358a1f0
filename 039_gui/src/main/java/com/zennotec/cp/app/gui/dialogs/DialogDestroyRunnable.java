/*
 * Destroys a dialog when run as a QTRunnable by casting it to KComponent and calling destroy, so
 * the dialog must also be a KComponent. The stored dialog manager is never read.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;

class DialogDestroyRunnable
    extends QTRunnable {
    private final DialogManager50Dialogs dialogManager;
    private final CommonBaseDialog       dialog;

    DialogDestroyRunnable(
        DialogManager50Dialogs dm,
        CommonBaseDialog       dialog)
    {
        this.dialogManager = dm;
        this.dialog        = dialog;
    }

    @Override
    public void safeRun() {
        ((KComponent)this.dialog).destroy();
    }
}
