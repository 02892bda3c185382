/*
 * Swing action that toggles a TextInsertionModeSwitch between insert and delete mode each time it
 * fires.
 */
package torn.editor.features;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SwitchModeAction extends AbstractAction
{
    private final TextInsertionModeSwitch modeSwitch;
    
    SwitchModeAction(TextInsertionModeSwitch modeSwitch) {
        this.modeSwitch = modeSwitch;
    }

    public void actionPerformed(ActionEvent e) {
        // Negation always differs from the current mode, so setMode always refreshes the caret and
        // labels.
        modeSwitch.setMode(!modeSwitch.mode);
     }
}
