/*
 * Provides a panel that sits beside a text component and keeps its bottom padding equal to the
 * height of the visible horizontal scroll bar in the nearest enclosing JScrollPane, so its
 * children end above that bar. The border is an EmptyBorder with 2 px on the left and the bottom
 * inset, wrapped around a GutterBorder. A resize listener on the text component calls
 * updateBorder, which recomputes the inset and swaps in a new border only when the value changes.
 * Children are placed left to right by the shared Layout.
 */
package torn.editor.gutter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class Gutter extends JPanel {
  
  private final JTextComponent textComponent;
  
  private int  bottomInset = 0;
  private final Border gutterBorder;
  
  /**
   * Layout has no fields, so one static instance serves every Gutter.
   */
  private static final Layout gutterLayout = new Layout();
    
  public Gutter(JTextComponent textComponent) {
    super(gutterLayout);
    if (textComponent == null) {
      throw new IllegalArgumentException("Null component");
    }
    
    gutterBorder = new GutterBorder();
    
    this.textComponent = textComponent;
        
    setBackground(Color.white);
    
    /* keep the bottom inset in step with the horizontal
       scroll bar whenever the text component is resized */
    textComponent.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent ev) {
        updateBorder();
      }
    });
    
    // If the text component is not yet inside a scroll pane this yields 0, and a later resize
    // corrects it through updateBorder.
    bottomInset = getDesiredBottomInset();

    setBorder(new CompoundBorder(new EmptyBorder(0, 2, bottomInset, 0), 
                                 gutterBorder));
  }
  
  /**
   * Nearest scroll pane enclosing given component
   */
  private static JScrollPane getScrollPane(Component component) {
    // Starts from the parent, so the component itself is never returned even if it is a scroll
    // pane; the loop ends with null when no ancestor is a JScrollPane.
    do {
      component = component.getParent();
    } while(component != null && !(component instanceof JScrollPane));
    
    return (JScrollPane)component;
  }
  
  /**
   * Get inset which should be applied
   * to bottom of this component due to
   * contained scroll pane horizontal scroll bar
   */
  private int getDesiredBottomInset() {
    JScrollPane scrollPane = getScrollPane(textComponent);
    if (scrollPane == null) {
      return 0;
    }
    
    JScrollBar hsb = scrollPane.getHorizontalScrollBar();
    // A hidden bar adds no padding; a visible bar 17 px tall gives an inset of 17.
    if (hsb == null || !hsb.isVisible()) {
      return 0;
    }
    else {
      return hsb.getHeight();
    }
  }
  
  /** inset is calculated as a height
      of contained horizontal scroll bar
      in nearest enclosing scroll pane */
  final void updateBorder() {
    int  newBottomInset = getDesiredBottomInset();
    
    // Rebuilding only on change avoids a revalidate and repaint on every resize of the text
    // component.
    if (bottomInset != newBottomInset) {
      bottomInset = newBottomInset;
      setBorder(new CompoundBorder(new EmptyBorder(0, 2, bottomInset, 0), gutterBorder));
      revalidate();
      repaint();
    }
  }
  
  /**
   * Very simple layout.
   * Arranges contained components horizontally one after another,
   * each with its preferred width and the full available height.
   */
  private final static class Layout implements LayoutManager2 {
    
    public void addLayoutComponent(String name, Component c){
    }
    
    public void addLayoutComponent(Component comp, Object constraints) {
    }
    
    public void removeLayoutComponent(Component c) {
    }
    
    public void invalidateLayout(Container container) {
    }
    
    public void layoutContainer(Container container) {
    
      Insets insets = container.getInsets();
      // Height left after insets, e.g. 400 high with bottom inset 17 and top 0 gives 383 for every
      // child.
      int availableHeight = container.getHeight() - insets.top - insets.bottom;
      int x = insets.left;
      
      int count = container.getComponentCount();
      
      for(int i = 0; i < count; i++) {
        Component component = container.getComponent(i);
        Dimension prefSize = component.getPreferredSize();

        // Each child gets its preferred width and the full inner height, and x moves right by that
        // width.
        component.setBounds(x, insets.top, prefSize.width, availableHeight);       
        x += prefSize.width;
      }
      
    }
    
    public Dimension minimumLayoutSize(Container container) {
      // Height is 0 so the gutter never asks the parent for vertical space; width is the
      // children's summed preferred widths plus insets, e.g. children of 30 and 10 with left 2 and
      // right 2 give 44.
      return new Dimension(preferredWidth(container), 0);
    }
    
    public Dimension preferredLayoutSize(Container container) {
      return new Dimension(preferredWidth(container), 0);
    }
    
    public Dimension maximumLayoutSize(Container container) {
      // Width stays fixed at the preferred value while height is unbounded.
      return new Dimension(preferredWidth(container), Integer.MAX_VALUE);
    }
    
    private int preferredWidth(Container container) {
      Insets insets = container.getInsets();
      int width = 0;
      int count = container.getComponentCount();
      for(int i = 0; i < count; i++) {
        Dimension size = container.getComponent(i).getPreferredSize();
        width += size.width;
      }
      return width + insets.left + insets.right;
    }
    
    public float getLayoutAlignmentX(Container container) {
      return 0.5f;
    }
    
    public float getLayoutAlignmentY(Container container) {
      return 0.5f;
    }
    
  }
  
}
