package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPropertyAnimation;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QGraphicsBlurEffect;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsItemAnimation;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.List;

/**
 * Este animador de opacidad es un ejemplo sobre crear una animacion propia
 * sobre tipos de datos personalizados usando KPropertyAnimation.
 * Para eso, KPropertyAnimation invoca los métodos setters de la propiedad.
 * La clase ApplicationTransitionAnimation tiene métodos setOpacity(double) y
 * setBlur(int) para hacer la animacion de transparencia y de blur sobre un
 * QGraphicsBlurEffect cuando se cambia de una aplicacion a otra.
 */

public class ApplicationTransitionAnimation {
	public static final int NO_PANEL_IS_FULLSCREEN = 0x00;
	public static final int OLD_PANEL_IS_FULLSCREEN = 0x01;
	public static final int NEW_PANEL_IS_FULLSCREEN = 0x02;
	public static final int BOTH_PANELS_ARE_FULLSCREEN = 0x04;
	
	private static final int SCALE_ANIMATION = 1;
	private static final int OPACITY_ANIMATION = 2;
	private static final int BLUR_ANIMATION = 3;
	
	// es el tamano final para reducir el zoom alcanzado
	private static final QSizeF FINAL_SIZE = new QSizeF(5,5);
	// la resolucion de la animacion (cantidad de frames)
	private static final int FRAMES_COUNT = 100;
	
	// el scene principal
	final KScene mainScene;
	// el panel principal que tiene encima el panel viejo y el panel nuevo
	final KPanel mainPanel;
	// es la nueva aplicacion GUI que vamos a mostrar luego (componente vivo)
	final KComponent newApplicationGUI;
	// la vieja aplicacion GUI que vamos a ocultar (componente vivo)
	private final KComponent oldApplicationGUI;
	// page contiene la imagen de la viejaAplicacionGUI
	private final KComponent oldApplicationScreen;
	// page contiene la imagen de la nuevaAplicacionGUI
	final KComponent newApplicationScreen;
	
	private static KComponent welcomeScreen = null;
	
	// se notifica una vez que termina la animacion
	final Object finishLock;
	
	private KComponent currentApplicationGUI;
	
	// rectangulo de las imagenes inicial y final
	private QRectF initialBounds;
	private QRectF middleBounds;
	private QRectF finalBounds;
	
	// la animacion de propiedad para la opacidad o el blur
	private KPropertyAnimation effectAnimation;
	
	// la animacion sobre una imagen que genera
	// la ilusion de que las imagenes se acercan
	private QGraphicsItemAnimation transitionAnimation;
	
	// es la linea de tiempo de transitionAnimation
	private QTimeLine timeline;
	
	// El blur a aplicar a la imagen
	private QGraphicsBlurEffect blurEffect;
	
	private final boolean updateMainPanel;
	
	final int fullscreenMode;
	
	private static final int TOTAL_ANIMATION_TIME =
		Integer.getInteger("bje.cp.app.transition.duration", 300);
	
	private static final int UPDATE_INTERVAL =
		Integer.getInteger("bje.cp.app.transition.intupdate", 10);
	
	// scale = 1
	// fade = 2
	// blur = 3
	private static final int ANIMATION_TYPE =
		Integer.getInteger("bje.cp.application.animation.type", 2);
	
	private static final int MAX_BLUR =
		Integer.getInteger("bje.cp.application.animation.blurradius", 3);
	
	private static final int ANIM_CURVE_FWD =
		Integer.getInteger("bje.cp.application.animation.curve.forward", 0);
	
	private static final int ANIM_CURVE_BWD =
		Integer.getInteger("bje.cp.application.animation.curve.backward", 0);
	
	public ApplicationTransitionAnimation(KPanel mainPanel, KComponent oldAppGUI, 
			KComponent newAppGUI, Object finishLock, boolean isForwardAnim) {
		this(mainPanel, oldAppGUI, newAppGUI, finishLock, isForwardAnim, NO_PANEL_IS_FULLSCREEN);
	}
	
