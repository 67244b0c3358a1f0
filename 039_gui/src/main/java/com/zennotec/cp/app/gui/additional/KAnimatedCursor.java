package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QGraphicsItem;

public class KAnimatedCursor {
	// wait icon central
	KPushButton waitIcon;
	KIconAnimation waitAnim;
	KMultipartImage waitIcons;

	// If the animation of the long process icon is shown
	boolean isShown = false;

	// duracion de un ciclo de la animacion
	static final int ROUND_CYCLE =
		Integer.getInteger("bje.cp.waitCursor.cycle.time", 1500);
	
	/**
	 * Agregar el cursor de espera
	 */
	public void showWaitIcon(KComponent center) {
		// Repeated calls while the icon is shown are ignored, so only one icon and one animation
		// exist at a time.
		if (isShown)
			return;
		
		this.isShown = true;
		waitIcons = KSkinManager.getImage("06", "174", false);
		
		// agrega el icono de carga animado!
		waitAnim = new KIconAnimation(waitIcons, 0, -waitIcons.frameCount());
		waitIcon = new KPushButton(waitIcons.getFrame(0), true);
		QSize iconSize = waitIcons.getFrame(0).size();
		waitIcon.setSize(iconSize.width(), iconSize.height());
		if (center != null) {
			// centrarlo sobre el componente dado
			QRectF bounds = center.sceneBoundingRect();
			// Centers the icon on the component's scene rectangle; a 100x100 area at (50,50) with
			// a 32x32 icon gives (84,84).
			waitIcon.setLocation(bounds.width() / 2 - (iconSize.width() / 2) + bounds.x(),
					bounds.height() / 2 - (iconSize.height() / 2) + bounds.y());
			KUtils.refQObject(bounds);
		} else {
			// si no, poner en la pantalla
			QSize screenSize = KUtils.getScreenSize();
			waitIcon.setLocation(screenSize.width() / 2 - (iconSize.width() / 2),
					screenSize.height() / 2 - (iconSize.height() / 2));
			KUtils.refQObject(screenSize);
		}
		
		waitIcon.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
		waitIcon.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		// A high Z value keeps the icon drawn above ordinary scene items.
		waitIcon.setZValue(16);
		KUtils.getScene().addItem(waitIcon);
		waitIcon.setIconAnimation(waitAnim);
		waitAnim.start(ROUND_CYCLE);
		waitIcon.repaint();
		
		KUtils.refQObject(iconSize);
	}

	/**
	 * Remover el cursor de espera
	 */
	public void hideWaitIcon() {
		// Safe to call when nothing is shown; the fields are null in that case.
		if (!isShown)
			return;
		
		this.isShown = false;
		// detiene el icono de carga animado
		waitAnim.stop();
		// The bounds are read before removal so that exactly the area the icon covered can be
		// repainted afterward.
		QRectF rect = waitIcon.getBounds();
		int xx = (int)rect.x();
		int yy = (int)rect.y();
		int ww = (int)rect.width();
		int hh = (int)rect.height();
		KUtils.getScene().removeItem(waitIcon);
		KUtils.getViewport().update(xx, yy, ww, hh);
		KUtils.refQObject(rect);
		
		waitIcon.destroy();
		waitIcons.dispose();
		
		waitAnim = null;
		waitIcon = null;
		waitIcons = null;
	}
}
