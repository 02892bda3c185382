package torn.editor.context;

/**
 * Receives the failures of loading content while an EditContext revokes or reloads items, so the
 * context carries on with its other editors.
 */
public interface StorageErrorHandler
{
  /**
   * Called once per failing item; the context then goes on with the rest.
   */
  void handleStorageError(Object item, String contentType, StorageException e);
}
