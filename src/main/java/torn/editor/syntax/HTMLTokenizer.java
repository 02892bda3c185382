package torn.editor.syntax;

import torn.editor.common.SegmentUtilities;

/**
 * A tokenizer which parses HTML text, identifying tags,
 * tag names, attributes and character references.
 */
public class HTMLTokenizer extends AbstractTokenizer {

	public static final String Entity = "Entity";
	public static final String AttributeName = "AttributeName";
	public static final String AttributeEquals = "AttributeEquals";
	public static final String AttributeValue = "AttributeValue";
	public static final String TagMarker = "TagMarker";
	public static final String TagName = "TagName";
	public static final String CharacterReference = "CharacterReference";

	// scanner states (equivalent compiler token types)	
	private static final int DEFAULT = 0; 
	private static final int COMMENT = 1;
	private static final int OPEN_TAG_START_MARKER = 2; // includes "<"
	private static final int CLOSE_TAG_START_MARKER = 3; // includes "</"
	private static final int TAG_END_MARKER = 4; // includes ">" "/>"
	private static final int INSIDE_OPEN_TAG_1 = 5; // after "<"
	private static final int INSIDE_CLOSE_TAG_1 = 6; // after "</"
	private static final int INSIDE_TAG_2 = 7; // after space after name	
	private static final int TAG_NAME = 8;
	private static final int ENTITY = 9;
	private static final int ATTRIBUTE_NAME = 10; 
	private static final int ATTRIBUTE_EQUALS = 11; 
	private static final int ATTRIBUTE_VALUE = 12;
	private static final int ATTRIBUTE_VALUE_LITERAL_1 = 13; // inside '"' 
	private static final int ATTRIBUTE_VALUE_LITERAL_2 = 14; // inside "'"	
	private static final int CHARACTER_REFERENCE = 15; 

	/**
	 * The highest state number, so the style table holds MAX_TOKEN_TYPE + 1 entries and every
	 * state must stay at or below it.
	 */
	private static final int MAX_TOKEN_TYPE = 15;   

	private TextScanner s;
	private int token;
	private int pos;

	/**
	 * Create the tokenizer.
	 */
	public HTMLTokenizer() {
		super(MAX_TOKEN_TYPE + 1);

		styleNames[DEFAULT] = "NormalText";
		styleNames[COMMENT] = "Comment";
		styleNames[TAG_NAME] = TagName;
		styleNames[ENTITY] = Entity;
		styleNames[ATTRIBUTE_NAME] = AttributeName;
		styleNames[ATTRIBUTE_EQUALS] = AttributeEquals;
		styleNames[ATTRIBUTE_VALUE] = AttributeValue;
		styleNames[ATTRIBUTE_VALUE_LITERAL_1] = AttributeValue;
		styleNames[ATTRIBUTE_VALUE_LITERAL_2] = AttributeValue; 
		styleNames[OPEN_TAG_START_MARKER] = TagMarker;
		styleNames[CLOSE_TAG_START_MARKER] = TagMarker;
		styleNames[INSIDE_OPEN_TAG_1] = "NormalText";
		styleNames[INSIDE_CLOSE_TAG_1] = "NormalText";
		styleNames[INSIDE_TAG_2] = "NormalText";
		styleNames[TAG_END_MARKER] = TagMarker;
		styleNames[CHARACTER_REFERENCE] = CharacterReference;
	}

	/**
	 * Consume the currently scanned token.
	 */
	private void consumeToken() {
		// Emits the text from the last emitted position to the scanner position as one token of
		// the current state; an empty span adds nothing, so repeated calls are harmless.
		int pos = s.pos();
		if (pos > this.pos) {
			addToken(pos - this.pos, token);
			this.pos = pos;
		}
	}

	/**
	 * Discard whitespace from the current stream 
	 * position and add the supplied token type.	  
	 */
	private void swallowWhitespace(int tokenType) {
		// Emits the whitespace as its own token of the given type and leaves the current state
		// alone, so it is not merged into the token before or after it.
		boolean swallowed = false;
		while (LexerUtils.isWhitespace(s.LA(0))) {
			s.skip(1);
			swallowed = true;
		}
		if (swallowed) {
			int pos = s.pos();
			if (pos > this.pos) {
				addToken(pos - this.pos, tokenType);
				this.pos = pos;
			}
		}
	}

