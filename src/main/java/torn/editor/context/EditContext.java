package torn.editor.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.EventDispatchers;
import torn.util.CollectionUtils;
import torn.util.ListenerList;

/**
 * An edit context manages the relationship between a collection of registered
 * editors and a persistent storage of items. When an item is assigned to an
 * editor the context arranges for the relevant content to be delivered, either
 * from its cache of modified content or by loading it. Furthermore it registers as a
 * change listener to each Editor and remembers which items are touched. At a later
 * point the user might ask the edit context to save all changes.
 *
 * <p><b>Handling Editor Items and ContentTypes</b>
 * <p> In each Editor two independent properties are established :
 *   <br> [1] The Editor token item.
 *   <br> [2] The Editor content type.
 * Note that a different Editor may use the same token item but need a different content
 * type.
 *
 * <p><b>Transactions and Caching</b>
 * <p>Edit contexts employ a cache in between their registered editors and the
 * persistent storage. Modified content is cached per content type and item.
 */
public abstract class EditContext
{
  /**
   * Holds registered listeners.
   */
  protected ListenerList listenerList = new ListenerList();

  // ---------------------------------------------------------------------------
  // Change management
  // ---------------------------------------------------------------------------

  /**
   * List of modified content indexed by content type.
   */
  private final HashMap modifiedContentCache_byContentType = new HashMap(7);

  /**
   * List of dirty (changed) items indexed by content type.
   */
  private final HashMap dirtyItemList_byContentType = new HashMap(7);

  /**
   * List of all modified items. If a given edit item appears in this collection then
   * several fields within this context contain data belonging to it.
   */
  private final ArrayList modifiedItems = new ArrayList();

  /**
   * List of all registered editors.
   */
  private final ArrayList registeredEditors = new ArrayList();

  /**
   * Retrieve map suitable for holding content for a given content type.
   */
  private HashMap getModifiedContentCache(String contentType) {
    // Caches are created lazily and never removed, so a content type once seen keeps an entry,
    // which may be empty.
    HashMap result = (HashMap)modifiedContentCache_byContentType.get(contentType);
    if (result == null) {
      result = new HashMap(17);
      modifiedContentCache_byContentType.put(contentType, result);
    }
    return result;
  }

  /**
   * Retrieve list for holding dirty items of a given content type.
   */
  private ArrayList getDirtyItemList(String contentType) {
    ArrayList result = (ArrayList)dirtyItemList_byContentType.get(contentType);
    if (result == null) {
      result = new ArrayList();
      dirtyItemList_byContentType.put(contentType, result);
    }
    return result;
  }

  /**
   * Clear out all data associated with a given item. This operation
   * is usually integrated with the saveChanges, revokeChanges
   * etc operations.
   */
  private void clearChangeData(Object item)
  {
    // Every content type is scanned because the same item may be cached under several types at
    // once.
    for (Iterator e = modifiedContentCache_byContentType.values().iterator(); e.hasNext(); ) {
      HashMap map = (HashMap)e.next();
      map.remove(item);
    }

    for (Iterator e = dirtyItemList_byContentType.values().iterator(); e.hasNext(); ) {
      ArrayList list = (ArrayList)e.next();
      list.remove(item);
    }

    // Removing the item here makes isItemModified false, which is what the save, revoke and delete
    // paths rely on.
    modifiedItems.remove(item);
  }

  /**
   * Clear all cached change data. This operation is activated as part of the revokeAllChanges,
   * saveAllChanges operations. Note that individual items might previously have been
   * removed but this will not impact the erasure of all cached change data.
   */
  private void clearChangeData()
  {
    // The per-type maps and lists are emptied rather than dropped, so references handed out
    // earlier by the getters remain the live containers.
    for (Iterator e = modifiedContentCache_byContentType.values().iterator(); e.hasNext(); ) {
      HashMap map = (HashMap)e.next();
      map.clear();
    }

    for (Iterator e = dirtyItemList_byContentType.values().iterator(); e.hasNext(); ) {
      ArrayList list = (ArrayList)e.next();
      list.clear();
    }

    modifiedItems.clear();
  }

