package torn.editor.context;

import java.util.EventObject;

import torn.util.EventDispatcher;

/**
 * An activity of an EditContext. The id tells which one: 100 item deleted, 101 item modified,
 * 102 item changes saved, 103 all changes saved, 104 item changes revoked, 105 all changes
 * revoked, 106 item reloaded, 107 all items reloaded. The edit item is null for the ones that
 * concern all items.
 */
public class EditContextEvent extends EventObject
{
  /**
   * Calls editContextChanged of an EditContextListener.
   */
  public static final EventDispatcher DISPATCHER = new EventDispatcher() {
    // Throws ClassCastException for any other listener or event type.
    public void dispatchEvent(Object listener, EventObject e) {
      ((EditContextListener)listener).editContextChanged((EditContextEvent)e);
    }
  };

  /**
   * One of 100 to 107; the value isn't checked.
   */
  private final int id;
  /**
   * Null for ids 103, 105 and 107.
   */
  private final Object editItem;

  public EditContextEvent(EditContext src, int id, Object item)
  {
    super(src);
    this.id = id;
    this.editItem = item;
  }

  public int getID()
  {
    return id;
  }

  public Object getEditItem()
  {
    return editItem;
  }
}
