/*
 * Signals a failed content load or store, optionally carrying an underlying cause in its own field
 * rather than passing it to the superclass.
 */
package torn.editor.context;

/**
 * Thrown when loading or storing content fails.
 */
public class StorageException extends Exception
{
  private Throwable nested;

  public StorageException()
  {
  }

  public StorageException(String msg)
  {
    super(msg);
  }

  /**
   * No message is passed up, so getMessage returns null for this form.
   */
  public StorageException(Throwable nested)
  {
    this.nested = nested;
  }

  public StorageException(String msg, Throwable nested)
  {
    super(msg);
    this.nested = nested;
  }

  public Throwable getNestedException()
  {
    return nested;
  }
}
