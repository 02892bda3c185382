package torn.editor.features;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;

import torn.editor.common.SegmentCache;
import torn.util.WeakCollection;

/**
 * Implements features for switching the text insertion mode.
 * <p>
 * Supports overwriting the character under caret position when typing
 * in deletion mode, and switching text insertion modes by pressing Insert key.
 * <p>
 * To use this class install it to a text component using 
 * {@link #install}. To uninstall the features from the text component
 * use {@link #uninstall}. You can create a label component for showing the 
 * text insertion mode by calling {@link #createLabelComponent}.
 */
public class TextInsertionModeSwitch 
{
    /** Text insertion mode */
    public static final boolean MODE_INS = false;
    
    /** Text deletion mode */
    public static final boolean MODE_DEL = true;
    
    /**
     * Insert key with no modifiers.
     */
    private static final KeyStroke INSERT = 
        KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
    
    boolean mode = MODE_INS;
    
    private JTextComponent textComponent;
    private Caret oldCaret;
    private final ModeAwareCaret modeAwareCaret = new ModeAwareCaret(this);
    private final Action switchAction = new SwitchModeAction(this);
    /**
     * Labels are held weakly so discarded labels can be collected without unregistering.
     */
    private final WeakCollection labelComponents = new WeakCollection(new ArrayList());
    
    /**
     * Creates a new text component mode switch, not assigned to
     * any particular text component.
     */
    public TextInsertionModeSwitch() {
    }
 
    /**
     * Installs text deletion and mode switching features to the 
     * given text component. If the previous text component was
     * installed and not uninstalled, an exception is thrown.
     * 
     * @param component a non-null component to install to
     * @exception IllegalArgumentException if the <em>component</em> is null or 
     *   this shift is already installed
     */
    public void install(JTextComponent component) {
        if (component == null) {
            throw new IllegalArgumentException("Null component to install to");
        }

        if (textComponent != null) {
            throw new IllegalArgumentException(
                "Already installed to : " +  textComponent);
        }
        
        final InputMap inputMap = component.getInputMap();
        final ActionMap actionMap = component.getActionMap();
        
        inputMap.put(INSERT, "switch-text-insertion-mode");
        actionMap.put("switch-text-insertion-mode", switchAction);
        
        oldCaret = component.getCaret();
        // The caret is swapped before textComponent is set, while ModeAwareCaret paint reads
        // textComponent.
        exchangeCaret(component, component.getCaret(), modeAwareCaret);
        
        textComponent = component;
    }
    
    /**
     * Uninstalls text deletion and mode switching features
     * from the given text component. If the given componet is not 
     * the one we were installed with, an exception is thrown.
     * 
     * @param component a non-null component to uninstall from
     * @exception IllegalArgumentException if the <em>component</em>
     *   is null or is not the same as the one installed earlier
     */
    public void uninstall(JTextComponent component) {
        if (component == null) {
            throw new IllegalArgumentException("Null component to uninstall from");
        }

        if (component != textComponent) {
            throw new IllegalArgumentException("Bad component to uninstall from");
        }
        
        final InputMap inputMap = component.getInputMap();
        final ActionMap actionMap = component.getActionMap();
        
        inputMap.remove(INSERT);
        actionMap.remove("switch-text-insertion-mode");
        
        exchangeCaret(component, modeAwareCaret, oldCaret);

        textComponent = null;
    }

    /**
     * Carries the blink rate over and shows the new caret only if the component has focus.
     */
    private static void exchangeCaret(
        JTextComponent component, Caret oldCaret, Caret newCaret) {
        
        final int blinkRate = oldCaret.getBlinkRate();
        component.setCaret(newCaret);
        newCaret.setBlinkRate(blinkRate);
        newCaret.setVisible(component.hasFocus());
    }
    
    /**
     * Returns the currently "installed" text component.
     * Returns null if this object is not installed to any component.
     * 
     * @return a text component or null 
     */
    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * Creates a new label suitable for presenting the text
     * deletion mode. It can then be installed to any container
     * component.
     * 
     * @return a newly created label
     */ 
    public JLabel createLabelComponent() {
        final JLabel label = new JLabel(formatMode(mode), JLabel.CENTER);
        labelComponents.add(label);
        return label;
    }
    
    protected String formatMode(boolean mode) {
        return mode == MODE_INS ? "INS" : "DEL";
    }

    /**
     * Returns the current text insertion mode of the drawn caret.
     * 
     * @return <code>MODE_INS</code> for insertion mode, 
     *   <code>MODE_DEL</code> for deletion mode.
     */
    public boolean getMode() {
        return mode;
    }

    /**
     * Sets the text insertion mode of the currently installed text component
     * caret to the given one.
     *
     * @param mode the new text insertion mode
     */
    public void setMode(boolean mode) {
        if (this.mode != mode) {
            this.mode = mode;
            
            final String newMode = formatMode(this.mode);
            
            modeAwareCaret.notifyModeChanged();
            
            for (Iterator it = labelComponents.iterator(); it.hasNext(); ) {
                final JLabel label = (JLabel)it.next();
                label.setText(newMode);
            }
        }
    }
    
