package torn.editor.marker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.editor.common.Fragment;
import torn.editor.common.PendingTasks;
import torn.editor.common.TextComponentDocumentHandler;
import torn.editor.features.LineHeights;
import torn.editor.features.LineHeightsChangeEvent;
import torn.editor.features.LineHeightsChangeListener;
import torn.gui.EventDispatchers;
import torn.util.CollectionUtils;
import torn.util.ListenerList;
import torn.util.Timeout;
import torn.util.WeakCollection;

/**Marker is an object that installs itself into <code>JTextComponent</code>
   and marks areas (fragments) under caret's most recent
   location.
   In addition there is colaborating <code>MarkPainter</code> object which is asked to paint the
   marked area in <code>JTextComponent</code>.

   <p>
   By default <code>DefaultMarkPainter</code> is used as the mark painter.
   
   <p> To create marker of this type there is defined a collaborator type
   <code>MarkAreaSelector</code> whose method {@link MarkAreaSelector#getFragmentToMark} should
   return fragment to be painted with marker specific painter.

 */
public class Marker {

  /** Delay between update request and update performed. */
  private static final int DEFAULT_DELAY = 50;
  /** Text component marked by this marker. */
  private JTextComponent textComponent;

  private MarkAreaSelector markAreaSelector;

  private MarkPainter markPainter;

  /** Currently marked fragment. */
  private Fragment mark;

  /** Where the mark effect is actually painting pixels. */
  private Rectangle markBounds;

  /** Used to ensure lazy recalculation. */
  final Timeout lazyUpdater = new Timeout(DEFAULT_DELAY, new Runnable() {
    // Runs after the delay once a burst of caret, document or line-height events stops, so a
    // single recalculation covers them all.
    public void run() {
      update();
    }
  });

  private final TextComponentDocumentHandler documentHandler = new MarkerDocumentHandler(this);

  private final ComponentHandler componentHandler = new ComponentHandler();

  private LineHeights lineHeights;

  /** This is the accessory for lineHeights' events that need marker reaction. */
  LineHeightsChangeListener lineHeightsChangeHandler = new LineHeightsChangeListener() {
    public void linesChanged(LineHeightsChangeEvent e) {
      // Line heights moving changes where the mark is painted, so the bounds must be recalculated.
      lazyUpdater.start();
    }
    public void linesInserted(LineHeightsChangeEvent e) {}
    public void linesRemoved(LineHeightsChangeEvent e) {}
  };

  protected ListenerList listenerList = new ListenerList();


  /** <code>Component</code> acting as a painter of <code>Marker</code>. */
  private final Component painter = new Painter(this);

  /** Creates a new instance of <code>Marker </code>  that uses <code>DefaultMarkPainter</code> as default painter
      when fragment under caret should be marked.
   */
  public Marker(MarkAreaSelector markAreaSelector) {
    this(markAreaSelector, new DefaultMarkPainter());
  }

  /** Creates a new instance of <code>Marker</code> that uses given <code>MarkPainter</code> as
      a painter responsible for marking fragment under caret and <code>MarkAreaSelector</code>
      that finds the fragment to be marked.

   */
  public Marker(MarkAreaSelector markAreaSelector, MarkPainter markPainter) {
    if (markAreaSelector == null)
      throw new IllegalArgumentException("markAreaSelector cannot be null");
    this.markAreaSelector = markAreaSelector;
    this.markPainter = markPainter;
  }

  /** Installs marker in text component.
   */
  public void install(JTextComponent component) {
    // A marker serves one component at a time; uninstall it before installing it elsewhere.
    if (component == null)
      throw new IllegalArgumentException("Null component to install to");
    if (this.textComponent != null)
      throw new IllegalArgumentException("Already installed to : " +this.textComponent);

    this.textComponent = component;
    // Line heights are fetched before the listener is added below, and uninstall clears them last.
    this.lineHeights = LineHeights.getLineHeightsForComponent(component);
    documentHandler.install(component);
    componentHandler.install(component);
    lineHeights.addLineHeightsChangeListener(lineHeightsChangeHandler);
    // Computes the mark right away so a caret already beside a bracket is marked without waiting
    // for an event.
    update();
  }