  /**
   * Register an editor and link content change notification to an inner
   * event handler.
   */
  public synchronized void register(Editor e)
  {
    // Registering twice would attach the change handler twice and fire it twice for each edit, so
    // duplicates are rejected.
    if (registeredEditors.contains(e)) {
      throw new IllegalArgumentException("Editor already registered");
    }
    e.addContentChangeListener(editorContentChangeHandler);
    registeredEditors.add(e);
  }

  /**
   * Unregister an editor and unlink content change notification from the inner event handler.
   * If the editor hasn't previously been registered then nothing will occur.
   */
  public synchronized void unregister(Editor e)
  {
    if (registeredEditors.contains(e)) {
      e.removeContentChangeListener(editorContentChangeHandler);
      registeredEditors.remove(e);
    }
  }

  /**
   * Return collection of all registered editors.
   */
  public synchronized Editor[] getRegisteredEditors()
  {
    return (Editor[])registeredEditors.toArray(new Editor[registeredEditors.size()]);
  }

  /**
   * Determine if the specified Editor has been previously registered.
   */
  public synchronized boolean isRegistered(Editor e)
  {
    return registeredEditors.contains(e);
  }

  /**
   * Return the modified items. Note that the ordering of the
   * modified items may not correspond to the modified sequence.
   * @return an array of Object instances for the edited item
   */
  public synchronized Object[] getModifiedItemList()
  {
    return modifiedItems.toArray();
  }

  /**
   * Determine if a given edit item has undergone change or not.
   */
  public synchronized boolean isItemModified(Object item)
  {
    return modifiedItems.contains(item);
  }

  /**
   * Determine if any changes have been made at all.
   */
  public synchronized boolean isAnyItemModified()
  {
    return !modifiedItems.isEmpty();
  }

  // ---------------------------------------------------------------------------
  // Caching
  // ---------------------------------------------------------------------------

  /**
   * Inner content change handler. Receives change events from any of the
   * editors registered with this context.
   */
  private final ChangeListener editorContentChangeHandler = new ChangeListener() {
    /**
     * Receive state changed event, which means the content of an editor has changed.
     * The source is the changed editor.
     */
    public void stateChanged(ChangeEvent e)
    {
      // The handler assumes the event source is an Editor; any other source throws
      // ClassCastException.
      Editor editor = (Editor)e.getSource();
      // Changes caused by the context itself pushing content into this editor must not mark the
      // item dirty.
      if (editor == mutatingEditor) {
        return;
      }
      Object editItem = editor.getEditedItem();
      String contentType = editor.getContentType();

      // Add to dirty list.
      ArrayList dirtyList = getDirtyItemList(contentType);
      // An item stays in the dirty list at most once per content type.
      if (!dirtyList.contains(editItem)) {
        dirtyList.add(editItem);
      }

      // Register modified item.
      if (!modifiedItems.contains(editItem)) {
        // The state-change event fires only on the first modification of an item, not on every
        // edit.
        modifiedItems.add(editItem);
        fireModificationStateChanged();
      }

      // Item modified event.
      fireEditContextEvent(101, editItem);
    }
  };

  /**
   * When the EditContext is redirecting data to an Editor
   */
  private Editor mutatingEditor = null;

  // ---------------------------------------------------------------------------
  // Editor control
  // ---------------------------------------------------------------------------

