/*
 * Each test runs its list work on the GUI thread, either inside one Gui.run block or through
 * Gui.call and Gui.touch, which wait for the GUI thread before returning. So every assertion sees
 * the finished result of the step before it. The list helper gives both tests the same fixed list:
 * 300 by 200 with twenty text rows.
 */
package com.zennotec.cp.app.gui.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.gui.Gui;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules a list rests on: scrolling keeps the rows inside the view (no gap before the first
 * or after the last), a touched row becomes the selection and is reported; a non-selectable list
 * reports the touch but keeps no selection.
 */
public class KListTest {

  /**
   * Its callers build it inside Gui.run or Gui.call, so the list is put into the scene on the GUI
   * thread.
   */
  private static KList list(boolean selectable) {
    KList list = new KList(new KListColumn[] {new KListColumn("Name", 300)}, new KListRenderer() {
      public KScrollableComponent getCellComponent(KList t, Object element, int column) {
        return new KLabel((String) element);
      }
    }, selectable);
    list.setBounds(0, 0, 300, 200);
    for (int i = 0; i < 20; i++) {
      list.addElement("row " + i);
    }
    list.resize(true);
    KUtils.getScene().addItem(list);
    return list;
  }

  @Test
  public void scrollingStaysWithinTheRows() {
    Gui.start();
    Gui.run(() -> {
      KList list = list(false);
      // The row's parent is the panel that moves when the list scrolls, so its y is the scroll
      // offset, zero or negative.
      KComponent inner = list.getScrollPanel().getChild(0).getParent();
      double view = list.getScrollPanel().getHeight();
      // Twenty rows must overflow the 200-high view, or the clamping checks below would hold
      // without any scrolling.
      assertTrue(inner.getHeight() > view);

      list.scrollToChild(5);
      // Row 5's top is brought to the view's top, so the panel's offset is minus that row's y,
      // within one pixel.
      assertEquals(-list.getScrollPanel().getChild(5).getY(), inner.getY(), 1);
      list.scrollToChild(19);
      // The last row cannot go to the top: the offset is clamped to view minus panel height, so
      // the bottom edges meet.
      assertEquals(view - inner.getHeight(), inner.getY(), 0.001);
      list.scrollTo(0, -50);
      assertEquals(0, inner.getY(), 0.001);
    });
  }

  @Test
  public void touchedRowIsSelectedAndReported() {
    Gui.start();
    final List<Object> reported = new ArrayList<Object>();
    final KList list = Gui.call(() -> list(true));
    KListActionListener listener = new KListActionListener() {
      public void highlightChanged(KList l, int itemIndex, Object item) {
        reported.add(itemIndex + "=" + item);
      }

      public void selectionChanged(KList l, int fromIndex, int toIndex, Object item, boolean selected) {
        reported.add("selection");
      }
    };
    list.addKListActionListener(listener);
    Gui.touch(list.getScrollPanel().getChild(3), 5, 5);
    assertEquals(3, list.getSelectedIndex());
    assertEquals("row 3", list.getSelectedElement());
    // Only highlightChanged is reported for a touch; selectionChanged adds nothing here.
    assertEquals("[3=row 3]", reported.toString());

    assertEquals(7, (int) Gui.call(() -> list.setSelectedRow((Object) "row 7")));
    assertEquals("row 7", list.getSelectedElement());
    // Selecting by element returns its index and leaves the listeners unaware, so the report count
    // stays at one.
    assertEquals(1, reported.size());

    // The same listener is reused, so this list's report goes into the same collection.
    final KList plain = Gui.call(() -> list(false));
    plain.addKListActionListener(listener);
    Gui.touch(plain.getScrollPanel().getChild(3), 5, 5);
    assertNull(plain.getSelectedElement());
    assertEquals("[3=row 3, 3=row 3]", reported.toString());
  }
}