  /** Uninstalls marker from text component.
   */
  public void uninstall(JTextComponent component) {
    if (component == null)
      throw new IllegalArgumentException("Null component to uninstall from");
    if (component != this.textComponent)
      throw new IllegalArgumentException("Bad component to uninstall from");
    // Clearing the mark first repaints its old area and updates the gutters while the component is
    // still attached.
    setMarkedFragment(null);
    documentHandler.uninstall(component);
    componentHandler.uninstall(component);

    lineHeights.removeLineHeightsChangeListener(lineHeightsChangeHandler);
    lineHeights = null;
    this.textComponent = null;
  }

  /** Returns the text component on which <code>Marker</code> currently operates. Method can return
      <code>null</code> if no text component has been yet installed or <code>Marker</code> was already uninstalled.
   */
  public JTextComponent getTextComponent() {
    return textComponent;
  }

  /** Calculates a rectangle of fragment to be marked given by <code>fragment</code> argument. If <code>fragment</code>
      lies within one line the rectangle is just calculated from fragment's boundary.
      If fragment encompasses multiple lines the rectangles of all lines covered by the fragment are unioned.
      Returns <code>null</code> if the resulting rectangle is empty or cannot be calculated.
   */
  protected Rectangle calculateMarkBounds(Fragment fragment) {
    int startOffset = fragment.getStartOffset();
    int endOffset = fragment.getEndOffset();
    Element rootElement = textComponent.getDocument().getDefaultRootElement();
    int startIndex = rootElement.getElementIndex(startOffset);
    // The end offset is exclusive but gets its own line lookup; a fragment ending at a line start
    // counts as two lines.
    int endIndex = rootElement.getElementIndex(endOffset);
    int x1 = Integer.MAX_VALUE;
    int y1 = Integer.MAX_VALUE;
    int x2 = Integer.MIN_VALUE;
    int y2 = Integer.MIN_VALUE;
    try {
      Rectangle result = null;
      if (startIndex != endIndex) { // Entire fragment consists of more than one line
        // The first line is covered from the fragment start to its last character;
        // getEndOffset()-1 skips the line's newline.
        result = union(result, textComponent.modelToView(startOffset),
                                textComponent.modelToView(rootElement.getElement(startIndex).getEndOffset()-1));
        result = union(result, textComponent.modelToView(rootElement.getElement(endIndex).getStartOffset()),
                                textComponent.modelToView(endOffset));
        // Lines lying fully between the first and last are added whole; with only two lines this
        // loop does not run.
        for (int i=startIndex + 1, limit=endIndex-1; i<=limit; i++) {
          Element line = rootElement.getElement(i);
          result = union(result, textComponent.modelToView(line.getStartOffset()),
                                  textComponent.modelToView(line.getEndOffset()));
        }
      }
      else { // Single-line fragment
        result = union(result, textComponent.modelToView(startOffset),
                                textComponent.modelToView(endOffset));
      }
      // A zero-height result means the text is not yet laid out, and that is treated as nothing to
      // paint.
      return (result != null && result.height != 0) ? result : null;
    }
    catch (BadLocationException ble) {
      return null; // hope it never happens
    }
  }

  /** Unites the bounding rectangle of <code>rect1</code> and <code>rect2</code> with <code>result</code>.
   *
   * @param result rectangle through which method returns the data, or <code>null</code> to create a new one.
   * @param rect1 first rectangle to be included in rectangle returned.
   * @param rect2 second rectangle to be included in rectangle returned.
   * @return <code>result</code> (or a new rectangle if it was <code>null</code>) with union applied, or
   * <code>null</code> if <code>rect1</code> or <code>rect2</code> is <code>null</code>.
   */
  private static Rectangle union(Rectangle result, Rectangle rect1, Rectangle rect2) {
    // A null view rectangle means the position has no view yet; the null flows on to the result,
    // and the next union starts a fresh rectangle.
    if (rect1 == null || rect2 == null) {
      return null;
    }
    int minX = Math.min(rect1.x, rect2.x);
    int minY = Math.min(rect1.y, rect2.y);
    int maxX = Math.max(rect1.x + rect1.width, rect2.x + rect2.width);
    int maxY = Math.max(rect1.y + rect1.height, rect2.y + rect2.height);

    if (result == null) {
      result = new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }
    else {
      minX = Math.min(result.x, minX);
      minY = Math.min(result.y, minY);
      maxX = Math.max(result.x + result.width, maxX);
      maxY = Math.max(result.y + result.height, maxY);
      result.setBounds(minX, minY, maxX - minX, maxY - minY);
    }

    return result;
  }

