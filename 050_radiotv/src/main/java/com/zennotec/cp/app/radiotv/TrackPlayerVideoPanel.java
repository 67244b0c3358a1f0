package com.zennotec.cp.app.radiotv;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.PComponent;

// panel that collapses the video surface when it is hidden
class TrackPlayerVideoPanel extends KPanel {
  private final TrackPlayer trackPlayer;

  TrackPlayerVideoPanel(TrackPlayer p, LayoutManager l, String name){
        
    super(l, name);
    trackPlayer = p;
    
  }

  /**
   * Hiding the panel shrinks the video surface and its temp panel to zero size, so no video
   * remains drawn over other content.
   */
  public void setVisible(boolean b) {
      
    // Only hiding touches the video. setVisible(true) does not restore these bounds.
    if (!b) {
      
      // panel is not visible,
      // move the video surface to initial status
      
      ((PComponent)trackPlayer.tempPanel).setBounds(0, 0, 0, 0);
      // Both are zeroed before the panel hides, so no video stays drawn over other content.
      trackPlayer.videoNComponent.setBounds(0, 0, 0, 0);
    }
    
    // The sizes are reset before the panel itself is hidden.
    super.setVisible(b);
  }
}