	/**
	 * Tokenizes one line starting from the state left by the previous line and returns tokens
	 * whose offsets are relative to start. The state after the last token carries into the next
	 * line, so an open comment or quoted value continues there.
	 */
	public synchronized TokenSet tokenizeLine(int token, char chars[], int start, int length) {
		int c;

		this.s = new TextScanner(chars, start, length);
		this.token = token;
		this.pos = 0;

		// Each state loop either switches state and restarts here, or runs to the end of the line.
		// Reaching the end leaves this.token unchanged so the final token keeps that state.
		l : while (true) {
			c = s.LA(0);
			if (c == -1) {
				break;
			}
			switch (this.token) {
				default :
					throw new IllegalStateException("Illegal token type : " + this.token);
				case COMMENT :
					// skip until the end of the comment
					do {
						if (c == '-' && s.LA(1) == '-' && s.LA(2) == '>') {
							s.skip(3);
							consumeToken();
							this.token = DEFAULT;
							continue l;
						}
						s.skip(1);
					} while ((c = s.LA(0)) != -1);
					break;
				case INSIDE_OPEN_TAG_1:
				case INSIDE_CLOSE_TAG_1:
					// get characters until non tag name character found
					do {
						if (c == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(1);
							continue l;
						} else if (c == '/' && s.LA(1) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(2);
							continue l;
						} else {
							if (!LexerUtils.isWhitespace(c)) {
								consumeToken();
								this.token = TAG_NAME;
								continue l;
							}
						}
						s.skip(1);
					} while ((c = s.LA(0)) != -1);
					break;
				case INSIDE_TAG_2 :
					// jump until we either find the end or the next attr name
					do {
						if (c == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(1);
							continue l;
						} else if (c == '/' && s.LA(1) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(2);
							continue l;
						} else {
							if (!LexerUtils.isWhitespace(c)) {
								consumeToken();
								this.token = ATTRIBUTE_NAME;
								continue l;
							}
						}
						s.skip(1);
					} while ((c = s.LA(0)) != -1);
					break;
				case TAG_NAME :
					// get characters until non tag name character found
					do {
						if (c == '/' && s.LA(1) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(2);
							continue l;
						} else if (c == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(1);
							continue l;
						} else {
							if (LexerUtils.isWhitespace(c)) {
								consumeToken();
								this.token = INSIDE_TAG_2;
								continue l;
							}
						}
						s.skip(1);
					} while ((c = s.LA(0)) != -1);
					break;
				case OPEN_TAG_START_MARKER:
					// get the "<" and then return to jump to tag name
					consumeToken();
					this.token = INSIDE_OPEN_TAG_1;
					continue l;
				case CLOSE_TAG_START_MARKER :
					// get the "</" and then return to jump to tag name
					consumeToken();
					this.token = INSIDE_CLOSE_TAG_1;
					continue l;
				case TAG_END_MARKER:
					consumeToken();
					this.token = DEFAULT;
					continue l;
				case ATTRIBUTE_NAME :
					// jump until we either find the end, an equals sign, or a space
					do {
						if (c == '/' && s.LA(1) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(2);
							continue l;
						} else if (c == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(1);
							continue l;
						} else if (c == '=') {
							consumeToken();
							this.token = ATTRIBUTE_EQUALS;
							s.skip(1);
							continue l;
						} else if (LexerUtils.isWhitespace(c)) {
							consumeToken();
							swallowWhitespace(INSIDE_TAG_2);
							// if there's a "=" after whitespace, then it's part of this token
							if (s.LA(0) == '=') {
								this.token = ATTRIBUTE_EQUALS;
								s.skip(1);
							}
							continue l;
						}
						s.skip(1);
					} while ((c = s.LA(0)) != -1);
					break;
				case ATTRIBUTE_EQUALS :
					consumeToken();
					swallowWhitespace(INSIDE_TAG_2);
					// Quoted values keep the opening quote in the value token; unquoted values end
					// at whitespace or the tag end.
					switch (s.LA(0)) {
						default :
							this.token = ATTRIBUTE_VALUE;
							continue l;
						case '\'' :
							this.token = ATTRIBUTE_VALUE_LITERAL_2;
							s.skip(1);
							continue l;
						case '\"' :
							this.token = ATTRIBUTE_VALUE_LITERAL_1;							
							s.skip(1);
							continue l;
					} 
				case ATTRIBUTE_VALUE_LITERAL_1 :
					int next;
					do {
						if (s.LA(0) == '\"') {
							s.skip(1);
							consumeToken();
							this.token = INSIDE_TAG_2;
							continue l;
						}
						if (s.LA(0) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(1);
							continue l;
						}
						// A "->" also ends a quoted value, so an unclosed quote does not swallow
						// the rest of the document.
						if (s.LA(0) == '-' && s.LA(1) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(2);
							continue l;
						}

						s.skip(1);
					} while ((next = s.LA(0)) != -1);
					break;
				case ATTRIBUTE_VALUE_LITERAL_2 :
					do {
						if (s.LA(0) == '\'') {
							s.skip(1);
							consumeToken();
							this.token = INSIDE_TAG_2;
							continue l;
						}
						if (s.LA(0) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(1);
							continue l;
						}
						if (s.LA(0) == '-' && s.LA(1) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(2);
							continue l;
						}

						s.skip(1);
					} while ((c = s.LA(0)) != -1);
					break;
				case ATTRIBUTE_VALUE :
					do {
						if (c == '/' && s.LA(1) == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(2);
							continue l;
						}
						if (c == '>') {
							consumeToken();
							this.token = TAG_END_MARKER;
							s.skip(1);
							continue l;
						}
						if (LexerUtils.isWhitespace(c)) {
							consumeToken();
							this.token = INSIDE_TAG_2;
							continue l;
						}
						s.skip(1);
					} while ((c = s.LA(0)) != -1);
					break;
				case ENTITY :
				case CHARACTER_REFERENCE :
					// entity already consumed, return to normal text
					this.token = DEFAULT;
					continue l;
				case DEFAULT:
					main : do {
						switch (c) {
							case '<' :
								int next2 = s.LA(1);
								// "<!--" is consumed whole, so the four characters are styled as
								// comment text.
								if (next2 == '!' && s.LA(2) == '-' && s.LA(3) == '-') {
									consumeToken();
									this.token = COMMENT;
									s.skip(4);
									continue l;
								}
								// The marker is emitted at once as its own token, so the following
								// tag name is always preceded by a marker token; the style-tag
								// detection relies on that.
								if (next2 == '/') {
									consumeToken();
									this.token = CLOSE_TAG_START_MARKER;
									s.skip(2);
									consumeToken();
									this.token = INSIDE_CLOSE_TAG_1;
									continue l;
								}
								consumeToken();
								this.token = OPEN_TAG_START_MARKER;
								s.skip(1);
								consumeToken();
								this.token = INSIDE_OPEN_TAG_1;
								continue l;
								
							case '&' :
								// try and see if it's an entity type
								int tokenType = DEFAULT;
								int ptr = 1;
								next2 = s.LA(ptr);
								if (next2 == '#') {
									next2 = s.LA(++ptr); 
									if (next2 == 'x' || next2 == 'X') {
										next2 = s.LA(++ptr);
										while (LexerUtils.isHexDigit(next2)) {
											next2 = s.LA(++ptr);
										}
										// At least one hex digit is needed: "&#x;" stops with ptr
										// 3 and stays plain text, while "&#x41;" stops with ptr 5
										// and is accepted.
										if (ptr > 3 && s.LA(ptr) == ';') {
											tokenType = CHARACTER_REFERENCE;
										}
									} else {
										while (LexerUtils.isDecimalDigit(next2)) {
											next2 = s.LA(++ptr);
										}
										// At least one decimal digit is needed, so ptr must pass 2
										// before the ';'.
										if (ptr > 2 && s.LA(ptr) == ';') {
											tokenType = CHARACTER_REFERENCE;
										}
									}
								} else {
									// Named references accept any letter or digit, so "&amp;"
									// stops with ptr 4 at the ';' and becomes an ENTITY token.
									while (Character.isLetterOrDigit((char) next2)) {
										next2 = s.LA(++ptr);
									}
									if (ptr > 1 && s.LA(ptr) == ';') {
										tokenType = ENTITY;
									}
								}
								// a complete entity or character reference was found
								if (tokenType != DEFAULT) {
									consumeToken();
									this.token = tokenType;
									// ptr points at the ';', so ptr + 1 covers the '&' through the
									// ';'.
									s.skip(ptr + 1);
									consumeToken();
									this.token = DEFAULT;
								} else {
									// not a reference, treat the '&' as normal text
									s.skip(1);
									this.token = DEFAULT;
								}
								continue l;
								
							default :
								s.skip(1);
								if ((c = s.LA(0)) == -1) {
									break main;
								}
								break;
						}
					} while (true);
					break;
			}
		}
		consumeToken();
		this.s = null;
		return getTokens();
	}

