// Stand-in for the project editor's (host program) ConfigurationUpdateOperation: runs a change of an
// application's configuration; undo puts the configuration back as it was before.
package com.zennotec.ipp.core.undo.impl;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ConfigurationUpdateOperation extends AbstractOperation {
	private final BasicApplication app;
	private final Runnable change;
	private byte[] before;

	public ConfigurationUpdateOperation(BasicApplication app, Runnable change, boolean repaint) {
		super("configuration update");
		this.app = app;
		this.change = change;
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			app.getNode().writeExternal(new DataOutputStream(out));
			before = out.toByteArray();
		} catch (Exception e) {
			throw new ExecutionException("configuration not saved", e);
		}
		change.run();
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return execute(monitor, info);
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		try {
			ConfigNode node = app.getNode();
			node.reset();
			node.readExternal(new DataInputStream(new ByteArrayInputStream(before)));
		} catch (Exception e) {
			throw new ExecutionException("configuration not restored", e);
		}
		return Status.OK_STATUS;
	}
}