  /** Calculates mark from current state of Marker. The method is called internally.
   *
   * Method is called to re-calculate <code>mark</code> from current state of <code>marker</code>. Returns null if
   * no fragment is to be marked or fragment is no longer valid.
   *
   * @return fragment to be marked under caret operating with this marker. Returns null if nothing
   * is to be marked for current state of marker (document/text component etc.).
   */
  private Fragment calculateMark() {
    if (textComponent == null) {
      return null;
    }

    Document document = textComponent.getDocument();

    if (document == null || markAreaSelector == null) {
      return null;
    }

    int caretPosition = textComponent.getCaretPosition();
    // If caret 0 there is no fragment under caret (because 'under caret' we mean fragment
    // delimited by current caret position, and the one located before caret)
    if (caretPosition <= 0) {
      return null;
    }
    // The selector is asked about the character just before the caret, which is why caret 0 marks
    // nothing.
    return markAreaSelector.getFragmentToMark(document, caretPosition - 1);
  }

  final void update() {
    // Stops any pending lazy run so an immediate update is not followed by a second, redundant
    // one.
    lazyUpdater.stop(); // We can stop lazy update now
    setMarkedFragment(calculateMark());
  }

  private void setMarkedFragment(Fragment mark) {
    Fragment old = this.mark;
    this.mark = mark;
    Rectangle oldBounds = this.markBounds;
    this.markBounds = (this.mark == null) ? null : calculateMarkBounds(this.mark);

    // Repaints only when the painted area moved, clearing the old area and drawing the new one; a
    // zero-size painter draws nothing.
    if (!eq(markBounds, oldBounds) && textComponent != null) {
      // If rectangle changed
      if (oldBounds != null) {
        textComponent.repaint(oldBounds);
      }
      if (markBounds != null) {
        painter.setBounds(markBounds);
        textComponent.repaint(markBounds);
      }
      else {
        painter.setBounds(0, 0, 0, 0);
      }
    }
    // Listeners hear of a change only when the fragment differs, not when its bounds merely moved.
    if (!eq(old, mark)) { // fragment was changed
      fireStateChanged();
    }

    updateAndRepaintGutterComponents();
  }

  /** Method that safely compares two objects for equality.
   */
  private static boolean eq(Object o1, Object o2) {
    return (o1 == null) ? (o2 == null) : (o1.equals(o2));
  }

  /**Returns mark painter for this <code>Marker</code>.
   */
  public MarkPainter getMarkPainter() {
    return markPainter;
  }

  /** Sets mark painter used by this marker. If argument is <code>null</code> marking effect is not
      painted.
   */
  public void setMarkPainter(MarkPainter markPainter) {
    this.markPainter = markPainter;
    if (textComponent != null && markBounds != null) {
      // One extra pixel in each direction is added so a border drawn on the right or bottom edge
      // is repainted too.
      textComponent.repaint(markBounds.x, markBounds.y, markBounds.width + 1, markBounds.height + 1);
    }
  }

  /**Returns mark area selector for this marker.
   */
  public MarkAreaSelector getMarkAreaSelector() {
    return markAreaSelector;
  }

  /** Sets mark area selector used by this marker. Argument cannot be null.
   */
  public void setMarkAreaSelector(MarkAreaSelector markAreaSelector) {
    if (markAreaSelector == null) {
      throw new IllegalArgumentException("markAreaSelector cannot be null");
    }
    this.markAreaSelector = markAreaSelector;

    // Recalculate selector each time selector status has changed.
    update();
  }

  /** Returns delay between marking update requests and performing them. Marker works in lazy-update
      mode, i.e. if many document-changing events come in some short time, it will wait some
      <code>delayMillis</code> before performing update.
   */
  public int getDelayMillis() {
    return lazyUpdater.getMilliseconds();
  }

  /** Sets delay between marking update requests and performing them.
   */
  public void setDelayMillis(int delayMillis) {
    lazyUpdater.setMilliseconds(delayMillis);
  }