	public int getMaxTokenType() {
		return MAX_TOKEN_TYPE;
	}

	/**
	 * Add support for highlighting CSS elements
	 * present inside the "style" tag.
	 *
	 * @param lexer the HTML tokenizer to wrap.
	 * @param cssSyntax the CSS tokenizer to use.
	 *
	 * @return a compound tokenizer (delegating to the HTML and CSS
	 * tokenizer supplied).
	 * @see CSSTokenizer
	 */
	public static Tokenizer addCSSSupport(final HTMLTokenizer lexer, final CSSTokenizer cssSyntax) {
		// Style-tag states are the HTML state plus 16, so HTML states must stay below 16 and the
		// low four bits recover the HTML state, as in 25 & 0xF = 9 for ENTITY inside a style tag.
		final int cssStatesOffset = 16;

		// outer lexer to add states for style tag
		Tokenizer outerLexer = new Tokenizer() {

			final DefaultTokenSet _tokens = new DefaultTokenSet();

			// Only lines already inside a style tag, or lines that open one, need their tokens
			// rewritten; every other line keeps the HTML result unchanged.
			boolean shouldAdjust(int inputToken, char chars[], int start, TokenSet tokenSet) {
				if (inputToken >= cssStatesOffset) {
					return true;
				}

				int tokenCount = tokenSet.getTokenCount();
				int lastToken = inputToken;
				for (int i = 0; i < tokenCount; i++) {
					int tokenType = tokenSet.getTokenType(i);
					// A tag name counts only when it directly follows the open marker, so a
					// "style" attribute value or a closing tag does not start CSS highlighting.
					if ((tokenType == TAG_NAME)
						&& 
						(lastToken == OPEN_TAG_START_MARKER || lastToken == INSIDE_OPEN_TAG_1)
						&&
						SegmentUtilities.equalsIgnoreCase(
							chars,  
							start + tokenSet.getTokenStartOffset(i),  
							tokenSet.getTokenLength(i), 
							"style"
						)
					) {
						return true;
					}
					lastToken = tokenType;
				}
				return false;
			}

			public TokenSet tokenizeLine(int token, char chars[], int start, int length) {

				// Strip the style flag before delegating, since the HTML tokenizer only knows
				// states 0 to 15 and throws on anything else.
				TokenSet tokenSet = lexer.tokenizeLine(token & 0xF, chars, start, length);

				// optimisation, return fast if nothing to do
				if (!shouldAdjust(token, chars, start, tokenSet)) {
					return tokenSet;
				}

				// The shared token set is reused between calls, so it is locked and a copy is
				// returned so callers never see it cleared by the next line.
				synchronized (_tokens) {
					int tokenCount = tokenSet.getTokenCount();
					boolean insideStyleTag = token >= cssStatesOffset; 

					int lastToken = token & 0x0F;
					_tokens.clear();
					for (int i = 0; i < tokenCount; i++) {
						int tokenLength = tokenSet.getTokenLength(i);
						int tokenType = tokenSet.getTokenType(i);

						// adjust input state if we see matching tag name
						if (insideStyleTag) {
							if (
								(tokenType == TAG_NAME) 
								&&
								(lastToken == CLOSE_TAG_START_MARKER || lastToken == INSIDE_CLOSE_TAG_1)
								&&
								SegmentUtilities.equalsIgnoreCase(chars, start + tokenSet.getTokenStartOffset(i), tokenLength, "style")
							) {
								insideStyleTag = false;
							}						
						} else {
							if (
								(tokenType == TAG_NAME) 
								&&
								(lastToken == OPEN_TAG_START_MARKER || lastToken == INSIDE_OPEN_TAG_1) 
								&&
								SegmentUtilities.equalsIgnoreCase(chars, start + tokenSet.getTokenStartOffset(i), tokenLength, "style")
							) {
								insideStyleTag = true;
							}
						}
						
						lastToken = tokenType;
						
						// add new token with extra bit if necessary
						_tokens.addToken(tokenLength, insideStyleTag ? tokenType | cssStatesOffset : tokenType);
					}

					return _tokens.copy();
				}
			}

			public String getStyleName(int token) {
				return lexer.getStyleName(token & 0xF);
			}

			public int getMaxTokenType() {
				return 2 * cssStatesOffset - 1;
			}

		};

		// hook into second lexer to pick up styles with flag
		return new CompoundTokenizer(outerLexer, Math.max(outerLexer.getMaxTokenType(), cssSyntax.getMaxTokenType())) {
			protected Tokenizer getSubTokenizerForTokenType(int token) {
				switch (token) {
					// Only plain text inside a style tag goes to the CSS tokenizer; text that
					// looked like an entity or character reference is handed over too, because
					// there it is just CSS text.
					case DEFAULT + cssStatesOffset :
						return cssSyntax;
					case ENTITY + cssStatesOffset :
						return cssSyntax;
					case CHARACTER_REFERENCE + cssStatesOffset :
						return cssSyntax;
				} 
				return null;
			}
		};
	}

}
