package torn.editor.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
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

/**
 * Find panel. A search configuration (pattern plus options) is built lazily and dropped whenever
 * the pattern, an option or the document changes. Dropping it also ends the running search
 * process.
 */
public class FindTextPane extends JPanel {

	public static final Object CaseSensitiveOption = "CaseSensitiveOption";
	public static final Object BackwardSearchOption = "BackwardSearchOption";
	public static final Object RegexSearchOption = "RegexSearchOption";

	/** Search pattern combo box. */
	JComboBox text_combo;
	/** Find button. */
	JButton find_button;
	/** Case sensitive search option. */
	private JCheckBox option_caseSensitive;
	/** Backward search option. */
	private JCheckBox option_backwardSearch;
	/** Regular expression search option. */
	private JCheckBox option_regexSearch;

	/** Currently searched document. */
	private Document document = null;
	/** Handler that is notified when text found. */
	private MatchHandler matchHandler = null;

	/** Current search configuration. */
	private SearchConfiguration currentSearchConfiguration;
	/** Currently running search process. */
	private SearchProcess currentSearchProcess;
	/**
	 * The resolver is exposed through the "matchedText" property and replaced together with the
	 * configuration.
	 */
	private MatchedTextResolver currentMatchedText;

	/**
	 * Listener intended for
	 * notifying {@linkplain #currentSearchProcess}
	 * about changes of the document text.
	 */
	private DocumentListener searchedDocumentListener = new DocumentListener() {

		public void insertUpdate(DocumentEvent e) {
			if (currentSearchProcess != null)
				currentSearchProcess.notifyTextAdded(e);
		}

		public void removeUpdate(DocumentEvent e) {
			if (currentSearchProcess != null)
				currentSearchProcess.notifyTextRemoved(e);
		}

		public void changedUpdate(DocumentEvent e) {
		}
	};
	/** Component whose caret position is used as the search start. */
	private JTextComponent caretOwner;
	/** If search process should be notified about caret position change. */
	private boolean caretUpdatesPosition = true;

	public FindTextPane() {
		super(new BorderLayout());
		add(createMainPane(), BorderLayout.CENTER);
		add(createButtonPane(), BorderLayout.EAST);
		setBorder(new EmptyBorder(4, 4, 4, 4));
	}

	/**
	 * Get history of previously found strings.
	 * The history is the model of the pattern combo box.
	 */
	public History getHistory() {
		return (History) text_combo.getModel();
	}

	/**
	 * Set history of previously found strings.
	 * 
	 * @param history
	 *           new history object
	 */
	public void setHistory(History history) {
		text_combo.setModel(history);
	}