  /**
   * Assign an edit item to an editor.
   * @param editor the Editor to receive the content (as identified by its content type)
   * @param item the Object for retrieving the content (can be null)
   * @throws StorageException if any problem occurs loading the item.
   */
  public synchronized void setEditedItem(Editor editor, Object item)
    throws StorageException
  {
    if (!isRegistered(editor)) {
      throw new IllegalArgumentException("Editor is not registered : " + editor);
    }

    Object oldItem = editor.getEditedItem();
    // Assigning the item the editor already holds does nothing, so unsaved edits in the editor are
    // kept.
    if (eq(item, oldItem)) {
      return;
    }

    String contentType = editor.getContentType();
    ArrayList dirtyList = getDirtyItemList(contentType);
    HashMap contentCache = getModifiedContentCache(contentType);

    // Archive changes for old item if applicable.
    if (oldItem != null && dirtyList.contains(oldItem)) {
      contentCache.put(oldItem, editor.getContent());
      dirtyList.remove(oldItem);
    }

    // Lookup relevant content.
    if (item != null) {
      Object content = contentCache.get(item);
      // A null cached value means nothing is cached, so it falls through to storage; a
      // StorageException leaves the editor unchanged.
      if (content == null) {
        content = loadContent(item, contentType);
      }
      // mutatingEditor is set only for the duration of the call, so the handler ignores the change
      // events it triggers. If setContent throws, the field is not reset.
      mutatingEditor = editor;
      editor.setContent(item, content);
      mutatingEditor = null;
    } else {
      mutatingEditor = editor;
      editor.clearContent();
      mutatingEditor = null;
    }
  }

  /**
   * Clear/reset the content for a given Editor. This operation is similar to
   * the <a href="#setEditedItem">setEditedItem</a> method where the item is null.
   */
  public synchronized void clearEditedItem(Editor editor)
  {
    if (!isRegistered(editor)) {
      throw new IllegalArgumentException("Editor is not registered : " + editor);
    }

    Object oldItem = editor.getEditedItem();
    if (oldItem != null) {
      String contentType = editor.getContentType();
      ArrayList dirtyList = getDirtyItemList(contentType);
      HashMap contentCache = getModifiedContentCache(contentType);

      // Archive changes for old item if applicable.
      if (oldItem != null && dirtyList.contains(oldItem)) {
        contentCache.put(oldItem, editor.getContent());
        dirtyList.remove(oldItem);
      }

      mutatingEditor = editor;
      editor.clearContent();
      mutatingEditor = null;
    }
  }

  /**
   * Reload the content of the editor's current item from storage.
   * @param editor the Editor to receive the content (as identified by its content type)
   * @param seh receives any storage error raised while loading
   */
  private void setDefaultContent(Editor editor, StorageErrorHandler seh)
  {
    // The item is expected to be non-null here; every caller checks this before calling.
    Object item = editor.getEditedItem();
    String contentType = editor.getContentType();

    try {
      // Load content.
      Object content = loadContent(item, contentType);
      mutatingEditor = editor;
      editor.setContent(item, content);
      mutatingEditor = null;
    } catch (StorageException e) {
      // Load failures are reported through the handler instead of being thrown, so a revoke or
      // reload carries on with the remaining editors.
      seh.handleStorageError(item, contentType, e);
    }
  }

  // ---------------------------------------------------------------------------
  // Transaction handling
  // ---------------------------------------------------------------------------

  /**
   * Revoke changes made to a given object.
   * @param item not allowed to be null
   */
  public synchronized void revokeChanges(Object item, StorageErrorHandler seh)
  {
    if (item == null) {
      throw new IllegalArgumentException();
    }
    if (!modifiedItems.contains(item)) {
      return;
    }

    int count = registeredEditors.size();
    for (int i = 0; i < count; i++) {
      Editor editor = (Editor)registeredEditors.get(i);
      // Every editor showing the item is reloaded, whatever its content type, before the cached
      // edits are discarded.
      if (item.equals(editor.getEditedItem())) {
        setDefaultContent(editor, seh);
      }
    }

    // Erase all memory of item.
    clearChangeData(item);

    // Item changes reverted event.
    fireEditContextEvent(104, item);
    fireModificationStateChanged();
  }