	public ApplicationTransitionAnimation(KPanel mainPanel, KComponent oldAppGUI, 
			KComponent newAppGUI, Object finishLock, boolean isForwardAnim, int fullscreenMode) {
		mainScene = KUtils.getScene();
		this.mainPanel = mainPanel;
		this.newApplicationGUI = newAppGUI;
		this.oldApplicationGUI = oldAppGUI;
		this.updateMainPanel = isForwardAnim;
		this.fullscreenMode = fullscreenMode;
		// obtiene la imagen del viejo y el nuevo panel
		this.oldApplicationScreen = KUtils.createScreenCapture(oldAppGUI);
		
		// Keeps the capture of a visible welcome screen in a static field so a later transition
		// back to it can reuse the image instead of capturing again.
		if (isWelcomeScreen(oldAppGUI) && oldAppGUI.isVisible()) {
			welcomeScreen = oldApplicationScreen;
		}
		
		// The cached welcome capture is used once and then cleared, so the next transition that
		// leaves the welcome screen captures it anew.
		if (isWelcomeScreen(newAppGUI) && welcomeScreen != null) {
			this.newApplicationScreen = welcomeScreen;
			welcomeScreen = null;
		} else {
			this.newApplicationScreen = KUtils.createScreenCapture(newAppGUI);
		}
		
		this.finishLock = finishLock;
		
		// determina el rectangulo inicial y final de los componentes
		QRectF bounds = mainPanel.getBounds();
		initialBounds = oldAppGUI.getBounds();
		// The center point is computed as (x + width) / 2, which is the midpoint only when the
		// panel starts at x = 0; for a panel at x = 0, width 800 it gives 400. The image shrinks
		// toward this 5x5 rectangle.
		middleBounds = new QRectF((bounds.x() + bounds.width()) / 2, (bounds.y() + bounds.height()) / 2, FINAL_SIZE.width(), FINAL_SIZE.height());
		finalBounds = newAppGUI.getBounds();
		
		KUtils.refQObject(bounds);
		
		switch(ANIMATION_TYPE) {
		case SCALE_ANIMATION:
			// el tiempo total que debe durar la animacion es configurable
			// configura la linea de tiempo del frameRange y los intervalos
			timeline = new QTimeLine(TOTAL_ANIMATION_TIME, getParent());
			timeline.setFrameRange(0, FRAMES_COUNT);
			// With the default 300 ms and 100 frames this gives an update every 3 ms; integer
			// division yields 0 when the duration is under 100 ms.
			timeline.setUpdateInterval(TOTAL_ANIMATION_TIME / FRAMES_COUNT);

			// The slots are connected by name, so renaming finished() or repaint() silently breaks
			// the scale animation.
			timeline.finished.connect(this, "finished()");
			timeline.frameChanged.connect(this, "repaint()");

			// ahora crear el metodo de animacion sobre un QGraphicsItem
			transitionAnimation = new QGraphicsItemAnimation(getParent());
			break;
		case OPACITY_ANIMATION:
			// KPropertyAnimation drives the "opacity" property through setOpacity(double);
			// renaming that setter breaks the fade.
			effectAnimation = new KPropertyAnimation(this, "opacity", 
					KUtils.getQEasingCurve(ANIM_CURVE_FWD));
			effectAnimation.setBackwardCurve(KUtils.getQEasingCurve(ANIM_CURVE_BWD));

			effectAnimation.setDuration(TOTAL_ANIMATION_TIME);
			effectAnimation.setFrames(FRAMES_COUNT);
			effectAnimation.setStartValue(new Double(1.0));
			effectAnimation.setEndValue(new Double(0.0));
			effectAnimation.setUpdateInterval(UPDATE_INTERVAL);
			break;
		case BLUR_ANIMATION:
			// el tiempo total que debe durar la animacion es configurable
			effectAnimation = new KPropertyAnimation(this, "blur",
					QEasingCurve.Type.Linear);

			effectAnimation.setDuration(TOTAL_ANIMATION_TIME);
			effectAnimation.setFrames(FRAMES_COUNT);
			effectAnimation.setStartValue(new Integer(1));
			effectAnimation.setEndValue(new Integer(MAX_BLUR));
			effectAnimation.setUpdateInterval(UPDATE_INTERVAL);

			// configura el blur effect en el panel
			blurEffect = new QGraphicsBlurEffect();
			// The radius starts at 0 even though the animation starts at 1, so the panel shows
			// unblurred until the first frame.
			blurEffect.setBlurRadius(0);
			((KScrollableComponent) mainPanel).setGraphicsEffect(blurEffect);
			break;
		default:
			// nothing to do here
			break;
		}
	}
	
