/*
 * Provides a Swing panel that takes a search pattern, a replacement text and four option
 * checkboxes, and runs replace-next or replace-all over an attached Document. A button press
 * builds a SearchConfiguration from the current inputs, records both texts in their History
 * models, and starts a DefaultSearchProcess. That process's handleMatch and handleNoMatch
 * callbacks do the replacing and show the dialogs. The configuration and the running process are
 * shared state: editing the pattern, toggling any option or changing the document drops both
 * through setSearchConfiguration(null), which also fires a "matchedText" property change. The
 * caret of a registered text component moves the running process's start position, except while
 * the pane itself edits text or shows a match.
 */
package torn.editor.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.editor.common.Fragment;
import torn.gui.GUIUtils;
import torn.util.Function;
import torn.util.GenericActionListener;

public class SearchAndReplacePane extends JPanel {
	//~ Options enumeration

	public static final Object CaseSensitiveOption = "CaseSensitiveOption";
	/**
	 * getOption and setOption compare keys with ==, so callers pass these constants. Any other key
	 * throws IllegalArgumentException.
	 */
	public static final Object BackwardSearchOption = "BackwardSearchOption";
	public static final Object RegexSearchOption = "RegexSearchOption";
	public static final Object AskBeforeReplaceOption = "AskBeforeReplaceOption";

	//~ Instance variables ................................................................................................

	JComboBox text_combo;
	/**
	 * Both buttons start disabled. The pattern combo's content listener enables them only while
	 * the pattern text is non-empty.
	 */
	JButton replace_button, replaceAll_button;
	private JComboBox newText_combo;
	private JCheckBox option_caseSensitive, option_backwardSearch, option_regexSearch, option_askBeforeReplace;

	/**
	 * Null until setDocument attaches a document. searchedDocumentListener is registered only on
	 * the document held here.
	 */
	private Document document = null;

	private MatchHandler matchHandler = null;

	/**
	 * Holds the last built settings. It stays after a search stops, so repeatSearch can start it
	 * again.
	 */
	private SearchConfiguration currentSearchConfiguration;
	/**
	 * Null when no search is running. It is cleared by stopCurrentSearch and on every
	 * configuration change.
	 */
	private SearchProcess currentSearchProcess;
	/**
	 * Derived from currentSearchConfiguration in setSearchConfiguration and published as the
	 * "matchedText" property.
	 */
	private MatchedTextResolver currentMatchedText;

	/**
	 * Forwards inserts and removals to the running process so it can account for edits made during
	 * a search. Attribute-only changes are ignored.
	 */
	private DocumentListener searchedDocumentListener = new DocumentListener() {
		public void insertUpdate( DocumentEvent event ) {
			if (currentSearchProcess != null) {
				currentSearchProcess.notifyTextAdded(event);
			}
		}

		public void removeUpdate( DocumentEvent event ) {
			if (currentSearchProcess != null) {
				currentSearchProcess.notifyTextRemoved(event);
			}
		}

		public void changedUpdate( DocumentEvent event ) {
		}
	};

	private JTextComponent caretOwner;
	/**
	 * Set false while this pane edits the document or shows a match, so the caret moves those
	 * cause do not reset the search position.
	 */
	private boolean caretUpdatesPosition = true;

	//~ Methods ...........................................................................................................

	public SearchAndReplacePane() {
		super(new BorderLayout());
		this.add(createMainPane(), BorderLayout.CENTER);
		this.add(createButtonPane(), BorderLayout.EAST);
		this.setBorder(new EmptyBorder(4, 4, 4, 4));
	}

	// the BEAN SETTINGS

	/** Gets the list of old text to search for. */
	public History getOldTextHistory() {
		// The cast requires the combo's model to be a History, which holds as long as models come
		// only from createMainPane or setOldTextHistory.
		return (History) text_combo.getModel();
	}

	/** Sets the list of old text to search for. */
	public void setOldTextHistory( History history ) {
		text_combo.setModel(history);
	}

	/** Gets the list of new text to replace with. */
	public History getNewTextHistory() {
		return (History) newText_combo.getModel();
	}

