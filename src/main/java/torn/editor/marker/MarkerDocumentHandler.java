/*
 * Forwards document notifications to the marker: insertions, removals and attribute changes
 * restart its shared lazyUpdater timeout so bursts of edits trigger one delayed recalculation,
 * while documentChanged recalculates the mark at once.
 */
package torn.editor.marker;

import javax.swing.event.DocumentEvent;

import torn.editor.common.TextComponentDocumentHandler;

class MarkerDocumentHandler extends TextComponentDocumentHandler {
  private final Marker marker;

  MarkerDocumentHandler(Marker marker) {
    this.marker = marker;
  }

  public void insertUpdate(DocumentEvent e) {
    marker.lazyUpdater.start();
  }
  public void removeUpdate(DocumentEvent e) {
    marker.lazyUpdater.start();
  }
  public void changedUpdate(DocumentEvent e) {
    marker.lazyUpdater.start();
  }
  public void documentChanged() {
    marker.update();
  }
}