	/**
	 * Frees the static welcome capture shared across instances; it must be called once that
	 * capture is no longer wanted, since destroy() never frees it.
	 */
	public static void reset() {
		if (welcomeScreen != null) {
			welcomeScreen.destroy();
			welcomeScreen.dispose();
			welcomeScreen = null;
		}
	}
	
	private boolean isWelcomeScreen(KComponent comp) {
		if (comp instanceof KPanel) {
			KPanel panel = (KPanel) comp;
			if (panel.getName() != null)
				return panel.getName().startsWith("ControlScreen CP-WELCOME");
		}
		return false;
	}

	/**
	 * Busca el primer QGraphicsView de la aplicacion y devuelve su viewport
	 * @return QWidget, o null si no hay ningun QGraphicsView
	 */
	private static QWidget getParent() {
		List<QWidget> widgets = QApplication.allWidgets();
		Iterator<QWidget> widgetIl = widgets.iterator();
		while (widgetIl.hasNext()) {
			Object next = widgetIl.next();
			if (next instanceof QGraphicsView) {
				return ((QGraphicsView) next).viewport();
			}
		}
		return null;
	}
	
	/**
	 * Reemplaza la vieja aplicacion GUI por su captura de pantalla
	 */
	public void configureAnimationForStart() {
		currentApplicationGUI = oldApplicationScreen;
		if (ANIMATION_TYPE == SCALE_ANIMATION) {
			transitionAnimation.setItem(oldApplicationScreen);
			transitionAnimation.setTimeLine(timeline);
			transitionAnimation.setPosAt(0.0, initialBounds.topLeft());
			transitionAnimation.setPosAt(1.0, middleBounds.topLeft());
			transitionAnimation.setScaleAt(0, 1, 1);
			transitionAnimation.setScaleAt(1, 0.01, 0.01);
		}
		
		oldApplicationScreen.setPos(initialBounds.topLeft());
		// Fullscreen panels live in the scene content pane rather than in mainPanel, so the
		// capture must replace the content pane there.
		if ((fullscreenMode == OLD_PANEL_IS_FULLSCREEN) || (fullscreenMode == BOTH_PANELS_ARE_FULLSCREEN)) {
			mainScene.getContentPane().remove(this.oldApplicationGUI);
			mainScene.replaceContentPane(oldApplicationScreen);
		} else {
			mainPanel.remove(this.oldApplicationGUI);
			mainPanel.add(oldApplicationScreen);
		}
	}
	
	/**
	 * Reemplaza la captura vieja por la captura de la nueva aplicacion GUI
	 */
	public void configureAnimationForEnd() {
		currentApplicationGUI = newApplicationScreen;
		// Each mode undoes exactly what configureAnimationForStart did with the old capture and
		// places the new capture where the new GUI will live.
		if (fullscreenMode == NO_PANEL_IS_FULLSCREEN) {
			mainPanel.remove(this.oldApplicationScreen);
			mainPanel.add(this.newApplicationScreen);
		} else if (fullscreenMode == OLD_PANEL_IS_FULLSCREEN) {
			mainScene.restoreContentPane();
			mainPanel.add(this.newApplicationScreen);
		} else if (fullscreenMode == NEW_PANEL_IS_FULLSCREEN) {
			mainPanel.remove(this.oldApplicationScreen);
			mainScene.replaceContentPane(newApplicationScreen);
		} else if (fullscreenMode == BOTH_PANELS_ARE_FULLSCREEN) {
			// el viejo panel ahora es el nuevo!
			mainScene.replaceContentPane(this.newApplicationScreen);
		}
		
		if (ANIMATION_TYPE == SCALE_ANIMATION) {
			transitionAnimation.setItem(this.newApplicationScreen);
			transitionAnimation.setTimeLine(timeline);
			transitionAnimation.setPosAt(0.0, middleBounds.topLeft());
			transitionAnimation.setPosAt(1.0, finalBounds.topLeft());
			transitionAnimation.setScaleAt(0, 0.01, 0.01);
			transitionAnimation.setScaleAt(1, 1, 1);
			
			newApplicationScreen.setPos(middleBounds.topLeft());
			// The new capture starts at 1% scale at the center so the first frame matches the
			// scale keyframe at 0.
			newApplicationScreen.scale(0.01, 0.01);
		} else if (ANIMATION_TYPE == OPACITY_ANIMATION) {
			KComponent componentToUpdate = getComponentToUpdate();
			// The component is made fully transparent here because the backward animation runs
			// from 0.0 up to 1.0.
			componentToUpdate.setOpacity(0.0);
			newApplicationScreen.setPos(finalBounds.topLeft());
		} else {
			blurEffect.setBlurRadius(MAX_BLUR);
		}
	}
	
