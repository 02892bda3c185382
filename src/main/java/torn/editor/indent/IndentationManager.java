package torn.editor.indent;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * This class manages text indentation
 * in single text component. To use
 * it first call the {@link #install(JTextComponent)}
 * method and then {@link #setIndentEngine(IndentEngine)}
 */
public class IndentationManager {
	
	/**
	 * Plain Enter with no modifier keys.
	 */
	private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
	
	private JTextComponent  textComponent;
	private IndentEngine    indentEngine;
	
	public static final String NONE = "NONE";
	
	/**
	 * Installs indentation manager
	 * to text component
	 */
	public void install(JTextComponent textComponent) {
		if (textComponent == null) {
			throw new IllegalArgumentException("Null component to install to");
		}
		// A manager serves one component at a time. Uninstall before installing elsewhere.
		if (this.textComponent != null) {
			throw new IllegalArgumentException("Already installed to : " + this.textComponent);
		}
			
		this.textComponent = textComponent;
		
		InputMap inputMap = textComponent.getInputMap();
		ActionMap actionMap = textComponent.getActionMap();
		
		// Lookups fall through to parent maps. Both may give null when Enter is unbound, and
		// IndentAction tolerates a null action.
		Object key = inputMap.get(ENTER);
		Action act = actionMap.get(key);
		
		// override previous action bound to Enter key
		// to run the indentation action
		actionMap.put(key, new IndentAction(this, act));
	}
	
	/**
	 * Uninstalls indentation action
	 */
	public void uninstall(JTextComponent component) {
		if (component == null) {
			throw new IllegalArgumentException("Null component to uninstall from");
		}
    
		if (component != textComponent) {
			throw new IllegalArgumentException("Bad component to uninstall from");
		}
		
		InputMap inputMap = component.getInputMap();
		ActionMap actionMap = component.getActionMap();
		
		Object key = inputMap.get(ENTER);
		Action act = actionMap.get(key);
		
		if (act instanceof IndentAction) {
			IndentAction indentAction = (IndentAction)act;
			
			// Restores the wrapped action only if ours is still bound. A binding replaced since
			// then is left alone, but the manager is detached anyway.
			actionMap.put(key, indentAction.getOverriddenAction());
		}
		
		textComponent = null;
	}
	
	/**
	 * Get text component to which this indentation manager
	 * is installed, or null if it is not installed
	 */
	public JTextComponent getTextComponent() {
		return textComponent;
	}
	
	/**
	 * Sets indent engine to indent 
   * line after new line
   * character insertion
	 */
	public void setIndentEngine(IndentEngine indentEngine) {
		this.indentEngine = indentEngine;
	}
	
	/**
	 * Indentation engine used by this indentation manager
	 */
	public IndentEngine getIndentEngine() {
		return indentEngine;
	}
    
	
	/** Sets the indent engine by class name */
	public void setIndentEngineByName(String engineClassName) {
		// NONE matches in any case. Null also clears the engine.
		if (engineClassName == null || engineClassName.equalsIgnoreCase(NONE)) {
			indentEngine = null;
		}
		else {
			// The same class name keeps the existing instance. Otherwise the class needs a public
			// no-argument constructor, and any failure, including a wrong type, silently leaves no
			// engine.
			if (indentEngine == null || !indentEngine.getClass().getName().equals(engineClassName)) {
				try {
					indentEngine = (IndentEngine)Class.forName(engineClassName).newInstance();
				} 
				catch (Exception ex) {
					indentEngine = null;	
				} 
			}
		}
	}
  
  /** Gets the class name of the indent engine, or NONE when there is none */
	public String getIndentEngineName() {
		return (indentEngine == null) ? NONE : indentEngine.getClass().getName();
	}
	
	//----- indenting action
	//--------------------------------------------------------------------------
	
	private static final class IndentAction extends AbstractAction {
		
		/** action to override */
		private Action  overriddenAction;
		private final IndentationManager manager;
		
		IndentAction(IndentationManager manager, Action overriddenAction) {
			this.manager = manager;
			this.overriddenAction = overriddenAction;
		}
		
		public Action getOverriddenAction() {
			return overriddenAction;
		}
		
		/**
		 * Order matters. The previous Enter action inserts the newline first, so the engine then
		 * sees the caret on the new line.
		 */
		public void actionPerformed(final ActionEvent ev) {
			//run previous action
			if (overriddenAction != null) {
				overriddenAction.actionPerformed(ev);
			}
			// Fields are read on each key press, so engine changes take effect at once.
			if (manager.indentEngine != null) {
        int caret = manager.textComponent.getCaretPosition();
        int lastCaret = manager.indentEngine.indentNewLine(manager.textComponent.getDocument(), caret);
        // Places the caret after any inserted indentation.
        manager.textComponent.setCaretPosition(lastCaret);
			}
		}
		
	 
	}
  
	
}
