/*
 * A Swing panel for editing the colors and font flags of named styles held in a StyleContext, with
 * a live syntax-highlighted preview. Selecting a name in the list copies that style's five
 * attributes into the check boxes and color fields through customizeData. Editing a control calls
 * preferenceChanged, which writes the value back into the Style. Styles report changes to
 * StyleChangeHandler, which reloads the controls unless isModifyingStyle shows the change came
 * from this panel, so an edit does not feed back into itself. The preview is a read-only editor on
 * a SyntaxDocument built from the same StyleContext and Tokenizer, and pressing on a token selects
 * that token's style in the list; setStyleNames must be called before the list holds anything.
 */
package torn.editor.syntax.customize;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;
import torn.editor.syntax.TokenInfo;
import torn.editor.syntax.Tokenizer;
import torn.gui.ColorField;
import torn.gui.DataModels;
import torn.gui.GUIUtils;
import torn.gui.customize.UIPreferences;
import torn.plug.DataSource;
import torn.plug.DataStore;

public class SyntaxHighlightingCustomizer extends JPanel {

    /**
     * The style attributes this panel edits, in the order styleSelected loads them; each key must
     * have a control registered in customizeData, otherwise setField throws
     * IllegalArgumentException.
     */
    private static final Object[] attributes =
            new Object[]{StyleConstants.Foreground,
                         StyleConstants.Background,
                         StyleConstants.Italic,
                         StyleConstants.Bold,
                         StyleConstants.Underline};

    /**
     * The attribute for storing style description.
     */
    public static final Object StyleDescriptionAttribute = "StyleDescription";

    /**
     * Holds style names as Strings; the renderer shows each one's description, and the selected
     * name is looked up in styleContext to find the Style being edited.
     */
    private JList stylesList;
    private Preview preview;

    /**
     * This flag is used to prevent changing style
     * when we're changing the style attributes to update
     * properties fields.
     */
    private boolean isModifyingStyle = false;

    /**
     * A {@link ChangeListener} that watches for changes in {@link Style}(s)
     * in the {@link StyleContext}.
     */
    private final StyleChangeHandler styleChangeHandler =
            new StyleChangeHandler();

    /* Data */
    private Tokenizer tokenizer;
    /**
     * Shared with syntaxDocument, so the styles edited here are the ones the preview document is
     * built on.
     */
    private StyleContext styleContext;
    private SyntaxDocument syntaxDocument;
    /**
     * Maps each attribute key to the control that edits it; filled by createCustomizePane and read
     * by styleSelected and preferenceChanged.
     */
    private ComponentDataStore customizeData = new ComponentDataStore();