  /** Adds change listener that gets notifications every time a fragment being marked changes.
   *
   * @param listener change listener that should get notified when a fragment being marked changes.
   */
  public void addChangeListener(ChangeListener listener) {
    listenerList.add(listener);
  }

  /** Removes change listener that gets notifications every time a fragment being marked changes.
   *
   * @param listener change listener that should get notified when a fragment being marked changes.
   */
  public void removeChangeListener(ChangeListener listener) {
    listenerList.remove(listener);
  }

  /** Returns fragment being marked or <code>null</code> if no fragment is marked.
   */
  public Fragment getMark() {
    return mark;
  }

  /** Notifies all registered listeners that the state of marker has changed.
      Marker supports <code>ChangeListener</code> mechanism to allow external code
      to work collaboratively with <code>Marker</code>.

      <p>Normally program that uses Marker does not have to call this method.
      It is called internally whenever the marked fragment changes.
   */
  protected void fireStateChanged() {
    if (!listenerList.isEmpty()) {
      listenerList.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
    }
  }

  /** Gutter components created by this marker, held weakly.
   */
  private WeakCollection gutterComponents = null;

  /** Gutter strip connecting the caret line with the line of the marked fragment.
   */
  static final class GutterComponent extends JComponent {
    private int upper;
    private int lower;

    private final Marker marker;


    GutterComponent(Marker marker) {
      this.marker = marker;
      // Fixed at 6 pixels wide: a 2-pixel vertical bar at x=1 and 2-pixel ticks at x=3.
      setMinimumSize(new Dimension(6, 0));
      setPreferredSize(new Dimension(6, 0));
      setMaximumSize(new Dimension(6, Integer.MAX_VALUE));
      setForeground(Marker.DEFAULT_GUTTER_MARKER_COLOR);
      setOpaque(false);
    }

    /** Simple, cheap test.  */
    void maybeRepaint() {
      // Upper equal to lower means nothing is drawn, so skipping the repaint is harmless.
      if (upper != lower) { // previous state was sensible
        repaint();
      }
    }

    private void updateAndRepaint() {
      int oldUpper = upper;
      int oldLower = lower;
      update();
      if (oldLower != lower || oldUpper != upper) {
        repaint();
      }
    }

    private void update() {
      Fragment mark = marker.getMark();
      if (mark == null) {
        lower = 0;
        upper = 0;
        return;
      }

      int caretPosition = marker.textComponent.getCaretPosition();
      Element rootElement = marker.textComponent.getDocument().getDefaultRootElement();
      int markLineIndex = rootElement.getElementIndex(mark.getStartOffset());
      int caretLineIndex = rootElement.getElementIndex(caretPosition);
      // With the mark on the caret line there is nothing to connect, so the strip is cleared.
      if (markLineIndex == caretLineIndex) {
        lower = upper = 0;
        return;
      }

      try {
        Rectangle rect1 = marker.textComponent.modelToView(rootElement.getElement(Math.min(markLineIndex, caretLineIndex)).getStartOffset());
        Rectangle rect2 = marker.textComponent.modelToView(rootElement.getElement(Math.max(markLineIndex, caretLineIndex)).getStartOffset());
        // Both ends sit at the vertical middle of their lines; a line at y=40 with height 16 gives
        // 48.
        upper = rect1.y + rect1.height/2;
        lower = rect2.y + rect2.height/2;
      }
      catch (BadLocationException ble) {
        lower = upper = 0;
      }
    }

    public void paintComponent(Graphics g) {
      if (upper != lower) {
        // The gutter and the text component live in different parents, so the line positions are
        // moved into this component's coordinates through their screen locations.
        int delta = marker.textComponent.getLocationOnScreen().y - getLocationOnScreen().y;
        g.setColor(getForeground());
        g.fillRect(1, delta + upper - 1, 2, lower - upper + 2);
        g.fillRect(3, delta + upper - 1, 2, 2);
        g.fillRect(3, delta + lower - 1, 2, 2);
      }
    }
  }

  /** This <code>Component</code> is laid on top of <code>textComponent</code>
      and it paints decorations for marking fragment.
   */
  static final class Painter extends Component {

    final Rectangle rect;

    private final Marker marker;

    Painter(Marker marker) {
      this.marker = marker;
      rect = new Rectangle();
    }
    
