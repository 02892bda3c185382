/* Small working replacement of the maker's torn.gui.GenericAction, written from this project's callers. */
package torn.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import torn.util.Function;

/** A named action that invokes a function. */
public class GenericAction extends AbstractAction {
    private final Function function;

    public GenericAction(String name, Function function) {
        super(name);
        this.function = function;
    }

    public void actionPerformed(ActionEvent e) {
        function.invoke();
    }
}