    /**
     * Constructs the panel.
     */
    public SyntaxHighlightingCustomizer(StyleContext s, Tokenizer t) {
        super(new BorderLayout());

        tokenizer = t;
        styleContext = s;
        // The document is built on the same context and tokenizer, so the preview renders with the
        // styles being edited.
        syntaxDocument = new SyntaxDocument(styleContext, tokenizer);

        // Created first because createPreviewPane wraps it and the last constructor step reads its
        // editor.
        preview = new Preview(this, syntaxDocument);

        // createStylesList assigns stylesList and createCustomizePane registers the controls, so
        // both must run before the selection listener below is attached.
        add(createStylesList(), BorderLayout.CENTER);
        add(createCustomizePane(), BorderLayout.EAST);
        add(createPreviewPane(), BorderLayout.SOUTH);

        setBorder(new EmptyBorder(2, 2, 2, 2));

        // listen to what style was selected
        stylesList.getSelectionModel().addListSelectionListener
                (new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        SyntaxHighlightingCustomizer.this.styleSelected(getSelectedStyle());
                    }
                });
        // Copies the editor's own foreground into the document's root attributes, giving tokens
        // without a styled foreground the editor's text color; getPreviewForeground reads this
        // value back.
        setPreviewForeground(preview.getPreviewTextComponent().getForeground());
    }

    /**
     * Copies each attribute into its control, or clears every control when s is null. Setting a
     * control fires its change listener, which calls preferenceChanged on the same selected style;
     * the values already match, so nothing is written.
     */
    private void styleSelected(Style s) {
        if (s != null) {
            for (int i = 0; i < attributes.length; i++) {
                Object a = attributes[i];
                // isDefined looks only at the style's own attributes, so an attribute the style
                // does not set shows as null: a cleared check box, or a color field's "default"
                // text.
                Object value = s.isDefined(a) ? s.getAttribute(a) : null;
                customizeData.setField(a, value);
            }
        } else {
            for (int i = 0; i < attributes.length; i++) {
                Object a = attributes[i];
                customizeData.setField(a, null);
            }
        }
    }

    /**
     * Sets the preview text.
     */
    public void setPreviewText(String text) {
        preview.setText(text);
    }

    /**
     * Gets the preview text.
     */
    public String getPreviewText() {
        return preview.getText();
    }

    /**
     * Sets style names.
     */
    public void setStyleNames(String[] styleNames) {
        // detach listeners from the styles listed before, so none is registered twice
        for (int i = 0; i < stylesList.getModel().getSize(); i++) {
            // Names with no matching style are skipped here, just as they are when listeners are
            // attached below.
            Style s = styleContext.getStyle((String) stylesList.getModel().getElementAt(i));
            if (s != null)
                s.removeChangeListener(styleChangeHandler);
        }
        // The cloned array keeps later changes to the caller's array out of the list. Selecting
        // index 0 fires the selection listener, which loads the first style into the controls.
        stylesList.setModel(DataModels.createListModel(styleNames.clone()));
        if (stylesList.getModel().getSize() > 0)
            stylesList.setSelectedIndex(0);
        // attach listeners
        for (int i = 0; i < styleNames.length; i++) {
            String n = styleNames[i];
            Style s = styleContext.getStyle(n);
            if (s != null)
                s.addChangeListener(styleChangeHandler);
        }
    }

    /**
     * Sets the number of visible rows in the preview pane.
     * Default is 4.
     */
    public void setPreviewVisibleRowCount(int rows) {
        preview.setVisibleRowCount(rows);
    }

    /**
     * Gets the number of visible rows in the preview pane.
     * Default is 4.
     */
    public int getPreviewVisibleRowCount() {
        return preview.getVisibleRowCount();
    }

    /**
     * Sets the text preview text size.
     */
    public void setPreviewFontSize(int size) {
        preview.setFontSize(size);
    }

    /**
     * Gets the preview size.
     */
    public int getPreviewFontSize() {
        return preview.getFontSize();
    }

    /**
     * Sets the preview font family.
     */
    public void setPreviewFontFamily(String family) {
        preview.setFontFamily(family);
    }

    /**
     * Gets the preview font family.
     */
    public String getPreviewFontFamily() {
        return preview.getFontFamily();
    }

    /**
     * Gets the preview foreground color.
     */
    public Color getPreviewForeground() {
        // Reads the value stored by setPreviewForeground; the cast assumes the root Foreground
        // attribute is a Color.
        return (Color) syntaxDocument.getDefaultRootElement().getAttributes().getAttribute(StyleConstants.Foreground);
    }

    /**
     * Sets the preview foreground color.
     * This setting is default color for text if no style is defined for a token.
     */
    public void setPreviewForeground(Color c) {
        // need to re-setup default foregroundcolor
        SimpleAttributeSet sas = new SimpleAttributeSet();
        // Only the foreground key is passed here; the font size and family are set on the root
        // attributes separately by Preview.
        sas.addAttribute(StyleConstants.Foreground, c);
        syntaxDocument.setRootAttributes(sas, false);
    }

    /**
     * Gets the preview background color.
     */
    public Color getPreviewBackground() {
        // Unlike the foreground, the background is a property of the editor component, not a
        // document attribute.
        return preview.getPreviewTextComponent().getBackground();
    }

    /**
     * Sets the preview background color.
     */
    public void setPreviewBackground(Color c) {
        preview.getPreviewTextComponent().setBackground(c);
    }

    private Component createStylesList() {
        stylesList = new StylesList(this);
        // An unbounded maximum size lets the list fill the CENTER region.
        stylesList.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        stylesList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Replaces the raw style name with its description; values that are not Strings
                // keep the default rendering.
                if (value instanceof String)
                    this.setText(getStyleDescription((String) value));
                return this;
            }
        });
        stylesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stylesList.setBorder(new EmptyBorder(2, 2, 2, 2));
        return GUIUtils.borderComponent(new JScrollPane(stylesList), new EmptyBorder(2, 2, 2, 2));
    }

    /**
     * Returns the style's StyleDescription attribute as text, or the name itself when no style or
     * no description exists. For example, a style with description "Keywords" shows "Keywords",
     * while one without shows its name.
     */
    final String getStyleDescription(String name) {
        Style s = styleContext.getStyle(name);
        if (s == null)
            return name;
        Object desc = s.isDefined(StyleDescriptionAttribute) ? s.getAttribute(StyleDescriptionAttribute) : null;
        if (desc == null)
            return name;
        else
            return desc.toString();
    }

    private Component createCustomizePane() {
        // All label texts come from the keyed strings that UI loads from its resource bundle.
        UIPreferences prop = UI.getPreferences();
        /**
         * a panel with GridBagLayout for
         * for arraying the forground and background
         * color fields in a proper form.
         */
        JPanel colorPanel = new JPanel(new GridBagLayout());
        colorPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), prop.getText("colorPreferences")));
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weighty = -1;
            c.insets = new Insets(2, 6, 2, 6);
            c.fill = GridBagConstraints.BOTH;
            ColorField foregroundField;
            {
                // Foreground
                JLabel label = new JLabel(prop.getText("foregroundColor"));
                label.setForeground(Color.black);
                c.gridx = 0;
                c.gridy = 0;
                c.anchor = GridBagConstraints.WEST;
                c.weightx = -1;
                colorPanel.add(label, c);
                ColorField cp = new ColorField();
                cp.setMaximumSize(cp.getPreferredSize());
                cp.setNullColorText(prop.getText("default"));
                c.gridx = 1;
                c.gridy = 0;
                c.anchor = GridBagConstraints.EAST;
                c.weightx = 1;
                colorPanel.add(cp, c);
                // Each control gets a listener bound to its attribute key and is registered in
                // customizeData under the same key; the edit-and-reload round trip needs both.
                cp.addChangeListener(preferenceChangeWatcher(StyleConstants.Foreground));
                customizeData.addComponent(StyleConstants.Foreground, cp);
                foregroundField = cp;
            }
            {
                // background
                JLabel label = new JLabel(prop.getText("backgroundColor"));
                label.setForeground(Color.black);
                c.gridx = 0;
                c.gridy = 1;
                c.anchor = GridBagConstraints.WEST;
                c.weightx = -1;
                colorPanel.add(label, c);
                ColorField cp = new ColorField();
                cp.setNullColorText(prop.getText("default"));
                c.gridx = 1;
                c.gridy = 1;
                c.anchor = GridBagConstraints.EAST;
                c.weightx = 1;
                colorPanel.add(cp, c);
                // sized like the foreground field
                cp.setMaximumSize(foregroundField.getPreferredSize());
                cp.addChangeListener(preferenceChangeWatcher(StyleConstants.Background));
                customizeData.addComponent(StyleConstants.Background, cp);
            }
        }

        /**
         * panel for arraying font preferences.
         */
        JPanel fontPanel = GUIUtils.createVerticalPanel();
        fontPanel.setBorder(new CompoundBorder
                (new TitledBorder(BorderFactory.createEtchedBorder(), prop.getText("fontPreferences")),
                        new EmptyBorder(2, 6, 2, 6)));
        fontPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        {
            // font style
            {
                JCheckBox b = new JCheckBox(prop.getText("italic"));
                b.setForeground(Color.black);
                fontPanel.add(b);
                // The three font flags follow the same pattern as the color fields, each with its
                // own StyleConstants key.
                b.addChangeListener(preferenceChangeWatcher(StyleConstants.Italic));
                customizeData.addComponent(StyleConstants.Italic, b);
            }
            {
                JCheckBox b = new JCheckBox(prop.getText("bold"));
                b.setForeground(Color.black);
                fontPanel.add(b);
                b.addChangeListener(preferenceChangeWatcher(StyleConstants.Bold));
                customizeData.addComponent(StyleConstants.Bold, b);
            }
            {
                JCheckBox b = new JCheckBox(prop.getText("underline"));
                b.setForeground(Color.black);
                fontPanel.add(b);
                b.addChangeListener(preferenceChangeWatcher(StyleConstants.Underline));
                customizeData.addComponent(StyleConstants.Underline, b);
            }
        }

        JPanel customizePane = new JPanel(new BorderLayout());
        customizePane.add(colorPanel, BorderLayout.NORTH);
        customizePane.add(fontPanel, BorderLayout.SOUTH);

        // Keeps the controls at the top of the EAST region rather than stretched to its height.
        return GUIUtils.align(customizePane, SwingConstants.NORTH);
    }

    private Component createPreviewPane() {
        return GUIUtils.borderComponent(preview, new EmptyBorder(2, 2, 2, 2));
    }

    /**
     * Returns a ChangeListener that watches changing in state of a
     * component and updates the text attributes accordingly.
     */
    private ChangeListener preferenceChangeWatcher(final Object a) {
        // Captures the attribute key, so one listener class serves every control.
        return new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                SyntaxHighlightingCustomizer.this.preferenceChanged(a);
            }
        };
    }

    /**
     * Called whenever a preference for a selected style is changed.
     */
    private void preferenceChanged(Object attrib) {
        // Writes the control's value for attrib into the selected style. A null value removes the
        // attribute instead of storing null, which lets the style fall back to defaults. The flag
        // is raised around the write so that StyleChangeHandler ignores the change event it causes
        // and does not reload the controls mid-edit.
        Style s = getSelectedStyle();

        isModifyingStyle = true;

        if (s != null) {
            Object oldValue = s.getAttribute(attrib);
            Object newValue = customizeData.getField(attrib);
            // Skipping unchanged values avoids rewriting the style, and the change events that
            // would follow, when controls are set during styleSelected.
            if (valueChanged(oldValue, newValue)) {
                if (newValue != null)
                    s.addAttribute(attrib, newValue);
                else
                    s.removeAttribute(attrib);
            }
        }

        isModifyingStyle = false;
    }

    /**
     * Compares with null treated as equal to Boolean.FALSE, because a cleared check box reports
     * null while a style may hold FALSE. Examples: old FALSE and new null give false, so nothing
     * is written; old null and new TRUE give true; two equal Colors give false.
     */
    private static boolean valueChanged(Object oldValue, Object newValue) {
        if (newValue == null && Boolean.FALSE.equals(oldValue)) {
            return false;
        } else {
            return oldValue == null ? newValue != null : !oldValue.equals(newValue);
        }
    }

    private Style getSelectedStyle() {
        String selectedName = (String) stylesList.getSelectedValue();
        // Null when nothing is selected or when the selected name has no style in the context.
        return selectedName != null ? styleContext.getStyle(selectedName) : null;
    }

    /**
     * @see #preferenceChangeWatcher
     */
    final class ComponentDataStore implements DataStore {
        final HashMap components = new HashMap();

        public void addComponent(Object key, Component c) {
            components.put(key, c);
        }

        public Collection getFields() {
            // The key set is a live view of the map, so later registrations show up in it.
            return components.keySet();
        }

        public Object getField(Object key) {
            Object c = components.get(key);
            if (c instanceof JCheckBox) {
                return ((JCheckBox) c).isSelected() ? Boolean.TRUE : null;
            } else if (c instanceof ColorField) {
                return ((ColorField) c).getValue();
            } else {
                throw new IllegalArgumentException();
            }
        }

        public void setField(Object key, Object value) {
            Object c = components.get(key);
            if (c instanceof JCheckBox) {
                ((JCheckBox) c).setSelected(Boolean.TRUE.equals(value));
            } else if (c instanceof ColorField) {
                ((ColorField) c).setValue((Color) value);
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Loading data from a DataSource is not supported by this store and always throws.
         */
        public void importData(DataSource s) {
            throw new RuntimeException("This method should not be called");
        }
    }

    /**
     * Reloads the controls when the selected style changes from outside this panel. Changes to
     * other styles, and those made during preferenceChanged, are ignored. The style is compared by
     * identity with the one currently looked up for the selection.
     */
    private class StyleChangeHandler implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            if (isModifyingStyle) return;
            Style changedStyle = (Style) e.getSource();
            if (changedStyle == getSelectedStyle())
                styleSelected(changedStyle);
        }
    }

    final static class StylesList extends JList {
        private final SyntaxHighlightingCustomizer owner;

        StylesList(SyntaxHighlightingCustomizer o) {
            super(GUIUtils.emptyComboBoxModel);
            owner = o;
        }

        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Sets a minimum preferred width of 120 pixels so that an empty or short list stays
            // usable; for example, a computed width of 80 becomes 120.
            d.width = Math.max(d.width, 120);
            return d;
        }
    }

    /**
     * A scroll pane around a read-only editor showing the shared SyntaxDocument. It tracks font
     * size, font family and visible row count in fields because its preferred height is computed
     * from them rather than from the text.
     */
    static final class Preview
            extends JScrollPane implements MouseListener {
        /**
         * Number of rows to show.
         */
        int visibleRowCount;
        /**
         * The editor.
         */
        final JEditorPane editor;
        /**
         * Text font size.
         */
        int fontSize;
        /**
         * Font family.
         */
        String fontFamily;

        private final SyntaxHighlightingCustomizer owner;

        Preview(SyntaxHighlightingCustomizer owner, SyntaxDocument doc) {
            super();

            this.owner = owner;

            visibleRowCount = 4;

            editor = new JEditorPane();
            editor.setEditable(false);
            editor.setEditorKit(new SyntaxEditorKit());
            editor.setDocument(doc);
            setViewportView(editor);

            // The starting font comes from the look and feel's EditorPane.font, which must be
            // defined here, since its size and family are read at once.
            Font font = UIManager.getFont("EditorPane.font");
            fontSize = font.getSize();
            fontFamily = font.getFamily();

            SimpleAttributeSet sas = new SimpleAttributeSet();
            sas.addAttribute(StyleConstants.FontSize, new Integer(fontSize));
            sas.addAttribute(StyleConstants.FontFamily, fontFamily);
            // Size and family go into the document's root attributes, so they reach the text
            // through the document rather than through the editor's font.
            doc.setRootAttributes(sas, false);

            // Lets a press in the preview select the clicked token's style.
            editor.addMouseListener(this);
        }

        /**
         * Gets the text component in the panel.
         */
        public JEditorPane getPreviewTextComponent() {
            return editor;
        }

        /**
         * Gets the number of visible rows in the preview pane.
         * Default is 4.
         */
        public int getVisibleRowCount() {
            return visibleRowCount;
        }

        /**
         * Sets the number of visible rows for the preview pane.
         */
        public void setVisibleRowCount(int rows) {
            // Revalidating makes the layout ask again for the preferred height, which depends on
            // the row count.
            if (this.visibleRowCount != rows) {
                this.visibleRowCount = rows;
                revalidate();
            }
        }

        /**
         * Gets the text preview text size.
         */
        public int getFontSize() {
            return fontSize;
        }

        /**
         * Sets the text size for the preview pane.
         */
        public void setFontSize(int size) {
            if (this.fontSize != size) {
                // The root FontSize attribute is updated along with the field, and the layout is
                // revalidated because the preferred height is derived from fontSize.
                this.fontSize = size;
                SimpleAttributeSet sas = new SimpleAttributeSet();
                sas.addAttribute(StyleConstants.FontSize, new Integer(fontSize));
                ((SyntaxDocument) editor.getDocument()).setRootAttributes(sas, false);
                revalidate();
            }
        }

        /**
         * Gets the text font family.
         */
        public String getFontFamily() {
            return fontFamily;
        }

        /**
         * Set the font family for the preview pane.
         */
        public void setFontFamily(String family) {
            if (this.fontFamily != family) {
                // Like setFontSize, this updates the document's root attributes and revalidates
                // the layout.
                this.fontFamily = family;
                SimpleAttributeSet sas = new SimpleAttributeSet();
                sas.addAttribute(StyleConstants.FontFamily, fontFamily);
                ((SyntaxDocument) editor.getDocument()).setRootAttributes(sas, false);
                revalidate();
            }
        }

        /**
         * Guarantee minimum size is zero so that the user can collapse
         * the preview pane.
         */
        public Dimension getMinimumSize() {
            // always no minimum size
            return new Dimension(0, 0);
        }

        /**
         * Keeps the superclass width and sets the height to (fontSize + 5) times visibleRowCount,
         * plus the scroll pane insets and the editor margin. For example, font size 12, 4 rows,
         * insets of 1 and 1, and margins of 3 and 3 give 17 * 4 + 2 + 6 = 76.
         */
        public Dimension getPreferredSize() {
            // redefined so that 'visibleRowCount' of rows is visible.
            Dimension d = super.getPreferredSize();
            int lineHeight = fontSize + 5 /* leading is computed anew.. */;
            Insets ins = getInsets();
            Insets mins = editor.getMargin();
            d = new Dimension(d.width, lineHeight * visibleRowCount + ins.top + ins.bottom + mins.top + mins.bottom);
            return d;
        }

        /**
         * Not used.
         */
        public Dimension getMaxiomumSize() {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * A click on a token selects that token's style in the list, which loads it into the
         * editors.
         */
        public void mousePressed(MouseEvent e) {
            // viewToModel gives a negative offset when the point maps to no position, and such
            // presses are ignored.
            int offs = editor.viewToModel(e.getPoint());
            if (offs >= 0) {
                TokenInfo tinf = owner.syntaxDocument.getTokenInfoForPosition(offs);
                // Selects the token's style name and scrolls to it; the selection listener then
                // loads that style into the controls. A null style name clears the selection.
                owner.stylesList.setSelectedValue(tinf.getTokenStyle(), true);
            }
        }

        public String getText() {
            return editor.getText();
        }

        public void setText(String text) {
            editor.setText(text);
        }
    }

}
