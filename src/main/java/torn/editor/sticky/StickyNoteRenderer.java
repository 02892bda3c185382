package torn.editor.sticky;

import java.awt.Component;

import javax.swing.text.JTextComponent;

/**
 * Returns a component that paints one note over the text component.
 */
public interface StickyNoteRenderer
{
  /**
   * Configures the renderer based on its parameters, and returns
   * the specific component that is then painted over this text component's
   * document.
   *
   * @param editor  the text component the sticky note belongs to
   * @param item    the sticky note to be rendered
   * @return        a Component whose {@code paint} method will render the
   *                specified sticky note
   */
  Component getStickyNoteRendererComponent(JTextComponent editor, StickyNote item);
}