    /**
     * Should be called before text is inserted to the text 
     * component's text document. In <em>DELETE</em> mode, when
     * a single character is inserted and nothing is selected,
     * this method deletes the character after the caret, unless
     * it is a line break.
     * 
     * @param text an inserted text sequence, null inserts nothing
     */
    public void prepareReplaceSelection(JTextComponent component,
                                     String text) {

        // Overwrite only applies to single-character input on the installed component.
        if ((mode == MODE_DEL) &&
            (component == textComponent) && 
            (text != null) &&
            (text.length() == 1)) {

            final Caret caret = component.getCaret();
            final int dot;

            /* only when there is no selection */
            if ( (((dot = caret.getDot())) ==
                    caret.getMark())) {

                final Segment segment = SegmentCache.getSegment();

                try {
                    final Document doc = component.getDocument();
                    /* we only have to see if the next char is \n or not */
                    doc.getText(dot, 1, segment);

                    // A line break is never overwritten, so typing at a line end keeps the line
                    // joined to the next.
                    if (segment.array[segment.offset] != '\n') {
                        doc.remove(dot, 1);
                    }
                } catch (BadLocationException ex) {
                } finally {
                    // The segment is returned to the cache even when reading fails.
                    SegmentCache.releaseSegment(segment);
                }
            }
        }
    }
    
    /**
     * Mode aware caret with it's diferent look for caret box.
     */
    private static final class ModeAwareCaret extends DefaultCaret
    {
        private final TextInsertionModeSwitch modeSwitch;

        private final Rectangle rect = new Rectangle();
        /**
         * Width used when the next character gives no width, such as a tab.
         */
        private int lastWidth = 10;

        private ModeAwareCaret(TextInsertionModeSwitch modeSwitch) {
            this.modeSwitch = modeSwitch;
        }
        
        public void paint(Graphics g) {
            if (isVisible()) {
                try {
                    TextUI mapper = modeSwitch.textComponent.getUI();
                    Rectangle r = null;
                    int dot = getDot();
                    // In insertion mode the default thin caret is drawn by DefaultCaret.
                    if (!modeSwitch.mode) {
                        // Use default caret impl.
                        r = mapper.modelToView(modeSwitch.textComponent,
                                dot, Position.Bias.Forward);
                        if (r == null) {
                            return; // No damage to repaint
                        }
                        // Row height is not just the heigth of character glyphs,
                        // so we don't need to change the original height/y.
                        r.width = 2; // Set user preferred caret width            
                        super.paint(g);
                    } else {
                        // Offset dot by 1, needed for proper column selection
                        Rectangle r1 = mapper.modelToView(modeSwitch.textComponent,
                                dot, Position.Bias.Forward);
                        Rectangle r2 = mapper.modelToView(modeSwitch.textComponent,
                                dot + 1, Position.Bias.Backward);
                        if ((r1 == null) || (r2 == null)) {
                            return; // No damage to repaint
                        }
                        // In deletion mode the caret covers the next character, from its left edge
                        // to the right edge of the character at dot + 1.
                        r = new Rectangle(r1.x, r1.y, r2.x - r1.x, r1.height);
             
                        // When caret is between tabs no width will be returned, so use last one known
                        if (r.width <= 0) {
                            r.width = lastWidth;
                        }
                        lastWidth = r.width;
                    }
        
                    if (width > 0 && height > 0 && !contains(r)) {
    
                        Rectangle clip = g.getClipBounds();
                        if (clip != null && !clip.contains(this)) {
                            repaint();
                        }
                        damage(r);
                    }
        
                    g.setColor(modeSwitch.textComponent.getCaretColor());
                    g.fillRect(r.x, r.y, r.width, r.height);
                
                    if (modeSwitch.mode) {
                        /* paint char under the caret in white or something friendly */
                        // Setup things in preference to encapsulated char painting state (view)
                        Insets insets = modeSwitch.textComponent.getInsets();
                        rect.setBounds(insets.left, insets.bottom, 0, 0);
            
                        // XOR drawing makes the character under the filled box visible against the
                        // caret color.
                        g.setXORMode(Color.white); // Change color
                        g.setClip(r.x, r.y, r.width, r.height); // Optimize painter
            
                        // Paint char
                        View rootView = mapper.getRootView(modeSwitch.textComponent);
                        int index = rootView.getViewIndex(dot, Position.Bias.Forward);
                        View view = rootView.getView(index);
                        view.paint(g, rootView.getChildAllocation(index, rect));
            
                        // Restores normal painting so later drawing is not XORed.
                        g.setPaintMode();
                    }
                } catch (BadLocationException e) {
                    // can't render I guess
                }
            }
        }
        
        /**
         * Damages the area surrounding the caret.
         *
         * @param r the bounding rectangle for the area; this is in pixel
         *  coordinates
         */
        protected synchronized void damage(Rectangle r) {
            if (r != null) {
                // Widens the damaged area by 4 pixels left and 6 right so the block caret is fully
                // erased when it moves.
                x = r.x - 4;
                y = r.y;
                width = r.width + 10;
                height = r.height;
                repaint();
            }
        }

        protected void adjustVisibility(Rectangle r)
        {
            // Extra width keeps the caret inside the scrolled-to area.
            r.width += 2;
        
            super.adjustVisibility(r);
        }

        public void notifyModeChanged() {
            super.repaint();
        }
    }
}
