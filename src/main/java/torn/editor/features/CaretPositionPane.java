package torn.editor.features;

import javax.swing.JLabel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.util.Timeout;

/**
 * Label that displays caret position of a text component. The caret position
 * is displayed as {@code line : column} - line and column pair indicate
 * current cursor position. This component auto-synchronizes with aggregated
 * text component by listening caret updates.
 *
 * You can adjust the component's caret position format by overriding the
 * {@code formatCaretPosition} method. Updates are delayed by a timeout, which
 * can be changed with the {@code setDelayMillis} method.
 *
 * You can alter the default text component horizontal alignment just like you
 * do it in a normal {@code JLabel}.
 */
public class CaretPositionPane extends JLabel {
    private static final int DEFAULT_DELAY = 50;

    /**
     * This timeout is responsible for lazy updates handling.
     */
    private final Timeout lazyUpdater = new Timeout(DEFAULT_DELAY, new Runnable() {
        // Runs when the timeout fires, so a burst of caret events produces a single recomputation
        // of the label.
        public void run() {
            update();
        }
    });

    /**
     * Text component - source of all information about current caret position.
     */
    private JTextComponent textComponent;

    /**
     * This listener schedules a label update on caret updates.
     */
    private final CaretListener caretListener = new CaretListener() {
        public void caretUpdate(CaretEvent event) {
            // Each caret event only (re)starts the timeout instead of updating the label directly.
            lazyUpdater.start();
        }
    };

    /**
     * Creates a new empty {@code CaretPositionPane}.
     */
    public CaretPositionPane() {
        // A null component is accepted and leaves the label empty until one is set.
        this(null);
    }

    /**
     * Creates a new {@code CaretPositionPane} attached to the specified text
     * component.
     *
     * @param textComponent text component to aggregate.
     */
    public CaretPositionPane(JTextComponent textComponent) {
        // Starts with empty text and centered alignment; the constructor then fills in the text.
        super("", CENTER);
        setTextComponent(textComponent);
    }

    /**
     * Changes aggregated text component.
     *
     * @param textComponent new text component or {@code null}.
     */
    public void setTextComponent(JTextComponent textComponent) {
        // The listener is detached from the old component first so it no longer schedules updates
        // for this label.
        if (this.textComponent != null) {
            this.textComponent.removeCaretListener(caretListener);
        }
        this.textComponent = textComponent;
        if (this.textComponent != null) {
            this.textComponent.addCaretListener(caretListener);
        }
        // Refreshes right away instead of waiting for the timeout, so switching components, or
        // clearing to null, is shown at once.
        update();
    }

    /**
     * Returns text component, associated with this component.
     *
     * @return aggregated text component or {@code null} if none aggregated.
     */
    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * Formats the caret position from specified line, column and total lines
     * number in a document. Default implementation formats position
     * {@code 1; 2; 2} as {@code 1 : 2}, and position {@code 118; 90; 3666}
     * will be formatted as {@code 118 : 90}.
     *
     * @param line caret line number (1-based).
     * @param column caret column number (1-based).
     * @param totalLines total number of lines in a document.
     * @return formatted caret position.
     */
    protected String formatCaretPosition(int line, int column, int totalLines) {
        return new StringBuffer().append(line).append(" : ").append(column)
                .toString();
    }

    /**
     * Updates the label with the caret position retrieved from the text
     * document. Without a text component or caret position, an empty text is
     * displayed.
     */
    protected void update() {
        int caretPosition;
        // A getCaretPosition() result of -1 is treated as "no caret" and blanks the label.
        if (textComponent == null ||
                (caretPosition = textComponent.getCaretPosition()) == -1) {
            setText(""); // NON-NLS
            return;
        }

        Document doc = textComponent.getDocument();
        Element rootElement = doc.getDefaultRootElement();
        // Each child of the default root element is one line, so its index is the zero-based line
        // number.
        int line = rootElement.getElementIndex(caretPosition);
        // Column is the offset from the line's start, e.g. caret offset 25 in a line starting at
        // 20 gives column 5, shown as 6.
        int column = caretPosition - rootElement.getElement(line).getStartOffset();
        // Line and column are converted to 1-based here; totalLines is passed only for overriding
        // formatters.
        setText(formatCaretPosition(line + 1, column + 1, rootElement.getElementCount()));
    }

    /**
     * Queries delay between caret change and aggregated text component's
     * information update.
     *
     * @return number of milliseconds.
     */
    public int getDelayMillis() {
        return lazyUpdater.getMilliseconds();
    }

    /**
     * Specifies delay between caret change and the update of the displayed
     * caret position.
     *
     * @param delayMillis number of milliseconds.
     */
    public void setDelayMillis(int delayMillis) {
        lazyUpdater.setMilliseconds(delayMillis);
    }
}
