/* Small working replacement of the maker's torn.gui.customize.MessageDialogStyle, written from this project's callers. */
package torn.gui.customize;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** How a package shows its messages and questions; the global one uses JOptionPane. */
public class MessageDialogStyle {
    private static final MessageDialogStyle globalInstance = new MessageDialogStyle();

    public static MessageDialogStyle getGlobalInstance() {
        return globalInstance;
    }

    public void showErrorMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message,
                UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
    }

    public void showInfoMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message,
                UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Returns JOptionPane's YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION. */
    public int showConfirmDialog(Component parent, String message, String title, int optionType) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType);
    }
}
