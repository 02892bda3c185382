/*
 * Default popup content: a description label above a scrolling list of expansion opportunities.
 * The manager fills it through setContent and moves or accepts the selection through its key
 * bindings. The list follows the mouse, selecting the row under the pointer, and a left double
 * click accepts that row. The list never takes focus, so typing stays in the text component while
 * the popup is open.
 */
package torn.editor.completion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import torn.gui.DataModels;

public class DefaultCodeCompletionPane extends JPanel implements CodeCompletionPane {

    protected final CodeCompletionManager owner;
    protected final JLabel description;
    protected final JList  list;

    private static final Color DESCRIPTION_BACKGROUND = new Color(200, 200, 200);
    private static final Color DESCRIPTION_FOREGROUND = new Color(180, 0, 0);
    private static final Color BORDER_COLOR = new Color(40, 40, 40);

    public DefaultCodeCompletionPane(CodeCompletionManager owner) {
        super(new BorderLayout());
        this.owner = owner;
        this.description = new JLabel("*", SwingConstants.LEFT);
        description.setForeground(DESCRIPTION_FOREGROUND);
        description.setBackground(DESCRIPTION_BACKGROUND);
        description.setOpaque(true);
        description.setBorder(new EmptyBorder(0, 4, 0, 4));
        add(description, BorderLayout.NORTH);
        list = new List(this);
        list.setCellRenderer(createExpansionOpportunityRenderer());
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setBorder(null);
        add(scrollPane);
        setBorder(new LineBorder(BORDER_COLOR));
    }

    public JComponent getComponent() {
        return this;
    }

    /**
     * Clamped to the last row, so with 5 rows and row 4 selected the selection stays on 4.
     */
    public void moveSelectionDown() {
        int index = Math.min(list.getModel().getSize() - 1, list.getSelectedIndex() + 1);
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    /**
     * Stops at row 0. With nothing selected the index is -1, so max(0, -2) selects row 0.
     */
    public void moveSelectionUp() {
        int index = Math.max(0, list.getSelectedIndex() - 1);
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    /**
     * Hides the popup before expanding. The edits made by the expansion then find it inactive and
     * do not trigger a refresh.
     */
    public void acceptSelectedItem() {
        ExpansionOpportunity opportunity = (ExpansionOpportunity) list.getSelectedValue();
        if (opportunity != null) {
            owner.deactivate();
            opportunity.expand();
        }
    }

    /**
     * The first row is preselected so Enter accepts it at once. An empty array leaves nothing
     * selected, so Enter finds no value and does nothing.
     */
    public void setContent(String description, ExpansionOpportunity[] opportunities) {
        this.description.setText(description);
        list.setModel(DataModels.createListModel(opportunities));
        if (opportunities.length > 0) {
            list.setSelectedIndex(0);
        }
    }

    protected ListCellRenderer createExpansionOpportunityRenderer() {
        return new Renderer();
    }

    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // Keeps the popup at least 60 pixels wide even when the description and rows are short.
        return new Dimension(Math.max(60, dim.width), dim.height);
    }

    /**
     * One label is reused to paint every row. The empty validate and repaint overrides skip the
     * layout and paint requests triggered each time it is reconfigured for a cell.
     */
    private static final class Renderer extends JLabel implements ListCellRenderer {

        Renderer() {
            setBorder(new EmptyBorder(0, 4, 0, 8));
            setOpaque(true);
        }

        public void validate() { }
        public void revalidate() { }
        public void repaint(long time, int x, int y, int width, int height) { }
        public void repaint(Rectangle r) { }

        /**
         * Values must be ExpansionOpportunity instances. Selection colours, font and enabled state
         * are taken from the list.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            ExpansionOpportunity opportunity = (ExpansionOpportunity) value;
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setIcon(opportunity.getIcon());
            setText(opportunity.getDescription());
            return this;
        }

    }

    static class List extends JList {

        final DefaultCodeCompletionPane owner;

        public List(final DefaultCodeCompletionPane pane) {
            this.owner = pane;
            setBorder(null);
            // Together with isFocusTraversable, this keeps clicks from taking focus away from the
            // text component.
            setRequestFocusEnabled(false);
            addMouseListener(new MouseAdapter() {

                // The motion listener has already selected the row under the pointer, so the
                // double click accepts that row.
                public void mouseReleased(MouseEvent evt) {
                    if (evt.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(evt)) {
                        pane.acceptSelectedItem();
                    }
                }

            });
            addMouseMotionListener(new MouseMotionAdapter() {

                public void mouseMoved(MouseEvent evt) {
                    int index = locationToIndex(evt.getPoint());
                   // -1 means the list is empty. Otherwise locationToIndex gives the nearest row,
                   // even for a point below the last one.
                   if (index != -1) {
                        setSelectedIndex(index);
                   }
                }

            });
        }

        public boolean isFocusTraversable() {
            return false;
        }

        /**
         * Sizes the scroll viewport to fit every row, so the popup grows with the number of
         * candidates.
         */
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

    }

}
