/*
 * A panel for choosing a line to jump to: an editable combo box whose model is the line history,
 * beside an OK button. Every content change re-parses the typed text and enables OK only for a
 * positive integer. goToLine parses again, stores the normalized number in the history, selects
 * it, and hands it to the handler if one is set.
 */
package torn.editor.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import torn.util.Function;
import torn.util.GenericActionListener;

public class GoToLinePane extends JPanel {

    private JComboBox line_combo;
    JButton ok_button;
    private GoToLineHandler goToLineHandler;

    public GoToLinePane() {
        super(new BorderLayout());
        add(createMainPane(), BorderLayout.CENTER);
        add(createButtonPane(), BorderLayout.EAST);
        setBorder(new EmptyBorder(4, 4, 4, 4));
    }

    /**
     * Get history of previously entered line numbers.
     * The history is the model of the line combo box.
     */
    public History getHistory() {
        return (History) line_combo.getModel();
    }

    /**
     * Set history of previously entered line numbers.
     * @param history new history object
     */
    public void setHistory(History history) {
        line_combo.setModel(history);
    }

    private Component createMainPane() {

        line_combo = new JComboBox(new History());
        PackageUtils.selectAllWhenFocused(line_combo);
        PackageUtils.blockEnterKey(line_combo);
        PackageUtils.restrictInputToNumbers(line_combo);
        line_combo.setEditable(true);
        line_combo.setMaximumRowCount(20);
        Dimension size = line_combo.getPreferredSize();
        line_combo.setMinimumSize(new Dimension(40, size.height));
        line_combo.setPreferredSize(new Dimension(80, size.height));
        line_combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        // Keeps OK in step with the typed text; for example "", "0" and "-3" disable it, while
        // "12" enables it.
        PackageUtils.onContentUpdate(line_combo, new Function(0) {
            public Object invoke() {
                ok_button.setEnabled(getLineNumber() != -1);
                return null;
            }
        });

        JPanel main = new JPanel(new GridBagLayout());
        GridBagConstraints gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.weightx = -1;
        gridConstraints.anchor = GridBagConstraints.WEST;
        gridConstraints.insets = new Insets(0, 0, 0, 8);
        gridConstraints.fill = GridBagConstraints.NONE;
        main.add(UI.createLabelFor(line_combo, "label.goToLine"), gridConstraints);
        gridConstraints.gridx = 1;
        // The combo column takes all the extra width and fills it horizontally, while the label
        // keeps its preferred size.
        gridConstraints.weightx = 1;
        gridConstraints.insets = null;
        gridConstraints.insets = new Insets(0, 0, 0, 0);
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        main.add(line_combo, gridConstraints);
        main.setBorder(new EmptyBorder(4, 4, 4, 4));

        return main;
    }

    private Component createButtonPane() {
        ok_button = UI.createButton("label.ok", "icon.goToLine", "style.button");
        ok_button.addActionListener(new GenericActionListener(this, "goToLine"));
        ok_button.setEnabled(false);

        JPanel buttons = new JPanel(new GridLayout(1, 1, 0, 2));
        buttons.add(ok_button);
        buttons.setBorder(new EmptyBorder(4, 4, 4, 4));
        return buttons;
    }

    /**
     * Reads the editor's text rather than the selected item, so it sees what is being typed before
     * it is committed. Returns -1 for empty, non-numeric, zero, negative or int-overflowing input;
     * for example "12" gives 12, and "99999999999" throws NumberFormatException and gives -1.
     */
    protected int getLineNumber() {
        try {
            String text = (String) line_combo.getEditor().getItem();
            if (text.length() == 0)
                return -1;
            int line = Integer.parseInt(text);
            return line > 0 ? line : -1;

        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setGoToLineHandler(GoToLineHandler handler) {
        goToLineHandler = handler;
    }

    public GoToLineHandler getGoToLineHandler() {
        return goToLineHandler;
    }

    public void goToLine() {
        int line = getLineNumber();
        // Invalid input is neither recorded nor handled, as with the disabled OK button.
        if (line == -1)
            return;
        // Re-formatting the parsed value normalizes the entry, so "007" is stored and shown as
        // "7".
        String s = String.valueOf(line);
        getHistory().add(s);
        line_combo.setSelectedItem(s);
        // With no handler, the number is still recorded in the history but nothing else happens.
        if (goToLineHandler != null)
            goToLineHandler.goToLine(line);

    }

    public JButton getDefaultButton() {
        return ok_button;
    }

    /**
     * Callback that goToLine calls only with a value greater than zero.
     */
    public interface GoToLineHandler {

        void goToLine(int line);

    }
}
