/* Small working replacement of the maker's torn.gui.PopupPane, written from this project's callers. */
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Shows a component in a borderless window at screen coordinates, owned by the window of the
 * owner component.
 */
public class PopupPane {
    private final Component owner;
    private final Component content;
    private JWindow window;
    private boolean focusOnShow = true;

    public PopupPane(Component owner, Component content) {
        this.owner = owner;
        this.content = content;
    }

    /** False: the popup never takes the focus, so the owner keeps it and its keys. */
    public void setFocusOnShow(boolean focusOnShow) {
        this.focusOnShow = focusOnShow;
        if (window != null)
            window.setFocusableWindowState(focusOnShow);
    }

    /** Shows the popup there, or moves it there and fits it to the content if already shown. */
    public void show(int screenX, int screenY) {
        Window ownerWindow = SwingUtilities.getWindowAncestor(owner);
        if (window == null || window.getOwner() != ownerWindow) {
            if (window != null)
                window.dispose();
            window = new JWindow(ownerWindow);
            window.setFocusableWindowState(focusOnShow);
            window.getContentPane().add(content, BorderLayout.CENTER);
        }
        window.pack();
        window.setLocation(screenX, screenY);
        if (!window.isVisible()) {
            window.setVisible(true);
            if (focusOnShow)
                content.requestFocus();
        } else {
            window.validate();
        }
    }

    public void hide() {
        if (window != null)
            window.setVisible(false);
    }

    public boolean isVisible() {
        return window != null && window.isVisible();
    }
}
