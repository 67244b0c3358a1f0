/*
 * Builds a standalone demo screen for KCheckBox. main prints the cp.* system properties,
 * initialises Qt with an 800x480 raster window, builds the scene through createKTest, optionally
 * starts the frame benchmark and runs the event loop. createKTest fills a screen-sized root panel
 * with a column of check boxes through createPanel. It then adds a separate nested panel tree and
 * prints each level's bounding rectangle next to its bounds.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollInnerPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.Map;

public class KCheckBoxTest extends KTest {

    private KPanel rootPanel;

    public KCheckBoxTest() {
        super();
    }

    /**
     * Stacks four check boxes in a column at x = 640, starting at y = 10 and stepping 60 per box,
     * so they sit at y = 10, 70, 130 and 190.
     */
    public static void createPanel(final KPanel panel) {
        double xPos = 640;
        double yPos = 10;

        final KCheckBox buttonIcon1 = new KCheckBox("Test 1");
        buttonIcon1.setSize(150, 50);
        // Left-to-right layout, to compare with the RTL box below it.
        buttonIcon1.setRTL(false);
        panel.add(buttonIcon1);
        buttonIcon1.setPosition(xPos, yPos);
        yPos += 60;

        final KCheckBox buttonIcon = new KCheckBox("RTL Test 1");
        buttonIcon.setSize(150, 50);
        buttonIcon.setRTL(true);
        panel.add(buttonIcon);
        // On each rising edge the first box takes this box's checked state, so toggling the RTL
        // box mirrors it into "Test 1".
        buttonIcon.addKActionListener(new KActionAdapter() {
            public void risingEdge(KAction action) {
                buttonIcon1.setChecked(buttonIcon.isChecked());
            }
        });
        buttonIcon.setPosition(xPos, yPos);
        yPos += 60;

        final KCheckBox insetsButton = new KCheckBox("Insets Clipping");
        insetsButton.setSize(150, 50);
        // Non-zero insets on a 150x50 box test how the label is clipped when the content area
        // shrinks.
        insetsButton.setInsets(new KInsets(10, 20, 10, 20));
        insetsButton.setRTL(true);
        panel.add(insetsButton);
        insetsButton.setPosition(xPos, yPos);
        yPos += 60;

        // A box without text, checked and disabled, to show the disabled checked appearance.
        final KCheckBox notextButton = new KCheckBox();
        notextButton.setChecked(true);
        notextButton.setSize(100, 50);
        notextButton.setEnabled(false);
        panel.add(notextButton);
        notextButton.setPosition(xPos, yPos);
        yPos += 60;

    }

    /**
     * Root of the nested panel tree; it is added to the scene on its own, not to rootPanel.
     */
    private KScrollInnerPanel panel1;

    /**
     * Follows the same startup order as the other test mains: property dump, Qt initialisation,
     * scene build, show, optional benchmark, event loop.
     */
    public static void main(String[] args) {

        Iterator sysPropsIter = System.getProperties().entrySet()
                .iterator();
        System.out.println("----------------------------");
        while (sysPropsIter.hasNext()) {
            Map.Entry en = (Map.Entry) sysPropsIter.next();
            String key = (String) en.getKey();
            if (key.startsWith("cp.")) {
                System.out.println(key + "=" + en.getValue());
            }
        }
        System.out.println("----------------------------");

        // Has to run before createKTest creates any Qt objects.
        QApplication.initialize(new String[] { "-graphicssystem", "raster",
                "-geometry", "800x480+0+0", "-style", "windows" });

        KCheckBoxTest test = new KCheckBoxTest();
        test.createKTest(scene);
        graphicsView.show();

        // The benchmark starts only after the event loop begins processing queued calls.
        if (DUMP_FRS) {
            QCoreApplication.invokeLater(new Runnable() {
                public void run() {
                    KBenchmarkTest.start();
                    System.out.println(">> KBenchmarkTest STARTED");
                }
            });
        }

        System.out.println("QApplication.exec()");
        int res = QApplication.exec();
        System.out.println("QApplication.exec() -> " + res);
    }

    /**
     * Builds the check-box column first, then a 200x200 red scroll panel at (100,100) holding two
     * overlapping 100x100 children.
     */
    protected void createKTest(QGraphicsScene scene) {
        rootPanel = new KPanel();
        rootPanel.setSize(KUtils.getScreenSizeF());
        scene.addItem(rootPanel);

        createPanel(rootPanel);

        // The constructor argument 2 is passed through as is.
        panel1 = new KScrollInnerPanel(2);
        panel1.setBackground(new QColor(0xde, 2, 2));
        panel1.setBounds(100, 100, 200, 200);

        // Each child tree nests a blue 50x50 panel at (10,10), which holds a magenta 40x20 label
        // at (5,5), so clipping and offsets can be seen at three depths.
        KPanel panel2 = new KPanel("Panel 2.1", false);
        panel2.setBackground(new QColor(2, 0xde, 2));
        panel2.setBounds(10, 10, 100, 100);
        panel1.add(panel2);

        KPanel panel3 = new KPanel("Panel 3", false);
        panel3.setBackground(new QColor(2, 2, 0xde));
        panel3.setBounds(10, 10, 50, 50);
        panel2.add(panel3);

        KLabel label = new KLabel("Text");
        label.setBackground(new QColor(0xde, 2, 0xde));
        label.setBounds(5, 5, 40, 20);
        panel3.add(label);

        // Placed at the same (10,10) as panel2 and added after it, so it covers panel2 inside
        // panel1.
        KPanel panel2_2 = new KPanel("Panel 2.2", false);
        panel2_2.setBackground(new QColor(2, 0xde, 0xde));
        panel2_2.setBounds(10, 10, 100, 100);
        panel1.add(panel2_2);

        // panel3 and label are reassigned here, so the printouts below describe the second tree,
        // not the first.
        panel3 = new KPanel("Panel 3", false);
        panel3.setBackground(new QColor(2, 2, 0xde));
        panel3.setBounds(10, 10, 50, 50);
        panel2_2.add(panel3);

        label = new KLabel("Text");
        label.setBackground(new QColor(0xde, 2, 0xde));
        label.setBounds(5, 5, 40, 20);
        panel3.add(label);

        // Added only after all children are attached, as a top-level scene item separate from
        // rootPanel.
        scene.addItem(panel1);

        // Prints boundingRect beside getBounds for each level, so local and placed rectangles can
        // be compared.
        System.out.println("panel1: " + panel1.boundingRect() + ", "
                + panel1.getBounds());
        System.out.println("panel2: " + panel2.boundingRect() + ", "
                + panel2.getBounds());
        System.out.println("panel3: " + panel3.boundingRect() + ", "
                + panel3.getBounds());
        System.out
                .println("label: " + label.boundingRect() + ", "
                        + label.getBounds());
        System.out.println();

    }

}
