/*
 * Drives a completion popup for a text component. Ctrl+Space asks the expansion manager for
 * candidates at the caret and shows them in a pane just below it. While the popup is shown, caret
 * moves re-query through the updater, and edits at the caret refresh the list. Giving the
 * component a new document hides the popup. Up, Down, Enter and Escape act on the popup only while
 * it is visible and otherwise keep their former actions. The pane and popup are created on first
 * display and reused after that.
 */
package torn.editor.completion;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.dynamic.MethodInvocation;
import torn.editor.common.TextComponentDocumentHandler;
import torn.gui.PopupPane;
import torn.util.Function;
import torn.util.Timeout;

public class CodeCompletionManager {

    /**
     * Started by caret moves while the popup is shown and stopped by deactivate. This keeps a
     * caret move just before hiding from bringing the popup back.
     */
    private final Timeout updater = new Timeout(400, new Runnable() {
        public void run() {
            activate();
        }
    });

    private static final KeyStroke UP = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
    private static final KeyStroke DOWN = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
    private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    private static final KeyStroke CTRL_SPACE = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK);

    final JTextComponent textComponent;

    private ExpansionManager expansionManager;

    private final TextComponentDocumentHandler documentHandler = new TextComponentDocumentHandler() {

        public void insertUpdate(DocumentEvent evt) {
            update(evt);
        }

        public void removeUpdate(DocumentEvent evt) {
            update(evt);
        }

        public void changedUpdate(DocumentEvent evt) {
            update(evt);
        }

        public void update(final DocumentEvent evt) {
            // Refreshes only for edits at the caret while the popup is shown: an insert ending
            // there (typing) or a removal starting there (Backspace, Delete). The caret moves in
            // its own document listener, told after this one, so the check waits until then.
            final int end = evt.getOffset() + (evt.getType() == DocumentEvent.EventType.REMOVE ? 0 : evt.getLength());
            // Typing "x" at 10 gives end 11, and deleting from 10 gives end 10. Either one matches
            // the caret once it has moved.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (isActivated() && end == textComponent.getCaretPosition()) {
                        activate();
                    }
                }
            });
        }

        // The component now holds another document, so candidates taken from the old one no longer
        // apply.
        public void documentChanged() {
            deactivate();
        }

    };

    /**
     * Created by showPopup on first activation and null before then; the pane-bound key actions
     * depend on this.
     */
    CodeCompletionPane codeCompletionPane;
    private PopupPane popup;

    public CodeCompletionManager(JTextComponent component) {
        this(component, null);
    }

    public CodeCompletionManager(JTextComponent component, ExpansionManager expansionManager) {
        if (component == null) throw new IllegalArgumentException("Null component");
        this.textComponent = component;
        this.expansionManager = expansionManager;
        // Ctrl+Space acts only while the popup is hidden, and Escape, the arrows and Enter only
        // while it is shown. Otherwise the key's previous action runs, if there was one.
        overrideAction(CTRL_SPACE, new MethodInvocation(this, "activate", null), false);
        overrideAction(ESCAPE, new MethodInvocation(this, "deactivate", null), true);
        overrideAction(UP, invokeOnCodeCompletionPane("moveSelectionUp"), true);
        overrideAction(DOWN, invokeOnCodeCompletionPane("moveSelectionDown"), true);
        overrideAction(ENTER, invokeOnCodeCompletionPane("acceptSelectedItem"), true);
        // adding listener on document and updates according to it
        documentHandler.install(component);
        // Caret moves while the popup is visible trigger a re-query through the updater.
        component.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent evt) {
                if (isActivated()) updater.start();
            }
        });
    }

    /**
     * The pane does not exist yet when the keys are bound, so the call on it is built on the first
     * key press. That press can only come while the popup is shown, which means the pane already
     * exists.
     */
    private Function invokeOnCodeCompletionPane(final String method) {
        return new Function(0) {
            MethodInvocation invocation;

            public Object invoke() {
                if (invocation == null) {
                    invocation = new MethodInvocation(codeCompletionPane, method, null);
                }
                return invocation.invoke();
            }
        };
    }

    /**
     * When the key already has a binding, the action stored under that binding's name is wrapped
     * in place, with the old action kept as fallback. Every key bound to that name then goes
     * through the override. Otherwise a new entry keyed by the override itself is added.
     */
    private void overrideAction(KeyStroke keyStroke, Function action, boolean activationState) {
        InputMap inputMap = textComponent.getInputMap();
        ActionMap actionMap = textComponent.getActionMap();
        Object original = inputMap.get(keyStroke);
        if (original == null) {
            ActionOverride override = new ActionOverride(this, null, action, activationState);
            inputMap.put(keyStroke, override);
            actionMap.put(override, override);
        } else {
            Action oldAction = actionMap.get(original);
            actionMap.put(original, new ActionOverride(this, oldAction, action, activationState));
        }
    }

    public ExpansionManager getExpansionManager() {
        return expansionManager;
    }

    public void setExpansionManager(ExpansionManager expansionManager) {
        this.expansionManager = expansionManager;
    }

    /**
     * False until the popup has been created, and afterwards true only while it is visible.
     */
    public boolean isActivated() {
        return popup != null && popup.isVisible();
    }

    public void deactivate() {
        updater.stop();
        if (isActivated()) popup.hide();
    }

    protected ExpansionInfo getExpansionInfo(int offset) {
        // getting document
        Document document = textComponent.getDocument();
        if (document == null) return null;
        // getting expansion manager
        if (expansionManager == null) return null;
        // getting expansion
        return expansionManager.getExpansionInfo(document, offset);
    }

    /**
     * Serves both first display and every refresh. It hides the popup when there is no caret or no
     * candidate info.
     */
    public void activate() {
        int offset = textComponent.getCaretPosition();
        if (offset == -1) {
            deactivate();
            return;
        }
        ExpansionInfo expansionInfo = getExpansionInfo(offset);
        if (expansionInfo == null) {
            deactivate();
            return;
        }
        try {
            // The popup's top-left goes at the bottom-left of the caret's character box. A box at
            // (30, 40) that is 15 high gives (30, 55), relative to the component.
            Rectangle r = textComponent.modelToView(offset);
            showPopup(new Point(r.x, r.y + r.height), expansionInfo.description, expansionInfo.opportunities);
            // restoring caret position
            textComponent.setCaretPosition(offset);
        } catch (BadLocationException ex) {
            // ignored
        }
    }

    protected CodeCompletionPane createCodeCompletionPane() {
        return new DefaultCodeCompletionPane(this);
    }

    /**
     * The position comes in relative to the component, and its screen location is added here.
     * getLocationOnScreen needs the component to be showing.
     */
    protected void showPopup(Point position, String description, ExpansionOpportunity[] opportunities) {
        // creating pane when first needed
        if (codeCompletionPane == null) {
            codeCompletionPane = createCodeCompletionPane();
            popup = new PopupPane(textComponent, codeCompletionPane.getComponent());
            popup.setFocusOnShow(false);
        }
        // updates content
        codeCompletionPane.setContent(description, opportunities);
        Point offset = textComponent.getLocationOnScreen();
        popup.show(position.x + offset.x, position.y + offset.y);
    }

    /**
     * Runs the new function when the popup's visibility matches activationState. Otherwise it
     * passes the event to the replaced action, doing nothing if there was none.
     */
    private static final class ActionOverride extends AbstractAction {

        private final Action oldAction;
        private final Function withAction;
        private final boolean activationState;
        private final CodeCompletionManager manager;

        ActionOverride(CodeCompletionManager manager, Action oldAction, Function withAction, boolean activationState) {
            this.manager = manager;
            this.oldAction = oldAction;
            this.withAction = withAction;
            this.activationState = activationState;
        }

        public void actionPerformed(ActionEvent evt) {
            if (activationState == manager.isActivated()) {
                withAction.invoke();
            } else {
                if (oldAction != null) oldAction.actionPerformed(evt);
            }
        }

    }

}
