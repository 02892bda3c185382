package torn.editor.search;

/**
 * A search pattern together with its options, as a search pane builds it from its inputs.
 */
interface SearchConfiguration {

/**
 * Creates a new search process over the pane's document.
 */
public SearchProcess startSearch();

/**
 * Creates a resolver which finds every match of this configuration in a text.
 */
public MatchedTextResolver getMatchedText();
}
