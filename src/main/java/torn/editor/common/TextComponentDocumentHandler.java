/*
 * Keeps one DocumentListener attached to whichever document a text component currently holds.
 * install registers it on the current document and watches the component's "document" property.
 * When a new document is set, the listener moves from the old one to the new one and
 * documentChanged is called. Subclasses override the empty document callbacks and documentChanged.
 * uninstall must be given the same component that was installed.
 */
package torn.editor.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class TextComponentDocumentHandler implements DocumentListener {

    private JTextComponent textComponent;

    private final PropertyChangeListener documentChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            Document oldDoc = (Document) evt.getOldValue();
            // Either value may be null when a component gains or loses its document, hence both
            // checks.
            if (oldDoc != null) oldDoc.removeDocumentListener(TextComponentDocumentHandler.this);
            Document newDoc = (Document) evt.getNewValue();
            if (newDoc != null) newDoc.addDocumentListener(TextComponentDocumentHandler.this);
            documentChanged();
        }
    };

    // controlling input handler installation
    public void install(JTextComponent component) {
        if (component == null) throw new IllegalArgumentException("Null component to install to");
        // An instance serves one component at a time. uninstall clears the field, so the handler
        // can be installed again afterwards.
        if (textComponent != null) throw new IllegalArgumentException("Already installed to : " + textComponent);
        this.textComponent = component;
        component.addPropertyChangeListener("document", documentChangeListener);
        Document doc = component.getDocument();
        if (doc != null) doc.addDocumentListener(this);
    }

    public void uninstall(JTextComponent component) {
        if (component == null) throw new IllegalArgumentException("Null component to uninstall from");
        if (component != textComponent) throw new IllegalArgumentException("Bad component to uninstall from");
        component.removePropertyChangeListener("document", documentChangeListener);
        Document doc = component.getDocument();
        if (doc != null) doc.removeDocumentListener(this);
        this.textComponent = null;
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    // document listener default implementations
    public void insertUpdate(DocumentEvent evt) { }
    public void removeUpdate(DocumentEvent evt) { }
    public void changedUpdate(DocumentEvent evt) { }

    // intended methods for overriding
    public void documentChanged() { }

}