  /**
   * Revoke all changes. Details of modifications for all loaded items is forgotten.
   */
  public synchronized void revokeAllChanges(StorageErrorHandler seh)
  {
    if (modifiedItems.isEmpty()) {
      return;
    }

    // A snapshot of the modified items is taken before the loop, because setDefaultContent runs
    // while the change data is still present.
    Object[] items = modifiedItems.toArray();

    int count = registeredEditors.size();
    for (int i = 0; i < count; i++) {
      Editor editor = (Editor)registeredEditors.get(i);
      if (CollectionUtils.contains(items, editor.getEditedItem())) {
        setDefaultContent(editor, seh);
      }
    }

    // Erase record of all changes made.
    clearChangeData();

    // All changes reverted event.
    fireEditContextEvent(105);
    fireModificationStateChanged();
  }

  /**
   * Save changes made to a specific item.
   */
  public synchronized void saveChanges(Object item)
    throws StorageException
  {
    if (item == null) {
      throw new IllegalArgumentException();
    }
    if (!modifiedItems.contains(item)) {
      return;
    }

    // Store everything.
    Object[] itemList = new Object[1];
    itemList[0] = item;
    // storeContent reads edits from the editors and getEditedContent, so tracking data is cleared
    // only after storing succeeds; a failure leaves everything marked modified.
    storeContent(itemList);

    // Clear change tracking information.
    clearChangeData(item);
    fireEditContextEvent(102, item);
    fireModificationStateChanged();
  }

  /**
   * Save all changes made to all modified items. If nothing has been modified
   * do nothing.
   */
  public synchronized void saveAllChanges()
    throws StorageException
  {
    if (modifiedItems.isEmpty()) {
      return;
    }

    // Store everything.
    storeContent(modifiedItems.toArray());

    // Clear change tracking information.
    clearChangeData();
    fireEditContextEvent(103);
    fireModificationStateChanged();
  }

  /**
   * Retrieve the Editor content for a given item and content type. If there is no
   * registered editor editing the item with the specified content type then the
   * cached content will be consulted instead. If no modified content is cached then
   * null will be returned.
   */
  public synchronized Object getEditedContent(Object item, String contentType)
  {
    if ((item == null) || (contentType == null)) {
      throw new IllegalArgumentException();
    }

    // Consult all registered editors applicable to the
    // edit item.
    int count = registeredEditors.size();
    for (int i = 0; i < count; i++) {
      Editor editor = (Editor)registeredEditors.get(i);
      if (item.equals(editor.getEditedItem()) && contentType.equals(editor.getContentType())) {
        return editor.getContent();
      }
    }

    // This returns null when nothing is cached, including for a content type never seen, which
    // creates an empty cache as a side effect.
    return getModifiedContentCache(contentType).get(item);
  }

  /**
   * Reload the specified item unless it has been modified.
   */
  public synchronized void reload(Object item, StorageErrorHandler seh)
  {
    if (item == null) {
      throw new IllegalArgumentException();
    }
    // A modified item is not reloaded, yet the reload event still fires.
    if (!modifiedItems.contains(item)) {
      int count = registeredEditors.size();
      for (int i = 0; i < count; i++) {
        Editor editor = (Editor)registeredEditors.get(i);
        if (item.equals(editor.getEditedItem())) {
          setDefaultContent(editor, seh);
        }
      }
    }

    // Fire reload event.
    fireEditContextEvent(106, item);
  }

  /**
   * Reload all unmodified items.
   */
  public synchronized void reloadAll(StorageErrorHandler seh)
  {
    Object[] items = modifiedItems.toArray();
    int count = registeredEditors.size();
    for (int i = 0; i < count; i++) {
      Editor editor = (Editor)registeredEditors.get(i);
      // Editors with no item, or with unsaved edits, keep their content.
      if ((editor.getEditedItem() != null) && !CollectionUtils.contains(items, editor.getEditedItem())) {
        setDefaultContent(editor, seh);
      }
    }

    // Fire reload event.
    fireEditContextEvent(107);
  }