	/** Sets the list of new text to replace with. */
	public void setNewTextHistory( History history ) {
		newText_combo.setModel(history);
	}

	// the COMPONENT CREATION

	private Component createMainPane() {
		text_combo = new JComboBox(new History());
		PackageUtils.selectAllWhenFocused(text_combo);
		PackageUtils.blockEnterKey(text_combo);
		text_combo.setEditable(true);
		text_combo.setMaximumRowCount(20);
		// Runs on every edit of the pattern text. It dropping the configuration means the next
		// replace rebuilds it from the new text instead of reusing the old pattern.
		PackageUtils.onContentUpdate(text_combo, new Function(0) {
			public Object invoke() {
				boolean isEmptyText = PackageUtils.getContentLength(text_combo) == 0;
				replace_button.setEnabled(!isEmptyText);
				replaceAll_button.setEnabled(!isEmptyText);
				setSearchConfiguration(null);
				return null;
			}
		});

		newText_combo = new JComboBox(new History());
		PackageUtils.selectAllWhenFocused(newText_combo);
		PackageUtils.blockEnterKey(newText_combo);
		newText_combo.setEditable(true);
		newText_combo.setMaximumRowCount(20);

		// Both combos take the pattern combo's preferred height as a fixed height. They are 100
		// wide at minimum and 260 preferred, and unbounded in width, so they stretch only
		// horizontally.
		int height = text_combo.getPreferredSize().height;
		text_combo.setMinimumSize(new Dimension(100, height));
		text_combo.setPreferredSize(new Dimension(260, height));
		text_combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
		newText_combo.setMinimumSize(new Dimension(100, height));
		newText_combo.setPreferredSize(new Dimension(260, height));
		newText_combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));

		JPanel inputPane = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gc.weightx = -1;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(0, 0, 2, 8);
		gc.fill = GridBagConstraints.NONE;
		inputPane.add(UI.createLabelFor(text_combo, "label.oldText"), gc);
		gc.gridx = 1;
		gc.weightx = 1;
		gc.insets = null;
		gc.insets = new Insets(0, 0, 2, 0);
		gc.fill = GridBagConstraints.HORIZONTAL;
		inputPane.add(text_combo, gc);
		gc.gridx = 0;
		gc.gridy = 1;
		gc.weightx = -1;
		gc.insets = new Insets(0, 0, 0, 8);
		gc.fill = GridBagConstraints.NONE;
		inputPane.add(UI.createLabelFor(newText_combo, "label.newText"), gc);
		gc.gridx = 1;
		gc.weightx = 1;
		gc.insets = new Insets(0, 0, 0, 0);
		gc.fill = GridBagConstraints.HORIZONTAL;
		inputPane.add(newText_combo, gc);

		JPanel pane = new JPanel(new BorderLayout());
		pane.add(inputPane, BorderLayout.NORTH);
		pane.add(createOptionPane(), BorderLayout.SOUTH);
		pane.setBorder(new EmptyBorder(4, 4, 4, 4));
		return pane;
	}

	private Component createButtonPane() {
		replace_button = UI.createButton("label.replace", "icon.replace", "style.button");
		replace_button.addActionListener(new GenericActionListener(this, "replace"));
		replace_button.setEnabled(false);
		replaceAll_button = UI.createButton("label.replaceAll", "icon.replaceAll", "style.button");
		replaceAll_button.addActionListener(new GenericActionListener(this, "replaceAll"));
		replaceAll_button.setEnabled(false);

		JPanel pane = new JPanel(new GridLayout(2, 1, 4, 4));
		pane.add(replace_button);
		pane.add(replaceAll_button);
		pane.setBorder(new EmptyBorder(4, 4, 4, 4));

		return pane;
	}

	private Component createOptionPane() {
		JPanel pane = GUIUtils.createVerticalPanel();
		option_caseSensitive = UI.createCheckBox("label.caseSensitive");
		option_backwardSearch = UI.createCheckBox("label.backwardSearch");
		option_regexSearch = UI.createCheckBox("label.regex");
		option_askBeforeReplace = UI.createCheckBox("label.askToReplace");

		// when option value is changed we want to reconfigure current search
		ChangeListener l = new ChangeListener() {
			public void stateChanged( ChangeEvent e ) {
				setSearchConfiguration(null);
			}
		};

		option_caseSensitive.addChangeListener(l);
		option_backwardSearch.addChangeListener(l);
		option_regexSearch.addChangeListener(l);
		option_askBeforeReplace.addChangeListener(l);

		// The regex box stays visible but cannot be toggled unless
		// PackageUtils.isMerlinFunctionality() returns true.
		if (!PackageUtils.isMerlinFunctionality()) {
			option_regexSearch.setEnabled(false);
		}

		pane.add(option_caseSensitive);
		pane.add(option_backwardSearch);
		pane.add(option_regexSearch);
		pane.add(option_askBeforeReplace);
		pane.setBorder(new EmptyBorder(4, 4, 4, 4));

		return pane;
	}

	// the SEARCH PROCESS

	private void replace( boolean replaceAll ) {
		// createSearchConfiguration always returns a new object or null, so setSearchConfiguration
		// always discards the old process here. An empty pattern leaves no configuration, and
		// nothing runs.
		try {
			setSearchConfiguration( createSearchConfiguration( replaceAll ) );

			if (currentSearchConfiguration != null) {
				currentSearchProcess = currentSearchConfiguration.startSearch();
				currentSearchProcess.next();
			}
		} catch (BadSearchPatternException e) {
			// Because the exception escapes before setSearchConfiguration runs, the previous
			// configuration survives a bad pattern.
			UI.getMessageDialogStyle().showErrorMessage(this, UI.getPreferences().getText("error.badPattern"));
		}

	}

	/** Runs search&replace action that replaces the next occurence. */
	public void replace() {
		replace(false);
	}

	/** Runs search&replace action that replaces all search occurences. */
	public void replaceAll() {
		replace(true);
	}

	/** Repeats last search&replace action. */
	public void repeatSearch() {
		// Continues the running search. If a search was stopped but its configuration kept, it
		// starts again from the caret. With neither, it does nothing.
		if (currentSearchProcess != null) {
			currentSearchProcess.next();
		} else {
			if (currentSearchConfiguration != null) {
				currentSearchProcess = currentSearchConfiguration.startSearch();
				currentSearchProcess.next();
			}
		}
	}

	/**
	 * The option values are read once here and captured as finals, so each configuration keeps the
	 * direction and confirmation mode it was built with. An empty pattern returns null before
	 * either history is touched.
	 */
	private SearchConfiguration createSearchConfiguration( boolean replaceAll ) throws BadSearchPatternException {
		// search
		String pattern = PackageUtils.getContent(text_combo);
		if (pattern.length() == 0) {
			return null;
		}
		text_combo.setSelectedItem(pattern);
		getOldTextHistory().add(pattern);

		//replace
		final String replaceWith = PackageUtils.getContent(newText_combo);
		newText_combo.setSelectedItem(replaceWith);
		getNewTextHistory().add(replaceWith);

		final SearchMatcher matcher = getSearchMatcher( pattern );
		final boolean backwardSearch = ((Boolean) getOption(BackwardSearchOption)).booleanValue();
		final boolean askBeforeReplace = ((Boolean) getOption(AskBeforeReplaceOption)).booleanValue();

		return new SearchConfiguration() {
			public SearchProcess startSearch() {
				// The document field is read when startSearch runs, not when the configuration is
				// built.
				SearchProcess searchProcess = new DefaultSearchProcess(document, matcher, backwardSearch) {
					protected boolean handleMatch( Fragment fragment ) {
						// A zero-length match, which a regex can produce, is never replaced. The
						// user is told, and the search stops.
						if (fragment.getLength() == 0) {
							UI.getMessageDialogStyle().showInfoMessage(SearchAndReplacePane.this, UI.getPreferences().getText("info.emptyStringMatches"));
							stopCurrentSearch();
						} else {
							boolean replace = true;
							// ask before replace?
							if (askBeforeReplace) {
								showMatchedFragment(fragment);
								// Cancel is offered only in replace-all mode. Closing the dialog
								// falls to the default case: the match is skipped, and in
								// replace-all mode handling returns false, like Cancel.
								switch (UI.getMessageDialogStyle().showConfirmDialog(SearchAndReplacePane.this, UI.getPreferences().getText("question.replaceFragment"), UI.getPreferences().getText("title.replaceFragment"), replaceAll ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION)) {
									case JOptionPane.YES_OPTION:
										replace = true;
										break;
									case JOptionPane.NO_OPTION:
										replace = false;
										break;
									case JOptionPane.CANCEL_OPTION:
										return false;
									default:
										replace = false;
										if (replaceAll) {
											return false;
										}
										break;
								}
							}

							if (replace) {
								// The flag is cleared around the edit so the caret movement the
								// replacement causes does not move the search position.
								caretUpdatesPosition = false;
								Fragment newFragment = PackageUtils.replace(document, fragment, replaceWith);
								caretUpdatesPosition = true;
								if (!replaceAll) {
									showMatchedFragment(newFragment);
								}
							}

							// true is returned only here, in replace-all mode after a match was
							// handled; every other path returns false.
							if (replaceAll) {
								return true;
							}
						}
						return false;
					}

					// If the process can continue and this is replace-all, the user is asked
					// whether to repeat, and yes returns true after continueSearch. If the process
					// can continue in single mode, the search stops silently. If it cannot
					// continue but something matched, the user gets "no more occurrences". If
					// nothing matched at all, the user gets "text not found" with the pattern.
					protected boolean handleNoMatch() {
						if (anyMatch() || canContinueSearch()) {
							if (canContinueSearch()) {
								if (replaceAll) {
									if (UI.getMessageDialogStyle().showConfirmDialog(SearchAndReplacePane.this, UI.getPreferences().getText("question.repeatSearch"),
										UI.getPreferences().getText("info.searchDone"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
										continueSearch();
										return true;
									}
								}
								stopCurrentSearch();
							} else {
								UI.getMessageDialogStyle().showInfoMessage(SearchAndReplacePane.this, UI.getPreferences().getText("info.noMoreOccurences"));
								stopCurrentSearch();
							}
						} else {
							UI.getMessageDialogStyle().showInfoMessage(SearchAndReplacePane.this, MessageFormat.format(UI.getPreferences().getText("info.textNotFound"), new Object[]{pattern}));
							stopCurrentSearch();
						}
						return false;
					}
				};
				// A new process starts at the caret of the followed component, if one is
				// registered.
				updateSearchPosition(searchProcess);
				return searchProcess;
			}

			public MatchedTextResolver getMatchedText() {
				return PackageUtils.createMatchedTextResolver(matcher, backwardSearch);
			}
		};
	}

	/** Aborts search&replace action that is in progress. */
	public void stopCurrentSearch() {
		// Only the process is dropped. The configuration stays, so repeatSearch can restart it.
		currentSearchProcess = null;
	}

	/** Sets current search configuration. */
	final void setSearchConfiguration( SearchConfiguration configuration ) {
		// The comparison is by identity. Passing the current configuration again keeps the running
		// process, while any other value, null included, discards it and recomputes the
		// matched-text resolver.
		if (currentSearchConfiguration != configuration) {
			currentSearchConfiguration = configuration;
			currentSearchProcess = null;
			MatchedTextResolver oldMatch = currentMatchedText;
			currentMatchedText = (currentSearchConfiguration != null) ? currentSearchConfiguration.getMatchedText() : null;
			firePropertyChange("matchedText", oldMatch, currentMatchedText);
		}
	}

	/** Gets last matched text. */
	public MatchedTextResolver getMatchedText() {
		return currentMatchedText;
	}

	// ----  the BEAN SETTINGS

	/** Gets a document to be searched for text. */
	public Document getDocument() {
		return document;
	}

	/** Sets a document to be searched for text. */
	public void setDocument( Document searchedDocument ) {
		// Moves the listener from the old document to the new one. Null is accepted on either
		// side. Any switch resets the configuration, because it was built against the old
		// document.
		if (document != searchedDocument) {
			if (document != null) {
				document.removeDocumentListener(searchedDocumentListener);
			}
			document = searchedDocument;
			if (document != null) {
				document.addDocumentListener(searchedDocumentListener);
			}
			setSearchConfiguration(null);
		}
	}

	/** Gets the pattern/new text matching handler */
	public MatchHandler getMatchHandler() {
		return matchHandler;
	}

	/** Sets the pattern/new text matching handler */
	public void setMatchHandler( MatchHandler matchHandler ) {
		// Replacing the handler does not reset the search. It takes effect at the next shown
		// match.
		this.matchHandler = matchHandler;
	}

	/** Gets an option (available options are enumerated). */
	public Object getOption( Object option ) {
		if (option == CaseSensitiveOption) {
			return option_caseSensitive.isSelected() ? Boolean.TRUE : Boolean.FALSE;
		} else if (option == BackwardSearchOption) {
			return option_backwardSearch.isSelected() ? Boolean.TRUE : Boolean.FALSE;
		} else if (option == RegexSearchOption) {
			return option_regexSearch.isSelected() ? Boolean.TRUE : Boolean.FALSE;
		} else if (option == AskBeforeReplaceOption) {
			return option_askBeforeReplace.isSelected() ? Boolean.TRUE : Boolean.FALSE;
		}
		throw new IllegalArgumentException("Illegal option");
	}

	/** Sets an option (available options are enumerated). */
	public void setOption( Object option, Object value ) {
		if (option == CaseSensitiveOption) {
			option_caseSensitive.setSelected( ((Boolean) value).booleanValue() );
		} else if (option == BackwardSearchOption) {
			option_backwardSearch.setSelected( ((Boolean) value).booleanValue() );
		} else if (option == RegexSearchOption) {
			option_regexSearch.setSelected( ((Boolean) value).booleanValue() );
		} else if (option == AskBeforeReplaceOption) {
			option_askBeforeReplace.setSelected( ((Boolean) value).booleanValue() );
		} else {
			throw new IllegalArgumentException("Illegal option");
		}
	}

	/** Creates a search matcher from current option configuration. */
	protected SearchMatcher getSearchMatcher( String pattern ) throws BadSearchPatternException {
		return PackageUtils.getSearchMatcher( pattern,
			((Boolean) getOption(RegexSearchOption)).booleanValue(),
			((Boolean) getOption(CaseSensitiveOption)).booleanValue(),
			((Boolean) getOption(BackwardSearchOption)).booleanValue()
			);
	}

	/** Gets replace_button - the button used by default from this pane. */
	public JButton getDefaultButton() {
		return replace_button;
	}

	/** Sets text to be searched for */
	public void setSearchText( String text ) {
		text_combo.setSelectedItem(text);
		PackageUtils.selectAll(text_combo);
	}

	/** Sets replacement text */
	public void setReplacementText( String text ) {
		newText_combo.setSelectedItem(text);
		PackageUtils.selectAll(newText_combo);
	}

	/** Shows the matched fragment through the match handler, if any. */
	private void showMatchedFragment( Fragment fragment ) {
		if (matchHandler != null) {
			caretUpdatesPosition = false;
			matchHandler.showMatchedFragment(fragment);
			caretUpdatesPosition = true;
		}
	}

	/** Registers component whose caret will be used for search starting
	position update. */
	void followCaretPosition( JTextComponent textComponent ) {
		caretOwner = textComponent;
		caretOwner.addCaretListener( new CaretListener() {
			public void caretUpdate( CaretEvent e ) {
				if (caretUpdatesPosition && currentSearchProcess != null) {
					updateSearchPosition(currentSearchProcess);
				}
			}
		});
	}

	/**
	 * Without a caret owner, the process keeps whatever start position DefaultSearchProcess gives
	 * it.
	 */
	private void updateSearchPosition( SearchProcess searchProcess ) {
		if (caretOwner != null) {
			searchProcess.setSearchPosition(caretOwner.getCaretPosition());
		}
	}

}
