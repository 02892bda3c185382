package torn.editor.marker;

import javax.swing.text.Document;

import torn.editor.common.Fragment;

/** Chooses the fragment of a document that a <code>Marker</code> marks.
 */
public interface MarkAreaSelector {

  /** Returns the fragment to mark for the character at <code>offset</code>, or <code>null</code>
      when nothing is to be marked.
   */
  public Fragment getFragmentToMark(Document document, int offset);
}