	/**
	 * Create pattern combo box and checkboxes
	 * for setting search options.
	 * The returned component is arranged around
	 * pattern combo box.
	 */
	private Component createMainPane() {
		text_combo = new JComboBox(new History());
		PackageUtils.selectAllWhenFocused(text_combo);
		PackageUtils.blockEnterKey(text_combo);
		text_combo.setEditable(true);
		text_combo.setMaximumRowCount(20);
		Dimension size = text_combo.getPreferredSize();
		text_combo.setMinimumSize(new Dimension(100, size.height));
		text_combo.setPreferredSize(new Dimension(300, size.height));
		text_combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));

		// Any edit of the pattern invalidates the configuration, so the next Find rebuilds it from
		// the new text.
		PackageUtils.onContentUpdate(text_combo, new Function(0) {
			public Object invoke() {
				boolean empty = (PackageUtils.getContentLength(text_combo) == 0);
				find_button.setEnabled(!empty);
				// clear current configuration
				setSearchConfiguration(null);
				return null;
			}
		});

		JPanel main = new JPanel(new BorderLayout());
		main.add(text_combo, BorderLayout.NORTH);
		main.add(createOptionPane(), BorderLayout.SOUTH);
		main.setBorder(new EmptyBorder(4, 4, 4, 4));
		return main;
	}

	private Component createButtonPane() {
		find_button = UI.createButton("label.find", "icon.find", "style.button");
		find_button.addActionListener(new GenericActionListener(this, "findText"));
		find_button.setEnabled(false);

		JPanel buttons = new JPanel(new GridLayout(1, 1, 0, 2));
		buttons.add(find_button);
		buttons.setBorder(new EmptyBorder(4, 4, 4, 4));
		return buttons;
	}

	private Component createOptionPane() {
		JPanel checkboxes = GUIUtils.createVerticalPanel();
		option_caseSensitive = UI.createCheckBox("label.caseSensitive");
		option_backwardSearch = UI.createCheckBox("label.backwardSearch");
		option_regexSearch = UI.createCheckBox("label.regex");
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setSearchConfiguration(null);
			}
		};
		option_caseSensitive.addChangeListener(changeListener);
		option_backwardSearch.addChangeListener(changeListener);
		option_regexSearch.addChangeListener(changeListener);

		// Regex search stays disabled unless the platform provides the needed functionality.
		if (!PackageUtils.isMerlinFunctionality())
			option_regexSearch.setEnabled(false);

		checkboxes.add(option_caseSensitive);
		checkboxes.add(option_backwardSearch);
		checkboxes.add(option_regexSearch);
		checkboxes.setBorder(new EmptyBorder(4, 4, 4, 4));
		return checkboxes;
	}

	/**
	 * Perform text search.
	 * The method is triggered by clicking on Find button.
	 * If a search process is running,
	 * the method finds the next match,
	 * otherwise it starts a new search.
	 */
	public void findText() {

		try {
			if (currentSearchProcess != null) {
				currentSearchProcess.next();

			} else {
				// createSearchConfiguration returns null for an empty pattern; then nothing is
				// searched, as with the disabled Find button.
				if (currentSearchConfiguration == null)
					setSearchConfiguration(createSearchConfiguration());
				if (currentSearchConfiguration == null)
					return;
				currentSearchProcess = currentSearchConfiguration.startSearch();
				currentSearchProcess.next();
			}

		} catch (BadSearchPatternException e) {
			UI.getMessageDialogStyle().showErrorMessage(this,
					UI.getPreferences().getText("error.badPattern"));
		}
	}

	/**
	 * Unlike findText, this never builds a configuration. It does nothing if no search was
	 * configured yet.
	 */
	public void repeatSearch() {
		if (currentSearchProcess != null)
			currentSearchProcess.next();
		else if (currentSearchConfiguration != null) {
			currentSearchProcess = currentSearchConfiguration.startSearch();
			currentSearchProcess.next();
		}
	}

	/**
	 * Creates search configuration.
	 * The configuration holds information
	 * about search pattern and options.
	 * Each time option or pattern changes,
	 * current search configuration gets invalidated.
	 */
	private SearchConfiguration createSearchConfiguration()
			throws BadSearchPatternException {

		String pattern = PackageUtils.getContent(text_combo);
		if (pattern.length() == 0)
			return null;
		// set current pattern to combo to be sure that search configuration
		// makes sense.
		text_combo.setSelectedItem(pattern);
		getHistory().add(pattern);

		final boolean backwardSearch = (Boolean) this.getOption(BackwardSearchOption);
		final SearchMatcher matcher = this.getSearchMatcher(pattern);
		SearchConfiguration configuration = new SearchConfiguration() {

			public SearchProcess startSearch() {
				DefaultSearchProcess search = new DefaultSearchProcess(document,
						matcher, backwardSearch) {

					@Override
					protected boolean handleMatch(Fragment matchedFragment) {
						// An empty match would never advance the position, so the search is
						// stopped instead of looping on it.
						if (matchedFragment.getLength() == 0) {
							UI.getMessageDialogStyle().showInfoMessage(FindTextPane.this,
									UI.getPreferences().getText("info.emptyStringMatches"));
							FindTextPane.this.stopCurrentSearch();
						} else {
							showMatchedFragment(matchedFragment);
						}
						// Returning false makes each next() call show at most one match per Find
						// click.
						return false;
					}

					@Override
					protected boolean handleNoMatch() {
						// Not found anywhere. No match occurred in this process, and no
						// wrap-around remains or it has already been used.
						if (!anyMatch() && !canContinueSearch()) {
							String message = MessageFormat.format(UI.getPreferences()
									.getText("info.textNotFound"), pattern);
							UI.getMessageDialogStyle().showInfoMessage(FindTextPane.this,
									message);
							FindTextPane.this.stopCurrentSearch();

						} else if (canContinueSearch()) {
							String info = UI.getPreferences().getText(
									"question.repeatSearch");
							String title = UI.getPreferences().getText("title.searchDone");
							int answer = UI.getMessageDialogStyle().showConfirmDialog(
									FindTextPane.this, info, title,
									JOptionPane.YES_NO_OPTION);
							if (answer == JOptionPane.YES_OPTION) {
								continueSearch();
								// Recursive call. continueSearch sets the flag first, so this
								// nesting happens at most once.
								next();
							} else {
								FindTextPane.this.stopCurrentSearch();
							}

						} else {
							UI.getMessageDialogStyle().showInfoMessage(FindTextPane.this,
									UI.getPreferences().getText("info.noMoreOccurences"));
							FindTextPane.this.stopCurrentSearch();
						}
						return false;
					}
				};
				// The new process starts at the caret when a caret owner is followed. Otherwise it
				// starts at the document end for a backward search, or at 0 for a forward one.
				updateSearchPosition(search);
				return search;
			}

			public MatchedTextResolver getMatchedText() {
				return PackageUtils.createMatchedTextResolver(matcher, backwardSearch);
			}
		};
		return configuration;
	}

	public void stopCurrentSearch() {
		this.currentSearchProcess = null;
	}

	/**
	 * Set current search configuration.
	 * If configuration is {@code null},
	 * current search search process gets closed.
	 * This method should be called each time
	 * configuration settings changes.
	 */
	final void setSearchConfiguration(SearchConfiguration configuration) {

		// Identity comparison means setting null repeatedly fires no further property changes.
		if (this.currentSearchConfiguration != configuration) {

			this.currentSearchConfiguration = configuration;
			this.currentSearchProcess = null;
			MatchedTextResolver oldResolver = currentMatchedText;
			currentMatchedText = configuration != null ? configuration.getMatchedText()
					: null;
			firePropertyChange("matchedText", oldResolver, currentMatchedText);
		}
	}

	/** Returns matched text resolver. */
	public MatchedTextResolver getMatchedText() {
		return currentMatchedText;
	}

	/**
	 * Get current document.
	 * This is the document to search text in.
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Set current document to search text in.
	 * 
	 * @param d
	 *           new document
	 */
	public void setDocument(Document d) {
		if (this.document != d) {
			// The old process holds positions of the old document, so it must not survive the
			// swap.
			stopCurrentSearch();

			if (this.document != null)
				document.removeDocumentListener(searchedDocumentListener);
			document = d;
			// Listening keeps the running process's position in step with edits.
			if (document != null)
				document.addDocumentListener(searchedDocumentListener);

			setSearchConfiguration(null);
		}
	}

	/**
	 * Get handler that handles found text.
	 * The handler shows text in the document.
	 */
	public MatchHandler getMatchHandler() {
		return matchHandler;
	}

	/**
	 * Set handler that handles found text.
	 * Handler shows text in the document.
	 * 
	 * @param handler
	 *           new object that handles found text
	 */
	public void setMatchHandler(MatchHandler handler) {
		matchHandler = handler;
	}

	/**
	 * Get search option.
	 * Options can be checked or unchecked.
	 * Available options are in fields of this class
	 * that end with "Option" suffix.
	 * 
	 * @param optionKey
	 *           option name
	 * @return if option is checked
	 * @throws IllegalArgumentException
	 *            if option key is not known
	 */
	public Object getOption(Object optionKey) {
		if (optionKey == CaseSensitiveOption) {
			return option_caseSensitive.isSelected() ? Boolean.TRUE : Boolean.FALSE;

		} else if (optionKey == BackwardSearchOption) {
			return option_backwardSearch.isSelected() ? Boolean.TRUE : Boolean.FALSE;

		} else if (optionKey == RegexSearchOption) {
			return option_regexSearch.isSelected() ? Boolean.TRUE : Boolean.FALSE;

		} else {
			throw new IllegalArgumentException("Illegal option");
		}
	}

	/**
	 * Set search option.
	 * Options can be checked or unchecked.
	 * Available options are in fields of this class
	 * that end with "Option" suffix.
	 * 
	 * @param optionKey
	 *           option name
	 * @param optionValue
	 *           new option value
	 * @throws IllegalArgumentException
	 *            if option key is not known
	 */
	public void setOption(Object optionKey, Object optionValue) {
		if (optionKey == CaseSensitiveOption) {
			option_caseSensitive.setSelected((Boolean) optionValue);

		} else if (optionKey == BackwardSearchOption) {
			option_backwardSearch.setSelected((Boolean) optionValue);

		} else if (optionKey == RegexSearchOption) {
			option_regexSearch.setSelected((Boolean) optionValue);

		} else {
			throw new IllegalArgumentException("Illegal option");
		}
	}

	/**
	 * Create search matcher using current search options.
	 * The method is intended to be overriden
	 * to use other matchers.
	 * 
	 * @param pattern
	 *           text or regex pattern
	 * @return new search matcher for the pattern
	 * @exception BadSearchPatternException
	 *               if pattern cannot be compiled
	 */
	protected SearchMatcher getSearchMatcher(String pattern)
			throws BadSearchPatternException {
		return PackageUtils.getSearchMatcher(pattern, (Boolean) getOption(RegexSearchOption),
				(Boolean) getOption(CaseSensitiveOption), (Boolean) getOption(BackwardSearchOption));
	}

	public JButton getDefaultButton() {
		return find_button;
	}

	/**
	 * Set search pattern in the history widget.
	 * 
	 * @param pattern
	 *           new pattern to set
	 */
	public void setSearchText(String pattern) {
		text_combo.setSelectedItem(pattern);
		PackageUtils.selectAll(text_combo);
	}

	private void showMatchedFragment(Fragment f) {
		if (matchHandler != null) {
			// Moving the caret to show a match must not reset the search start, or the wrap-around
			// bookkeeping would restart on every match.
			caretUpdatesPosition = false;
			matchHandler.showMatchedFragment(f);
			caretUpdatesPosition = true;
		}
	}

	/**
	 * From now on, caret moves by the user reposition the running search and re-enable its
	 * wrap-around.
	 */
	void followCaretPosition(JTextComponent textComponent) {
		this.caretOwner = textComponent;
		textComponent.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				if (caretUpdatesPosition && currentSearchProcess != null)
					updateSearchPosition(currentSearchProcess);
			}
		});
	}

	private void updateSearchPosition(SearchProcess searchProcess) {
		if (caretOwner != null)
			searchProcess.setSearchPosition(caretOwner.getCaretPosition());
	}
}
