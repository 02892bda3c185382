/*
 * Contract for the popup content that CodeCompletionManager creates, fills and drives from its key
 * bindings.
 */
package torn.editor.completion;

import javax.swing.JComponent;

public interface CodeCompletionPane {

    JComponent getComponent();

    void moveSelectionUp();

    void moveSelectionDown();

    void acceptSelectedItem();

    void setContent(String description, ExpansionOpportunity[] opportunities);

}
