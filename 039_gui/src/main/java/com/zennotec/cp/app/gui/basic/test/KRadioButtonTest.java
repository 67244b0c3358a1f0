/*
 * Starts a standalone Qt Jambi demo that shows two columns of ten radio buttons, each column in
 * its own KRadioGroup. main initializes QApplication, has createKTest put a screen-sized root
 * panel into the shared scene, then builds the buttons with createPanel. It finally shows the view
 * and blocks in the event loop. The first column logs every action edge to stdout. The last button
 * built for the second column is moved into the first column's group and, when pressed, checks the
 * disabled first button of the second column.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KRadioGroup;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QGraphicsScene;

import java.util.Iterator;
import java.util.Map;

public class KRadioButtonTest extends KTest {

    private KPanel rootPanel; 
    
    /**
     * Echoes only the system properties whose keys begin with "cp.", between dashed separator
     * lines. It then runs the demo until the Qt event loop ends.
     */
    public static void main(String[] args) {
        Iterator sysPropsIter = System.getProperties().entrySet().iterator();
        System.out.println("----------------------------");
        while(sysPropsIter.hasNext()){
            Map.Entry en = (Map.Entry)sysPropsIter.next();
            String key = (String)en.getKey();
            if (key.startsWith("cp.")){
                System.out.println(key + "=" + en.getValue());
            }
        }
        System.out.println("----------------------------");
        
        
        // The Qt command-line options select the raster graphics system, an 800x480 window at the
        // screen origin, and the "windows" style.
        QApplication.initialize(new String[]{"-graphicssystem", "raster", 
                                            "-geometry", "800x480+0+0", "-style", "windows"});
        
        
        KTest test = new KRadioButtonTest();
        test.createKTest(scene);
        
        graphicsView.show();
        // invokeLater defers the benchmark start until exec() has entered the event loop, so it
        // runs after the view is shown.
        if (DUMP_FRS){
        QCoreApplication.invokeLater(new Runnable(){
            public void run() {
                KBenchmarkTest.start();
                System.out.println(">> KBenchmarkTest STARTED");
            }
        });
        }
        
        System.out.println("QApplication.exec()");
         // exec() returns only when the application quits; its exit code is printed.
         int res = QApplication.exec();
         System.out.println("QApplication.exec() -> " + res);
    }

    /**
     * rootPanel must be sized and added to the scene before createPanel runs. The buttons are
     * added to the scene directly.
     */
    protected void createKTest(QGraphicsScene scene) {
        rootPanel = new KPanel(); 
        rootPanel.setSize(KUtils.getScreenSizeF());
        scene.addItem(rootPanel);
        createPanel(rootPanel);
    }
    
    public void createPanel(KPanel panel) {
        double xPos = 10;
        double yPos = 10;
        KRadioButton button = null;
        
        KRadioGroup gr1 = new KRadioGroup();
        // Column one sits at x = 10, with y stepping by 60 from 10, so the ten buttons land at y =
        // 10, 70, ..., 550.
        for (int i = 0; i < 10; i++) {
            button = new KRadioButton("Radio 1." + (i + 1));
            button.setHighlightInList(true);
            button.setGroup(gr1);
            button.setRTL(false);
            button.setPos(xPos, yPos);
            ((KActionComponent)button).addKActionListener(new KActionListener(){

                // On press, the source button is marked highlighted and its checked state is
                // printed. The other three callbacks only print that state.
                public void risingEdge(KAction action) {
                    ((KRadioButton)action.getSource()).setHighlighted(true);
                    System.out.println("risingEdge: " + ((KRadioButton)action.getSource()).isChecked());
                }
                public void longPress(KAction action) {
                    System.out.println("longPress: " + ((KRadioButton)action.getSource()).isChecked());
                }

                public void releasedShort(KAction action) {
                    System.out.println("releasedShort: " + ((KRadioButton)action.getSource()).isChecked());
                }
                public void releasedLong(KAction action) {
                    System.out.println("releasedLong: " + ((KRadioButton)action.getSource()).isChecked());
                }
            });
            scene.addItem(button);
            yPos += 60;
        }
        xPos = 10;
        yPos = 10;
        // Column two is offset 380 to the right, giving x = 390, and restarts at y = 10.
        xPos += 380;
        KRadioButton disabledButton = null;
        KRadioGroup gr2 = new KRadioGroup();
        for (int i = 0; i < 10; i++) {
            button = new KRadioButton("Radio 2." + (i + 1));
            button.setGroup(gr2);
            button.setRTL(false);
            button.setPos(xPos, yPos);
            scene.addItem(button);
            yPos += 60;
            // Only the first button of column two is disabled; its label is prefixed accordingly.
            if (i == 0){
                disabledButton = button;
                disabledButton.setText("Disabled Radio 2." + (i + 1));
                disabledButton.setEnabled(false);
            }
        }
        // After the loop, button still refers to "Radio 2.10" at (390, 550). It is relabelled and
        // regrouped into gr1, so selecting it clears column one's selection even though it sits in
        // column two. It also checks the disabled "Radio 2.1".
        if (button != null) {
            button.setText("Radio 1.11");
            button.setGroup(gr1);
            final KRadioButton disabledButton2 = disabledButton;
            ((KActionComponent)button).addKActionListener(new KActionAdapter() {
                public void risingEdge(KAction action) {
                    ((KCheckBox)disabledButton2).setChecked(true);
                }
            });
        }
    }


}
