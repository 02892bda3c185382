/* Small working replacement of the maker's torn.gui.ColorField, written from this project's callers. */
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows a colour (or the null-colour text when there is none). A click opens a colour chooser
 * whose options are OK, the null-colour text (reset to no colour) and Cancel.
 */
public class ColorField extends JComponent {
    private Color value;
    private String nullColorText = "";
    private final JButton button = new JButton();

    public ColorField() {
        setLayout(new BorderLayout());
        add(button, BorderLayout.CENTER);
        button.setHorizontalAlignment(JButton.LEFT);
        button.setIcon(new Swatch());
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseColor();
            }
        });
        updateButton();
    }

    public Color getValue() {
        return value;
    }

    /** Null means no colour of its own (the default). Fires a ChangeEvent when it changes. */
    public void setValue(Color color) {
        if (color == null ? value == null : color.equals(value))
            return;
        value = color;
        updateButton();
        ChangeEvent event = new ChangeEvent(this);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class)
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
        }
    }

    /** The text shown while the value is null; also the label of the reset option. */
    public void setNullColorText(String text) {
        nullColorText = text != null ? text : "";
        updateButton();
    }

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    private void updateButton() {
        button.setText(value == null ? nullColorText
                : "#" + Integer.toHexString(0x1000000 | value.getRGB() & 0xffffff).substring(1).toUpperCase());
        repaint();
    }

    private void chooseColor() {
        JColorChooser chooser = new JColorChooser(value != null ? value : Color.white);
        Object ok = UIManager.getString("OptionPane.okButtonText", getLocale());
        Object cancel = UIManager.getString("OptionPane.cancelButtonText", getLocale());
        Object[] options = {ok, nullColorText, cancel};
        int answer = JOptionPane.showOptionDialog(this, chooser, null, JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, ok);
        if (answer == 0)
            setValue(chooser.getColor());
        else if (answer == 1)
            setValue(null);
    }

    /** The current colour as a filled box; an empty box for null. */
    private final class Swatch implements Icon {
        public int getIconWidth() {
            return 24;
        }

        public int getIconHeight() {
            return 12;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (value != null) {
                g.setColor(value);
                g.fillRect(x, y, 24, 12);
            }
            g.setColor(c.isEnabled() ? Color.black : Color.gray);
            g.drawRect(x, y, 23, 11);
        }
    }
}