  /**
   * Subclasses should use this method to report the fact that an item has
   * been deleted.
   * @param item an Object associated with the deleted content
   */
  protected synchronized void notifyItemDeleted(Object item)
  {
    if (item == null) {
      throw new IllegalArgumentException();
    }

    boolean wasModified = modifiedItems.contains(item);
    // Change data is dropped before the editors are cleared, so cached edits for the deleted item
    // cannot come back.
    clearChangeData(item);

    // Remove from all editors.
    int count = registeredEditors.size();
    for (int i = 0; i < count; i++) {
      Editor editor = (Editor)registeredEditors.get(i);
      if (item.equals(editor.getEditedItem())) {
        mutatingEditor = editor;
        editor.clearContent();
        mutatingEditor = null;
      }
    }

    // Fire item deleted event.
    fireEditContextEvent(100, item);
    if (wasModified) {
      fireModificationStateChanged();
    }
  }

  /**
   * Load content from a persistent storage source.
   * @param item an Object representing an edit item.
   * @param contentType a String representing the type of content required.
   */
  abstract protected Object loadContent(Object item, String contentType)
    throws StorageException;

  /**
   * Store all content to a persistent storage source.
   * @param items the items whose contents are to be saved
   */
  abstract protected void storeContent(Object[] items)
    throws StorageException;

  // ---------------------------------------------------------------------------
  // Listener management
  // ---------------------------------------------------------------------------

  /**
   * Add a modification state listener.
   */
  public void addModificationStateListener(ChangeListener l) {
    listenerList.add(l, changeListenerClass == null ?
      (changeListenerClass = loadClass("javax.swing.event.ChangeListener")) : changeListenerClass);
  }

  /**
   * Remove a modification state listener.
   */
  public void removeModificationStateListener(ChangeListener l) {
    listenerList.remove(l, changeListenerClass == null ?
      (changeListenerClass = loadClass("javax.swing.event.ChangeListener")) : changeListenerClass);
  }

  /**
   * Add an edit context listener.
   */
  public void addEditContextListener(EditContextListener l) {
    listenerList.add(l, editContextListenerClass == null ?
      (editContextListenerClass = loadClass("torn.editor.context.EditContextListener")) : editContextListenerClass);
  }

  /**
   * Remove an edit context listener.
   */
  public void removeEditContextListener(EditContextListener l) {
    listenerList.remove(l, editContextListenerClass == null ?
      (editContextListenerClass = loadClass("torn.editor.context.EditContextListener")) : editContextListenerClass);
  }

  // ---------------------------------------------------------------------------
  // Event firing
  // ---------------------------------------------------------------------------

  /**
   * Invoked when the modification state has altered in some way. For example one
   * or more objects may now be modified.
   */
  protected void fireModificationStateChanged() {
    listenerList.dispatchEvent(EventDispatchers.changeEventDispatcher,
                               changeListenerClass == null ?
                                   (changeListenerClass = loadClass("javax.swing.event.ChangeListener")) 
                                       : changeListenerClass, new ChangeEvent(this));
  }

  /**
   * Fire an event representing high level activity within the edit context. The
   * edit item is null.
   * @param id to be specified in EditContextEvent
   */
  protected void fireEditContextEvent(int id) {
    fireEditContextEvent(id, null);
  }

  /**
   * Fire an event representing high level activity within the edit context.
   * @param id to be specified in EditContextEvent
   * @param editItem to be specified in EditContextEvent
   */
  protected void fireEditContextEvent(int id, Object editItem) {
    listenerList.dispatchEvent(EditContextEvent.DISPATCHER,
                               editContextListenerClass == null ?
                                (editContextListenerClass = loadClass("torn.editor.context.EditContextListener")) :
                                 editContextListenerClass, new EditContextEvent(this, id, editItem));
  }

  // ---------------------------------------------------------------------------
  // Utilities
  // ---------------------------------------------------------------------------

  static Class changeListenerClass;
  static Class editContextListenerClass;

  /**
   * This is a null-safe equality test: two nulls count as equal.
   */
  private static boolean eq(Object x, Object y) {
    return (x == null) ? (y == null) : x.equals(y);
  }

  static Class loadClass(String name)
  {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
