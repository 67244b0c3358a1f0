/*
 * Embeds the platform file browser in the DES history panel so the user can pick a directory and
 * export all history events to it. init builds the embedded browser GUI once, with back and export
 * buttons in its list header. showFB then obtains a FileBrowser, installs this object as its
 * filter and binds the widget to it. directoryEntered records the chosen directory and enables
 * export. Releasing either button returns to the history view, and the export button additionally
 * runs the export in a wait dialog.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.gui.filebrowser2.FileBrowserWidget;
import com.zennotec.cp.gui.filebrowser2.plugin.FileBrowserSelectionListener;
import com.zennotec.cp.gui.importexport.ExportColumnRenderer;
import com.zennotec.cp.sys.firmware.FSMount;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QPixmap;

public class FBHandler implements KActionListener, CustomFileFilter, FileBrowserSelectionListener
{
	HistoryPanel mainPanel;
	ApplicationContext ctx;
	
	boolean isInitted = false;
	boolean isShown = false;
	
	FileBrowser fileBrowserApp;
	CustomFile selectedPath;
	
	ApplicationGUI fbGUI;
	FileBrowserWidget fBrowserWidget;
	
	KPushButton backBtn;
	KPushButton exportBtn;
	
	KPanel fbPanel;
	
	/**
	 * Set once init succeeds and cleared by deactivate, so getChildren returns null before init
	 * and after deactivation.
	 */
	ApplicationGUI[] children;
	
	KMultipartImage export_icon = KSkinManager.getImage("08", "002");
	QPixmap back_icon = KSkinManager.getImage("08", "005").getFrame(0);
	
	public FBHandler(HistoryPanel mainPanel, ApplicationContext ctx)
	{
		this.mainPanel = mainPanel;
		this.ctx = ctx;
		
		fbPanel = new KPanel("DES/History/FBPanel", true);
	}
	
	public KPanel getPanel()
	{
		return fbPanel;
	}
	
	public void showFB()
	{
		// Does nothing after the first successful call; a failed attempt is retried on the next
		// showFB.
		init();
		// Without the file browser the history stays shown.
		if(!isInitted)
		{
			mainPanel.returnToHistory();
			return;
		}
		
		fileBrowserApp = Activator.getFileBrowser();
		if(fileBrowserApp != null)
		{
			fileBrowserApp.setCustomFileFilter(this);
		}
		
		fBrowserWidget.init(fileBrowserApp, new ExportColumnRenderer(GUIImpl.localizer), this);
	}
	
	public void hideFB()
	{
		if(fileBrowserApp != null)
		{
			fileBrowserApp.dispose(true);
			fileBrowserApp = null;
		}
	}
	
	private void init()
	{
		if(isInitted)
			return;
		
		backBtn = new KPushButton(back_icon, false);
		backBtn.addKActionListener(this);
		
		exportBtn = new KPushButton((String) null, false);
		exportBtn.setIcon(export_icon);
		exportBtn.addKActionListener(this);
		
		// If CP-FILE or its GUI is unavailable, the method returns with isInitted false, and the
		// next attempt creates the buttons again.
		ApplicationService fbs = ctx.getApplicationService("CP-FILE", -1);
		if(fbs == null)
			return;
		
		fbGUI = ctx.createApplicationGUI(fbs);
		if(fbGUI == null)
			return;
		
		children = new ApplicationGUI[] { fbGUI };
		
		KComponent fbComp = fbGUI.getUI();
		// The cast requires the file application's GUI component to be a FileBrowserWidget.
		fBrowserWidget = (FileBrowserWidget)fbComp;
		
		// The list width is the last cell column plus one; for example, 3 gives 4 columns.
		fBrowserWidget.setListWidthInColumns(GUIConstants.getLastCellColumn() + 1);
		fBrowserWidget.addListHeaderButtons(new KPushButton[] { backBtn, exportBtn });
		fbComp.setLocation(0, 0);
		fbPanel.add(fbComp);
		
		isInitted = true;
	}
	
	public void deactivate()
	{
		// Disposes any open browser before deactivating the embedded GUI; isInitted stays true.
		children = null;
		
		if(fileBrowserApp != null)
		{
			fileBrowserApp.dispose(true);
			fileBrowserApp = null;
		}
		
		if(fbGUI != null)
		{
			fbGUI.deactivate();
			fbGUI = null;
		}
	}
	
	public ApplicationGUI[] getChildren()
	{
		return children;
	}

	public boolean accept(CustomFile file)
	{
		// Rejects every file offered to the filter.
		return false;
	}

	public void risingEdge(KAction action) {}
	
	public void longPress(KAction action) {}

	public void releasedLong(KAction action)
	{
		// A long press behaves exactly like a short one.
		releasedShort(action);
	}

	public void releasedShort(KAction action)
	{
		// Both buttons return to the history view before anything else.
		mainPanel.returnToHistory();
		
		// export the file list
		if(action.getSource() == exportBtn)
		{
			// dispose(false) hands back the mount, which the job captures; the job reads
			// selectedPath when it runs, so it uses the last directory entered.
			final FSMount mount = fileBrowserApp.dispose(false);
			InterruptableJob job = new InterruptableJob()
			{
				public void run()
				{
					mainPanel.getRealApp().exportAllHistoryEvents(mount, selectedPath.getAbsolutePath());
				}

				public void interrupt() {}
			};
			
			ctx.jobWaitDialog(job, 0, "DESExport", "");
		}
		else
		{
			fileBrowserApp.dispose(true);
		}
		// Cleared on both paths so hideFB and deactivate do not dispose it again.
		fileBrowserApp = null;
	}

	public void fileSelected(CustomFile selectedFile, Object source) {}

	public void directoryEntered(final CustomFile directory)
	{
		// Stored on the calling thread; the button update below is posted to the Qt thread.
		selectedPath = directory;
		
		QCoreApplication.invokeLater(new QTRunnable()
		{
			public void safeRun()
			{
				// A null directory disables export. The brushes from the history list's first
				// column are swapped so the pressed look marks export when it is enabled and back
				// otherwise.
				exportBtn.setEnabled(directory != null);
				if(exportBtn.isEnabled())
				{
					exportBtn.setBackgroundBrush(((KComponent)mainPanel.historyList.getColumn(0)).getPressedBackgroundBrush());
					backBtn.setBackgroundBrush(((KComponent)mainPanel.historyList.getColumn(0)).getBackgroundBrush());
				}
				else
				{
					exportBtn.setBackgroundBrush(((KComponent)mainPanel.historyList.getColumn(0)).getBackgroundBrush());
					backBtn.setBackgroundBrush(((KComponent)mainPanel.historyList.getColumn(0)).getPressedBackgroundBrush());
				}
			}
		});
	}
}
