package torn.editor.sticky;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

/**
 * One text area is reused for every note: it shows the note's text on the note's colour. It has
 * the rows, columns and borders of DefaultStickyNoteEditor's area, so the editor opened over a
 * note covers the same place.
 */
public class DefaultStickyNoteRenderer implements StickyNoteRenderer
{
  /**
   * The one shared area, 8 rows by 20 columns. A returned component shows only the latest note
   * asked for.
   */
  private final JTextArea textArea = new JTextArea(8, 20);
  
  public DefaultStickyNoteRenderer()
  {
    // A 1-pixel black line with 4 pixels of padding inside.
    textArea.setBorder(new CompoundBorder(new LineBorder(Color.black, 1), new EmptyBorder(4, 4, 4, 4)));
    textArea.setWrapStyleWord(true);
    // Long lines wrap at word boundaries.
    textArea.setLineWrap(true);
    // Only shows text; editing happens in the note editor.
    textArea.setEditable(false);
  }
  
  /**
   * {@inheritDoc}
   */
  public Component getStickyNoteRendererComponent(JTextComponent editor, StickyNote item)
  {
    String text = item.getText();
    // A null text shows as empty.
    textArea.setText(text != null ? text : "");
    textArea.setBackground(item.getColor());
    return textArea;
  }
}
