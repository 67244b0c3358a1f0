/*
 * Single access point for showing and hiding dialogs, created lazily as a DialogManager50Dialogs
 * and reached through getInstance. The public show and hide methods filter requests, tag the
 * calling thread's name for the duration, and hand off to abstract Impl methods that subclasses
 * provide. createBaseDialog builds a CommonBaseDialog for each supported type. disposeAll marks
 * the manager disposed until reset runs init again. Sound goes through an optional
 * SoundChannelFactory on the "system" channel.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.app.gui.dialogs.info.DialogInfo;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;

public abstract class DialogManager {

	protected static final String DUMP_PREFFIX = "[DialogManager]";

	private static DialogManager dialogManager = null;
	private static boolean toOpenDialog;
	static
	{
		// With the property unset, dialogs are allowed; otherwise only a case-insensitive "true"
		// allows them, so "false" or "yes" suppress them.
		String prop = System.getProperty("bje.cp.test.dialogs.open");
		toOpenDialog = (prop == null) || Boolean.valueOf(prop).booleanValue();
	}

	/**
	 * Guards disposeAllDialogs so disposal runs once until reset clears the flag.
	 */
	protected boolean isDisposedAll;
	/**
	 * These defaults are set once at construction; init does not touch them, so they survive
	 * reset.
	 */
	protected boolean shouldPlayInfoDialogSound = false;
	protected boolean shouldPlayWarningDialogSound = true;
	protected boolean shouldPlayErrorDialogSound = true;
	protected boolean isInfoDialogAutohide = true;
	protected int infoDialogAutohideTimeout = 10;

	protected DialogManager() {
		init();
	}

	protected void init() {
		isDisposedAll = false;
	}

	public static DialogManager getInstance() {
		if (dialogManager == null) {
			dialogManager = new DialogManager50Dialogs();
		}
		return dialogManager;
	}

	/**
	 * Re-initializes only a disposed manager, under the shared manager lock; with no instance yet
	 * it does nothing.
	 */
	public static void reset() {
		if (dialogManager != null) {
			synchronized(Activator.lockSDManagers) {
				if (dialogManager.isDisposedAll)
					dialogManager.init();
			}
		}
	}

	public void setPlayInfoDialogSound(boolean play) {
		shouldPlayInfoDialogSound = play;
	}

	public void setPlayWarningDialogSound(boolean play) {
		shouldPlayWarningDialogSound = play;
	}

	public void setPlayErrorDialogSound(boolean play) {
		shouldPlayErrorDialogSound = play;
	}

	public void setInfoDialogAutohide(boolean auto) {
		isInfoDialogAutohide = auto;
	}

	public void setInfoDialogAutohideTimeout(int timeout) {
		infoDialogAutohideTimeout = timeout;
	}

	/**
	 * Defaults to autohide on and a non-blocking call.
	 */
	public final void showDialog(DialogInfo info) {
		showDialog(info, true, false);
	}

	public final void showDialog(DialogInfo info, boolean blockCurrentThread) {
		showDialog(info, true, blockCurrentThread);
	}

	public final void showDialog(DialogInfo info, boolean autohide, boolean blockCurrentThread) {
		// Nothing is shown, and no error is raised, while the skins are not initialized.
		if (!KSkinManager.isInitialized())
			return;
		// alarm clock, warning and error dialogs can be suppressed by the test property
		switch (info.getType()) {
		case 0:
		case 2:
		case 4:
			if (!toOpenDialog)
				return;
		}
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(new StringBuffer().append(oldName).append(" DialogManager->show ").append(info).append(", blocking: ").append(blockCurrentThread).toString());
		showDialogImpl(info, autohide, blockCurrentThread);
		th.setName(oldName);
	}

	protected abstract void showDialogImpl(final DialogInfo info, final boolean autohide, final boolean blockCurrentThread);

	/**
	 * Supported types are 0 to 4 and 7; types 5, 6 and any other value throw. The string only
	 * titles the dialog, and setInfo then builds it from info.
	 */
	final CommonBaseDialog createBaseDialog(DialogInfo info, boolean autohide) {
		CommonBaseDialog dialog;
		switch (info.getType()) {
		case 0:
			dialog = new CommonBaseDialog("alarm clock dialog");
			break;
		case 1:
			dialog = new CommonBaseDialog("short timer dialog");
			break;
		case 2:
			dialog = new CommonBaseDialog("warning dialog");
			break;
		case 3:
			dialog = new CommonBaseDialog("notice dialog");
			break;
		case 4:
			dialog = new CommonBaseDialog("error dialog");
			break;
		case 7:
			dialog = new CommonBaseDialog("confirmation dialog");
			break;
		default:
			throw new IllegalArgumentException(new StringBuffer().append("invalid dialog info with type ").append(info.getType()).toString());
		}
		dialog.setInfo(info);
		return dialog;
	}

	public final void hideDialog(DialogInfo info) {
		hideDialog(info, true);
	}

	public final void hideDialog(DialogInfo info, boolean toSkipSubType) {
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(new StringBuffer().append(oldName).append(" DialogManager->hide ").append(info).toString());
		hideDialogImpl(info, toSkipSubType);
		th.setName(oldName);
	}

	protected abstract void hideDialogImpl(DialogInfo info, boolean toSkipSubType);

	protected abstract void hideDialog(CommonBaseDialog dialog);

	protected abstract void hideDialogEDT(CommonBaseDialog dialog);

	public static void disposeAll() {
		if (dialogManager != null)
			dialogManager.disposeAllDialogs();
	}

	/**
	 * A second call before reset returns at once, so disposeAllDialogsImpl runs once per disposal
	 * cycle.
	 */
	private void disposeAllDialogs() {
		if (isDisposedAll)
			return;
		isDisposedAll = true;
		disposeAllDialogsImpl();
	}

	protected abstract void disposeAllDialogsImpl();

	public abstract BaseDialogInterface getVisibleDialog(DialogInfo info);

	public abstract boolean hasVisibleDialog();

	/**
	 * Creates the manager first if none exists yet.
	 */
	public static boolean hasMoreDialogs() {
		return getInstance().hasMoreDialogsImpl();
	}

	protected abstract boolean hasMoreDialogsImpl();

	protected SoundChannelFactory soundChannelFactory;
	public void setSoundChannelFactory(SoundChannelFactory service) {
		soundChannelFactory = service;
	}

	/**
	 * Plays only when a factory is set, the factory yields a "system" channel, and info names a
	 * sound file; the play time also comes from info.
	 */
	protected void playSound(DialogInfo info) {
		if (soundChannelFactory != null) {
			SoundChannel soundChannel = soundChannelFactory.getChannelInstance("system");
			if (soundChannel != null) {
				if (info.getSoundFile() != null)
					soundChannel.playSoundFile(info.getSoundFile(), info.getPlayTime());
			}
		}
	}

	/**
	 * info is not read; whatever the system channel is playing is stopped.
	 */
	protected void stopSound(DialogInfo info) {
		if (soundChannelFactory != null) {
			SoundChannel soundChannel = soundChannelFactory.getChannelInstance("system");
			if (soundChannel != null)
				soundChannel.stopPlaying();
		}
	}
}
