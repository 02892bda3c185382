/*
 * Holds static UI resources for the search package and builds its widgets. The static initializer
 * registers an image pool, loads every string of the "torn/editor/search/search" bundle into a
 * Preferences instance, adds four icons, and defines a "style.button" style. The factory methods
 * read a label's text, where the first '&' marks the mnemonic character. Message dialogs go
 * through an overridable style that falls back to the global instance.
 */
package torn.editor.search;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import torn.dynamic.Dynamic;
import torn.gui.ComponentStyle;
import torn.gui.customize.MessageDialogStyle;
import torn.gui.customize.UIPreferences;
import torn.util.ResourceManager;
import torn.util.SimpleImageResourcePool;

public class UI {
	private static final Preferences preferences;
	private static MessageDialogStyle messageDialogStyle;

	static {
		// The pool is registered before the ResourceManager.getIcon calls below.
		ResourceManager.addResourcePool(new SimpleImageResourcePool(UI.class.getClassLoader(), "torn/editor/images"));

		preferences = new Preferences();
		ResourceBundle resources = ResourceBundle.getBundle("torn/editor/search/search");
		preferences.loadFromResourceBundle(resources);

		preferences.setIcon("icon.find", ResourceManager.getIcon("editor/find.gif"));
		preferences.setIcon("icon.replace", ResourceManager.getIcon("editor/replace.gif"));
		preferences.setIcon("icon.replaceAll", ResourceManager.getIcon("editor/replace-all.gif"));
		preferences.setIcon("icon.goToLine", ResourceManager.getIcon("editor/go-to-line.gif"));

		preferences.setComponentStyle("style.button", new ComponentStyle() {
			// A single Insets instance serves as the margin of every button this style sets up.
			final Insets margin = new Insets(4, 10, 4, 10);

			public void setupComponent( Component component ) {
				JButton aButton = (JButton) component;
				aButton.setHorizontalTextPosition(AbstractButton.CENTER);
				aButton.setVerticalTextPosition(AbstractButton.BOTTOM);
				aButton.setRequestFocusEnabled(false);
				aButton.setMargin(margin);
			}
		});

		// Left null, so getMessageDialogStyle returns MessageDialogStyle.getGlobalInstance() until
		// setMessageDialogStyle supplies one.
		messageDialogStyle = null;
	}

	static final class Preferences extends UIPreferences {
		/**
		 * Copies each key's string into the resources map inherited from UIPreferences,
		 * overwriting any entry with the same key.
		 */
		public void loadFromResourceBundle( ResourceBundle resources ) {
			Enumeration keys = resources.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				this.resources.put(key, resources.getString(key));
			}
		}
	}


	public static UIPreferences getPreferences() {
		return preferences;
	}

	public static MessageDialogStyle getMessageDialogStyle() {
		return (messageDialogStyle != null) ? messageDialogStyle : MessageDialogStyle.getGlobalInstance();
	}

	public static void setMessageDialogStyle( MessageDialogStyle messageDialogStyle ) {
		UI.messageDialogStyle = messageDialogStyle;
	}

	/**
	 * Does nothing unless PackageUtils.isMerlinFunctionality() is true. Otherwise it invokes
	 * setDisplayedMnemonicIndex by name through Dynamic.
	 */
	private static void setDisplayedMnemonicIndex( Component component, int index ) {
		if (PackageUtils.isMerlinFunctionality()) {
			Dynamic.invoke(component, "setDisplayedMnemonicIndex", new Object[] {new Integer(index)});
		}
	}

	/**
	 * Only the first '&' counts, and a trailing '&' is kept as plain text. For example, "&Regex"
	 * gives index 0, text "Regex", mnemonic 'R' and displayed index 0, while "Find&" stays "Find&"
	 * with no mnemonic.
	 */
	static JCheckBox createCheckBox( String labelResource ) {
		JCheckBox checkBox = new JCheckBox();
		String labelText = preferences.getText(labelResource);
		int index = labelText.indexOf('&');
		if (index < 0 || index >= labelText.length()-1 ) {
			checkBox.setText(labelText);
		} else {
			labelText = labelText.substring(0, index) + labelText.substring(index + 1);
			checkBox.setText(labelText);
			checkBox.setMnemonic(labelText.charAt(index));
			setDisplayedMnemonicIndex(checkBox, index);
		}
		return checkBox;
	}

	static JLabel createLabelFor( Component component, String labelResource ) {
		JLabel label = new JLabel();
		label.setLabelFor(component);
		String labelText = preferences.getText(labelResource);
		int index = labelText.indexOf('&');
		if (index < 0 || index >= labelText.length()-1) {
			label.setText(labelText);
		} else {
			labelText = labelText.substring(0, index) + labelText.substring(index + 1);
			label.setText(labelText);
			label.setDisplayedMnemonic(labelText.charAt(index));
			setDisplayedMnemonicIndex(label, index);
		}
		return label;
	}

	static JButton createButton( String labelResource, String imageResource ) {
		return createButton(labelResource, imageResource, null);
	}

	static JButton createButton( String labelResource, String imageResource, String styleResource ) {
		JButton button = new RigidButton();

		String labelText = preferences.getText(labelResource);
		int index = labelText.indexOf('&');
		if (index < 0 || index >= labelText.length()-1) {
			button.setText(labelText);
		} else {
			labelText = labelText.substring(0, index) + labelText.substring(index+1);
			button.setText(labelText);
			button.setMnemonic(labelText.charAt(index));
			setDisplayedMnemonicIndex(button, index);
		}

		Icon icon;
		// The icon and the style are both optional. A null resource name, or a lookup that finds
		// nothing, skips that step.
		if ((imageResource != null) && ((icon = preferences.getIcon(imageResource)) != null)) {
			button.setIcon(icon);
		}

		ComponentStyle style;
		if ((styleResource != null) && ((style = preferences.getComponentStyle(styleResource)) != null)) {
			style.setupComponent(button);
		}

		return button;
	}

	/**
	 * The width is at least 80, and the minimum and maximum sizes equal the preferred size, so
	 * layouts never resize the button. A base of 65x24 yields 80x24, and 120x24 stays 120x24.
	 */
	static final class RigidButton extends JButton {
		public Dimension getPreferredSize() {
			Dimension baseSize = super.getPreferredSize();
			return new Dimension(Math.max(baseSize.width,80), baseSize.height);
		}
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
	}

}
