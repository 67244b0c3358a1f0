package com.zennotec.cp.app.gui.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zennotec.cp.app.gui.Gui;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The value rules of a slider: values stay within the range and snap to the steps (the maximum
 * stays reachable off the grid), a touch beside the thumb moves one step towards it and reports
 * the slider action, an inconsistent range is refused.
 */
public class KSliderTest {

  /**
   * The constructor arguments are value, step, minimum and maximum, as the refused 120 outside 0
   * .. 100 shows.
   */
  @Test
  public void valuesStayInRangeAndSnapToSteps() {
    Gui.start();
    Gui.run(() -> {
      KSlider slider = new KSlider(0, 10, 0, 100);
      slider.setValue(37);
      // 37 lies 3 from 40 and 7 from 30, so it snaps to the nearer step, 40.
      assertEquals(40, slider.getValue(), 0.001);
      slider.setValue(150);
      assertEquals(100, slider.getValue(), 0.001);
      // A block scroll at the maximum stays at 100 rather than passing it.
      slider.scrollByBlock(1, true);
      assertEquals(100, slider.getValue(), 0.001);
      slider.setValue(-5);
      assertEquals(0, slider.getValue(), 0.001);

      KSlider coarse = new KSlider(0, 30, 0, 100);
      coarse.setValue(95);
      // On the 30-grid 0, 30, 60, 90, the value 95 goes to 90, while 100 itself stays reachable
      // although it lies off the grid.
      assertEquals(90, coarse.getValue(), 0.001);
      coarse.setValue(100);
      assertEquals(100, coarse.getValue(), 0.001);
      KSlider offGrid = new KSlider(0, 20, 0, 255);
      offGrid.setValue(251);
      // 251 lies 11 from the step 240 and 4 from the maximum 255, so it ends on 255, and the
      // maximum is not widened to the next step, 260.
      assertEquals(255, offGrid.getValue(), 0.001);
      assertEquals("the range stays", 255, offGrid.getMaximum(), 0.001);
      try {
        new KSlider(120, 10, 0, 100);
        fail("value outside the range accepted");
      } catch (IllegalArgumentException e) {
        // expected
      }
    });
  }

  @Test
  public void touchBesideTheThumbMovesOneStep() {
    Gui.start();
    final List<String> seen = new ArrayList<String>();
    final KSlider slider = Gui.call(() -> {
      KSlider s = new KSlider(0, 10, 0, 100);
      // Bounds and a place in the scene come first, so the touch position maps onto the 300-wide
      // track.
      s.setBounds(0, 0, 300, 60);
      KUtils.getScene().addItem(s);
      return s;
    });
    slider.addKActionListener(new KActionAdapter() {
      public void risingEdge(KAction event) {
        seen.add("value " + event.getActionType());
      }

      public void releasedShort(KAction event) {
        seen.add("released " + event.getActionType());
      }
    });
    // The thumb sits at the left end (value 0), so a touch at x 290 lies beside it and moves one
    // step, 0 to 10, not to the touched position.
    Gui.touch(slider, 290, 30);
    assertEquals(10, slider.getValue(), 0.001);
    // Both the press and the release report action type 4.
    assertEquals("[value 4, released 4]", seen.toString());
  }
}
