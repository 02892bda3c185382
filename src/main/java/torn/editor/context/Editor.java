package torn.editor.context;

import javax.swing.event.ChangeListener;

/**
 * An editor of the content of one item at a time, for an EditContext. The editor tells its
 * content change listeners of every change the user makes, with itself as the event source.
 */
public interface Editor
{
  /**
   * The item whose content the editor shows, or null when it shows none.
   */
  Object getEditedItem();

  /**
   * The type of content the editor edits; the context loads and caches content per type.
   */
  String getContentType();

  /**
   * The content as it stands in the editor now.
   */
  Object getContent();

  /**
   * Shows the given content of the given item; the item becomes the edited item.
   */
  void setContent(Object item, Object content);

  /**
   * Shows no content; the edited item becomes null.
   */
  void clearContent();

  /**
   * Each user change reaches l as a ChangeEvent whose source is this editor.
   */
  void addContentChangeListener(ChangeListener l);

  void removeContentChangeListener(ChangeListener l);
}