    public void paint(Graphics g) {
      if (marker.markPainter == null || marker.markBounds == null) {
        return;
      }
      rect.setBounds(0, 0, getWidth(), getHeight());

      marker.markPainter.paintMark(g, rect);          
      // When the mark is not meant to cover the text, the text under it is painted again on top,
      // clipped to this painter's area and shifted to the text component's coordinates.
      if (!marker.markPainter.shouldBePaintingOverText()) {

        Graphics g2 = g.create();
        g2.translate(-getX(), -getY());

        marker.textComponent.getUI().paint(g2, marker.textComponent);

        g2.dispose();
      }
    }
    public void update(Graphics g) {
      paint(g);
    }

    public boolean isOpaque() {
      return false;
    }
    public boolean isFocusTraversable() {
      return false;
    }
    /**
     * Empty so adding or moving the painter never triggers a layout of the text component.
     */
    public void invalidate() {}
    public void validate() {}
  }

  final class ComponentHandler implements Runnable, ComponentListener, ContainerListener, AncestorListener, CaretListener {
    public void caretUpdate(CaretEvent e) {
      lazyUpdater.start();
    }
    public void componentResized(ComponentEvent e) {
      update();
    }
    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {
    }
    /** If painter had been removed add it again in invokeLater-ed block of code.
     */
    public void componentRemoved(ContainerEvent e) {
      // Any child change might have removed the painter; the check is deferred so it runs once the
      // container change is over.
      PendingTasks.invokeLater(this);
    }
    public void componentAdded(ContainerEvent e) {
      PendingTasks.invokeLater(this);
    }
    public void ancestorAdded(AncestorEvent event) {
    }
    /** Repaints attached gutter components when an ancestor of the text component moves.
     */
    public void ancestorMoved(AncestorEvent event) {
      maybeRepaintGutterComponents();
    }
    public void ancestorRemoved(AncestorEvent event) {
    }

    /** Re-adds the painter to the text component if it is no longer there.
     */
    public void run() {
      if (textComponent != null) { // marker may have been uninstalled meanwhile
        // Re-added only when missing, so a painter is never added twice.
        if (!CollectionUtils.contains(textComponent.getComponents(), painter)) {
          installPainter(textComponent);
        }
      }
    }

    void install(JTextComponent component) {
      installPainter(component);
      component.addCaretListener(this);
      component.addComponentListener(this);
      component.addContainerListener(this);
      component.addAncestorListener(this);
    }
    void uninstall(JTextComponent component) {
      component.removeCaretListener(this);
      component.removeComponentListener(this);
      component.removeContainerListener(this);
      component.removeAncestorListener(this);
      uninstallPainter(component);
    }
    void installPainter(JTextComponent component) {
      component.add(painter);
      // A reinstalled painter gets back the current bounds, since they may have changed while it
      // was detached.
      if (markBounds != null) {
        painter.setBounds(markBounds);
        component.repaint(markBounds);
      }
      else {
        painter.setBounds(0, 0, 0, 0);
      }
    }
    void uninstallPainter(JTextComponent component) {
      component.remove(painter);
    }
  }

  private static final Color DEFAULT_GUTTER_MARKER_COLOR = new Color(128, 0, 0);

  /** Repaints all attached GutterComponents */
  private void maybeRepaintGutterComponents() {
    if (gutterComponents != null) {
      for (Iterator iterator=gutterComponents.iterator(); iterator.hasNext(); ) {
        GutterComponent gutterComponent = (GutterComponent)iterator.next();
        gutterComponent.maybeRepaint();
      }
    }
  }

  private void updateAndRepaintGutterComponents() {
    if (gutterComponents != null) {
      for (Iterator iterator=gutterComponents.iterator(); iterator.hasNext(); ) {
        GutterComponent gutterComponent = (GutterComponent)iterator.next();
        gutterComponent.updateAndRepaint();
      }
    }
  }

  /**Factory method that creates gutter component attached to this marker.
  */
  public JComponent createGutterComponent() {
    GutterComponent gutterComponent = new GutterComponent(this);
    if (gutterComponents == null) {
      // Held weakly so a gutter dropped from its layout can be collected without being removed
      // here.
      gutterComponents = new WeakCollection(new ArrayList());
    }
    gutterComponents.add(gutterComponent);
    return gutterComponent;
  }
}
