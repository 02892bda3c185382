package torn.editor.context;

import java.util.EventListener;

/**
 * Told of the activity of an EditContext: items modified, saved, revoked, reloaded or deleted.
 */
public interface EditContextListener extends EventListener
{
  /**
   * Called once per event; getID tells which activity it was.
   */
  void editContextChanged(EditContextEvent event);
}