	/**
	 * Devuelve el componente cuyo valor van a actualizar los setters.
	 */
	private KComponent getComponentToUpdate() {
		// In a forward transition the setters act on the whole container; otherwise they act on
		// whichever capture is currently shown.
		if (this.updateMainPanel) {
			if (fullscreenMode != NO_PANEL_IS_FULLSCREEN)
				return mainScene.getVisibleContentPane();
			return mainPanel;
		}
		return currentApplicationGUI;
	}
	
	/**
	 * Aplica la opacidad al componente a actualizar
	 */
	public void setOpacity(double opacity) {
		KComponent componentToUpdate = getComponentToUpdate();
		componentToUpdate.setOpacity(opacity);
	}
	
	/**
	 * Aplica el radio de blur y repinta
	 * @param blur
	 */
	public void setBlur(int blur) {
		blurEffect.setBlurRadius(blur);
		getComponentToUpdate().repaint();
	}
	
	/**
	 * Repinta el componente a actualizar en cada frame
	 */
	public void repaint() {
		if (animMeasure)
			measureAnimStep();
		KComponent componentToUpdate = getComponentToUpdate();
		componentToUpdate.repaint();
	}
	
	/**
	 * Cambia el panel por el otro
	 */
	public void finished() {
		try {
			_finished();
		} catch (Exception e) {
			Logger.error("Exception in timeline finished!", e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}
	}
	
	/**
	 * Called twice per transition: first when the old capture's animation ends, which swaps in the
	 * new capture and runs the animation backward, then when that ends, which puts the live GUI in
	 * place and notifies finishLock.
	 */
	public void _finished() {
		if (animMeasure)
			measureAnimFinished();
		
		if (currentApplicationGUI == newApplicationScreen) {
			QCoreApplication.invokeLater(10, new QTRunnable() {
				@Override
				public void safeRun() {
					// The effect and opacity are cleared on the final component because the
					// animation left them on the container or the GUI.
					if ((fullscreenMode == NEW_PANEL_IS_FULLSCREEN) || (fullscreenMode == BOTH_PANELS_ARE_FULLSCREEN)) {
						mainScene.restoreContentPane();
						mainScene.getContentPane().setOpacity(1.0f);
						mainScene.getContentPane().add(newApplicationGUI);
						newApplicationGUI.setGraphicsEffect(null);
		            	newApplicationGUI.setOpacity(1.0f);
					} else {
						// newApplicationScreen is my page, remove it and add the real new
		            	mainPanel.remove(newApplicationScreen);
		            	mainPanel.add(newApplicationGUI);
		            	mainPanel.setGraphicsEffect(null);
		            	mainPanel.setOpacity(1.0f);
					}

					// Waiting threads are woken only after the live GUI has been added, never
					// after the first half.
					if (finishLock != null) {
						synchronized (finishLock) {
							finishLock.notify();
						}
					}
				}
			});
		} else {
			// the old screen capture finished its animation, switch to
			// newApplicationScreen (which is my page screen capture)
			configureAnimationForEnd();
			QCoreApplication.invokeLater(10, new QTRunnable() {
				@Override
				public void safeRun() {
					__animationStart(false);
				}
			});
		}
	}
	
	public void destroy() {
		if (timeline != null) {
			timeline.setParent(null);
			timeline.dispose();
			timeline = null;
		}
		if (transitionAnimation != null) {
			transitionAnimation.setParent(null);
			transitionAnimation.dispose();
			transitionAnimation = null;
		}
		if (effectAnimation != null) {
			effectAnimation.destroy();
			effectAnimation = null;
		}
		if (oldApplicationScreen != null) {
			// The old capture may be the cached welcome image, which must survive for reuse until
			// reset().
			if (welcomeScreen != oldApplicationScreen) {
				oldApplicationScreen.destroy();
				oldApplicationScreen.dispose();
			}
		}
		if (newApplicationScreen != null) {
			// The new capture is disposed even if it came from the welcome cache, since that cache
			// was already cleared when it was taken.
			newApplicationScreen.destroy();
			newApplicationScreen.dispose();
		}
	}

	/**
	 * Inicia la animacion en 10 milisegundos
	 */
	public void start() {
		configureAnimationForStart();
		QCoreApplication.invokeLater(10, new QTRunnable() {
			@Override
			public void safeRun() {
				__animationStart(true);
			}
		});
	}

	/**
	 * Las lineas del timeline o effectAnimation las tengo que invocar desde el
	 * mismo thread del evento (QCoreApplication.invokeLater(...));
	 */
	final void __animationStart(boolean setup) {
		if (animMeasure)
			measureAnimStarted();
		if (ANIMATION_TYPE == SCALE_ANIMATION) {
			timeline.start();
		} else {
			// true plays the effect forward over the old capture; false plays it backward over the
			// new one, restoring full opacity or reducing the blur.
			if (setup) {
				effectAnimation.startForward();
			} else {
				effectAnimation.startBackward();
			}
		}
	}
	
	private static boolean animMeasure =
		Boolean.getBoolean("bje.cp.app.transition.measure");

	private static boolean animMeasureDebug =
		Boolean.getBoolean("bje.cp.app.transition.debug");

	private String animName = "";
	private int animFrames = 0;
	private long animStart = -1;

	/** Handler de inicio de traceo de animacion por consola. */
	private void measureAnimStarted() {
		animName = "AT-" + currentApplicationGUI.toString();
		if (animMeasureDebug) {
			System.out.println("[MEASURE][" + animName + "] " +
					"START frames:" + animFrames);
			// A start time other than -1 means the previous measurement never reached
			// measureAnimFinished.
			if (animStart != -1) {
				Exception cause = new IllegalStateException("already started!");
				cause.printStackTrace();
			}
		}
		animFrames = 0;
		animStart = System.currentTimeMillis();
	}

	/** Handler por paso de la animacion, cuenta los frames. */
	private void measureAnimStep() {
		if (animStart == -1) {
			if (animMeasureDebug) {
				Exception cause = new IllegalStateException("already stopped!");
				cause.printStackTrace();
			}
			return;
		}
		animFrames++;
		if (animMeasureDebug) {
			System.out.println("[MEASURE][" + animName + "] " +
					"STEP frames:" + animFrames);
		}
	}

	/** Handler de traceo de fin de animacion por consola. */
	private void measureAnimFinished() {
		if (animMeasureDebug) {
			System.out.println("[MEASURE][" + animName + "] " +
					"STOP frames:" + animFrames);
		}
		if (animStart == -1) {
			if (animMeasureDebug) {
				Exception cause = new IllegalStateException("already stopped!");
				cause.printStackTrace();
			}
			return;
		}
		if (animStart < 0) return;
		
		long t = (System.currentTimeMillis() - animStart);
		// For property animations the step count comes from the animation itself, since repaint()
		// is driven only by the timeline.
		int frames = (effectAnimation != null) ? effectAnimation.getSteps() : animFrames; 
		
		animStart = -1;
		animFrames = 0;
		
		// Skipped when no time elapsed, to avoid dividing by zero in the FPS figure; for example
		// 100 steps in 300 ms gives about 333 FPS.
		if (t != 0) {
			if (ANIMATION_TYPE == SCALE_ANIMATION) {
				System.out.println("[MEASURE][" + animName + "] Animated " +
						frames + " steps for " +
						t + ((timeline != null) ? ("/" + timeline.duration()) : "") +
						" ms. (" + 1000.0 * frames / t + " FPS)");
			} else {
				System.out.println("[MEASURE][" + animName + "] Animated " + 
						frames + " steps for " + 
						t + ((effectAnimation != null) ? ("/" + effectAnimation.getDuration()) : "") +
						" ms. (" + 1000.0 * frames / t + " FPS)");
			}
		}
		animName = "";
	}
}
