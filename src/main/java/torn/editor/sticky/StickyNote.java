package torn.editor.sticky;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A note stuck at a document position: its text, its colour and the offset it is shown at.
 * Notes are compared by identity, so a note stays the same map key while its text changes.
 */
public class StickyNote
{
  /**
   * Events name this note as their source.
   */
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  
  private int position;
  private String text;
  /**
   * Fixed for the note's life; only text and position fire changes.
   */
  private final Color color;
  
  /**
   * Creates a note shown at the given document offset.
   */
  public StickyNote(int position, String text, Color color)
  {
    this.position = position;
    this.text = text;
    this.color = color;
  }
  
  public String getText()
  {
    return text;
  }
  
  /**
   * Sets the text and fires a "text" property change with this note as source.
   */
  public void setText(String text)
  {
    String oldText = this.text;
    this.text = text;
    // No event fires when the old and new text are equal and not null.
    propertyChangeSupport.firePropertyChange("text", oldText, text);
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public int getPosition()
  {
    return position;
  }
  
  /**
   * Sets the document offset and fires a "position" property change with this note as source.
   */
  public void setPosition(int position)
  {
    int oldPosition = this.position;
    this.position = position;
    // No event fires when the position is unchanged.
    propertyChangeSupport.firePropertyChange("position", oldPosition, position);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }
}
