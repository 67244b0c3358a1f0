// Stand-in for the project editor's (host program) DoManager: runs operations through an Eclipse
// operation history, so they can be undone; the operations of a batch or gathering are undone as one.
package com.zennotec.ipp.core.undo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DoManager {
	private static final DoManager INSTANCE = new DoManager();
	private static final IUndoContext DEFAULT_CONTEXT = new ObjectUndoContext(INSTANCE, "ipp");

	private final IOperationHistory history = new DefaultOperationHistory();
	private List<IUndoableOperation> gathered;

	public static DoManager getInstance() {
		return INSTANCE;
	}

	public static IUndoContext getDefaultContext() {
		return DEFAULT_CONTEXT;
	}

	public IOperationHistory getHistory() {
		return history;
	}

	public void execute(IUndoableOperation op) {
		try {
			if (gathered != null) {
				op.execute(null, null);
				gathered.add(op);
			} else {
				op.addContext(DEFAULT_CONTEXT);
				history.execute(op, null, null);
			}
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	public void startBackwardBatch() {
		gathered = new ArrayList<IUndoableOperation>();
	}

	public void stopBackwardBatch() {
		final List<IUndoableOperation> ops = gathered;
		gathered = null;
		if (ops == null || ops.isEmpty())
			return;
		AbstractOperation batch = new AbstractOperation(ops.get(0).getLabel()) {
			public IStatus execute(IProgressMonitor m, IAdaptable a) throws ExecutionException {
				return redo(m, a);
			}

			public IStatus redo(IProgressMonitor m, IAdaptable a) throws ExecutionException {
				for (IUndoableOperation op : ops)
					op.redo(m, a);
				return Status.OK_STATUS;
			}

			public IStatus undo(IProgressMonitor m, IAdaptable a) throws ExecutionException {
				for (int i = ops.size() - 1; i >= 0; i--)
					ops.get(i).undo(m, a);
				return Status.OK_STATUS;
			}
		};
		batch.addContext(DEFAULT_CONTEXT);
		history.add(batch);
	}

	public void startGatherOperations(Object owner) {
		startBackwardBatch();
	}

	public void executeGatheredOperations(Object owner) {
		stopBackwardBatch();
	}
}
