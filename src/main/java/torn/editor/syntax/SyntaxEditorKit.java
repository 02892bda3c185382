/*
 * Editor kit that creates SyntaxDocuments on a static, shared StyleContext and builds their views.
 * Sections become vertical FilterableBoxViews. Lines become wrapped or unwrapped tokenized views,
 * depending on the "lineWrap" client property of the installed pane. A change to that property
 * rebuilds every line view of the pane.
 */
package torn.editor.syntax;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JEditorPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleContext;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import torn.editor.textblock.FilterableBoxView;

public class SyntaxEditorKit extends DefaultEditorKit {
    /**
     * Shared by every document created afterwards; replacing it does not affect existing
     * documents.
     */
    private static StyleContext defaultStyleContext = new StyleContext();
    private final ViewFactory defaultViewFactory = new SyntaxDocumentViewFactory();
    protected JEditorPane target;

    public static StyleContext getDefaultStyleContext() {
        return defaultStyleContext;
    }

    public static void setDefaultStyleContext(StyleContext context) {
        defaultStyleContext = context;
    }

    public Document createDefaultDocument() {
        return new SyntaxDocument(defaultStyleContext);
    }

    /**
     * Recreates a view for every line and puts them into the first child of the root view. The
     * factory then picks wrapped or unwrapped views from the current property value.
     */
    private void rebuild(JEditorPane target) {
        ViewFactory factory = getViewFactory();
        View rootView = target.getUI().getRootView(target);
        Document document = target.getDocument();
        Element root = document.getDefaultRootElement();
        int count = root.getElementCount();
        if (count > 0) {
            View[] views = new View[count];
            for (int counter = 0; counter < count; counter++) {
                views[counter] = factory.create(root.getElement(counter));
            }
            rootView.getView(0).replace(0, count, views);
        }
        target.revalidate();
    }

    public Object clone() {
        // The copy starts with no installed pane.
        return new SyntaxEditorKit();
    }

    public ViewFactory getViewFactory() {
        return defaultViewFactory;
    }

    public void install(JEditorPane target) {
        super.install(target);
        this.target = target;
        // Only this property is watched; changing it triggers a rebuild.
        this.target.addPropertyChangeListener("lineWrap", lineWrapListener);
    }

    public void deinstall(JEditorPane target) {
        super.deinstall(target);
        // Only the pane this kit was installed on is detached; other panes are ignored.
        if (this.target != null && this.target == target) {
            this.target.removePropertyChangeListener("lineWrap", lineWrapListener);
            this.target = null;
        }
    }

    /**
     * False when no pane is installed or the property is not Boolean.TRUE.
     */
    protected boolean lineWrap() {
        return target != null && Boolean.TRUE.equals(target.getClientProperty("lineWrap"));
    }

    private final PropertyChangeListener lineWrapListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (target != null)
                rebuild(target);
        }
    };

    protected class SyntaxDocumentViewFactory implements ViewFactory {
        public View create(Element element) {
            String kind = element.getName();
            if (kind != null) {
                if (kind.equals(AbstractDocument.ContentElementName)) {
                    return lineWrap() ? new TokenizedParagraphWrappedView(element) :
                            new TokenizedParagraphLineView(element);
                }
                else if (kind.equals(AbstractDocument.SectionElementName)) {
                    return new FilterableBoxView(element, View.Y_AXIS);
                }
            }
            // Elements with no name or another name also get a line view.
            return lineWrap() ? new TokenizedParagraphWrappedView(element) :
                    new TokenizedParagraphLineView(element);
        }
    }
}
