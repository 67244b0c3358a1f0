/*
 * Plots a deceleration curve for visual checking. A 760x440 graphics item samples v − k·t² once
 * per pixel column and draws it upward from the bottom edge. It marks the total travel distance in
 * red, then recomputes the attenuation needed to travel a fixed distance and prints both results.
 * main and createKTest set up the Qt application, a screen-sized root panel and the event loop.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.Map;

public class FunctionTest extends KTest {
   

 private KPanel rootPanel;
    
    /**
     * The panel argument is not used by the item; it is added straight to the static scene.
     */
    public static void createPanel(KPanel panel) {
        QGraphicsItem fun = new QGraphicsItem() {

          private QRectF    bounds =  new QRectF(0,0,760,440);
          
            @Override
            public QRectF boundingRect() {
                return bounds;
            }

            @Override
            public void paint(QPainter painter, QStyleOptionGraphicsItem options, QWidget w) {
                painter.fillRect(bounds, new QColor(0xde, 0xde, 0xde));
                // Moves the origin to the bottom edge; points are drawn at negated y so larger
                // values appear higher.
                painter.translate(0.0, bounds.height());
                painter.setPen(new QColor(2,2,2));
                double VELOCITY_FACTOR = 7.0;
                double ATTENUATION_FACTOR = 2.0;
                
                double ATTENUATION = 0.1/ATTENUATION_FACTOR;
                // With these factors, ATTENUATION is 0.1/2 = 0.05 and velocity is 8*7 = 56.
                double velocity = 8*VELOCITY_FACTOR;
                // One sample per pixel column, 760 in total, each holding t².
                double[] points = new double[(int) bounds.width()];
                double maxY = 0;
                for (int t = 0; t < points.length; t++) {
                    double y = fun(t);
                    points[t] = y;
                    if(y > maxY) {
                        maxY = y;
                    }
                }
                
                // Time until v − k·t² reaches zero: sqrt(56/0.05) = sqrt(1120) ≈ 33.47.
                double duration = Math.sqrt(velocity / ATTENUATION);
                // Integral of v − k·t² up to that time, which reduces to (2/3)·v·duration ≈
                // (2/3)·56·33.47 ≈ 1249.4.
                double distance = (velocity*duration) - (ATTENUATION/3)*(duration*duration*duration);
                
                double factor = 1.0;
                
                for (int t = 0; t < points.length; t++) {
                    // Evaluates v − k·x at x = t², giving the remaining velocity at time t; for
                    // example, t = 10 gives 56 − 0.05·100 = 51.
                    double y = fun2(points[t], velocity*factor, ATTENUATION*factor);
                    // Only non-negative values are printed, which here is t from 0 to 33, because
                    // 34² = 1156 exceeds 1120.
                    if(y >=0) {
                        System.out.println(t+"x"+(int)y);
                    }
                    painter.drawPoint(t, -(int) Math.round(y));
                }
                System.out.println("--------------- DURATION: " + duration);
                System.out.println("--------------- DISTANCE: " + distance);
                System.out.println("--------------- VELOCITY: " + velocity);
                
                painter.setPen(new QColor(0xde, 0x2, 0x2));
                // Red marker one pixel above the bottom edge, about 1249 pixels long, so it runs
                // past the 760-wide bounds.
                painter.drawLine(0,-1, (int)Math.round( distance), -1);
                
                distance = 565;
                System.out.println("Set Distance == "+distance);
                
                double dragVelocityAttenuation = ATTENUATION;
                
                // Solves distance = (2/3)·v·sqrt(v/k) for k: 4·56³/(9·565²) = 702464/2873025 ≈
                // 0.2445.
                dragVelocityAttenuation = 4*velocity*velocity*velocity/(9*distance*distance);
                
                System.out.println(ATTENUATION+" ============== "+dragVelocityAttenuation);
                
                // With k ≈ 0.2445 the stop time is sqrt(56/0.2445) ≈ 15.13, and the distance
                // recomputed on the next line comes back to about 565.
                duration = Math.sqrt(velocity / dragVelocityAttenuation);
                distance = (velocity*duration) - (dragVelocityAttenuation/3)*(duration*duration*duration);
                
                System.out.println("--------------- DURATION: " + duration);
                System.out.println("--------------- DISTANCE: " + distance);
                System.out.println("--------------- VELOCITY: " + velocity);
            }
            
            private double fun(int x) {
               return x*x;
            }
            
            private double fun2(double x, double v, double k) {
                //v-kx
                return v-k*x;
             }
        };
        
        // Offsets the item 20 pixels right and down within the scene.
        fun.setPos(20, 20);;
        
        scene.addItem(fun);
    }
    
    
    
    public static void main(String[] args) {
        
        // Prints only system properties whose keys start with "cp.", such as the show-time
        // settings read elsewhere.
        Iterator sysPropsIter = System.getProperties().entrySet().iterator();
        System.out.println("----------------------------");
        while (sysPropsIter.hasNext()) {
            Map.Entry en = (Map.Entry) sysPropsIter.next();
            String key = (String) en.getKey();
            if (key.startsWith("cp.")) {
                System.out.println(key + "=" + en.getValue());
            }
        }
        System.out.println("----------------------------");
        
        // Must run before any widget or scene item is used; the arguments select raster painting,
        // an 800x480 window at the origin and the windows style.
        QApplication.initialize(new String[] { "-graphicssystem", "raster","-geometry", "800x480+0+0",
                "-style", "windows"});
        
        
        FunctionTest test = new FunctionTest();
        test.createKTest(scene);
        graphicsView.show();
        
        // invokeLater defers the benchmark start until the event loop below is running.
        if (DUMP_FRS) {
            QCoreApplication.invokeLater(new Runnable() {
                public void run() {
                    KBenchmarkTest.start();
                    System.out.println(">> KBenchmarkTest STARTED");
                }
            });
        }

        System.out.println("QApplication.exec()");
        // Blocks until the application quits, then prints its exit code.
        int res = QApplication.exec();
        System.out.println("QApplication.exec() -> " + res);
    }

    /**
     * Builds a root panel the size of the screen, adds it to the scene, then adds the function
     * plot.
     */
    protected void createKTest(QGraphicsScene scene) {
        rootPanel = new KPanel();
        rootPanel.setSize(KUtils.getScreenSizeF());
        scene.addItem(rootPanel);
        createPanel(rootPanel);
    }

}
