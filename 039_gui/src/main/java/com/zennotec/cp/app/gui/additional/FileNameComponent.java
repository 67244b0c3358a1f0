package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.additional.ui.FileNameComponentUI;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

/**
 * Componente que muestra un nombre de archivo sobre una imagen de fondo,
 * con una flecha opcional.
 */
public class FileNameComponent extends KPanel {
	// el fondo del componente, con frames normal, resaltado y deshabilitado
	private KMultipartImage image;
	
	// el titulo del FileNameComponent
	private String title;
	
	// indica si debe mostrarse la flecha de avance
	private boolean showArrow;
	
	private FileNameComponentUI ui;
	
	/**
	 * Instancia el componente sin quitar la extension del titulo.
	 */
	public FileNameComponent(String title, KMultipartImage image, boolean showArrow, int width) {
		this(title, false, image, showArrow, width);
	}
	
	/**
	 * Instancia el componente, opcionalmente sin la extension del titulo.
	 */
	public FileNameComponent(String title, boolean trimExtension, KMultipartImage image, boolean showArrow, int width) {
		super("File Title Component", false);
		this.image = image;
		// With trimming, everything from the last dot is removed: "a.b.txt" becomes "a.b", and a
		// name with no dot is unchanged.
		this.title = trimExtension ? getFileTitleWithoutExtension(title) : title;
		this.showArrow = showArrow;
	}
	
	/**
	 * Suelta la imagen y libera el componente.
	 */
	protected void release() {
		// The image reference is dropped but not disposed here; the caller keeps ownership of it.
		image = null;
		super.release();
	}
	
	/**
	 * @see com.zennotec.cp.app.gui.basic.KComponent#getComponentUI()
	 */
	public KComponentUI getComponentUI() {
		if (ui == null) {
			ui = new FileNameComponentUI();
		}
		return ui;
	}
	
	/**
	 * @return el titulo del FileNameComponent, acceso de paint de UI
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * @return el frame de fondo segun el estado, o null si no hay imagen
	 */
	public QPixmap getImage() {
		QPixmap result = null;
		if (this.image != null) {
			// Frame 1 is the highlighted frame and frame 2 the disabled one; if either is missing,
			// frame 0 (normal) is used.
			if (isEnabled() && isHighlighted())
				result = image.getFrame(1);
			else if (!isEnabled()) 
				result = image.getFrame(2);
			if (result == null)
				result = image.getFrame(0);
		}
		return result;
	}
	
	/**
	 * @return indica si debe mostrarse una flecha de final de avance
	 */
	public boolean shouldShowArrow() {
		return showArrow;
	}
	
	public String toString() {
		return "FileNameComponent [title=" + title + "]";
	}
	
	private static String getFileTitleWithoutExtension(String title) {
		// A null title throws here when trimming is requested.
		if (title.indexOf('.') != -1)
			return title.substring(0, title.lastIndexOf('.'));
		return title;
	}
}
