/*
 * Splits one line of style sheet text into typed tokens with a state machine, resuming in the
 * state handed in for that line. The current state lives in token; tokenizeLine walks the scanner
 * through an inner loop for each state and, at each boundary, consumeToken or swallowWhitespace
 * emits the characters from pos up to the scanner as one token. Comment, whitespace and operator
 * states come in three copies, so that once they end, the selector, property-name or
 * property-value state they interrupted takes over again. Block comments and quoted literals that
 * reach the end of the line are left open for the next line.
 */
package torn.editor.syntax;

public class CSSTokenizer extends AbstractTokenizer{

    public static final String Selector="Selector";
    public static final String PropertyName="PropertyName";
    public static final String PropertyValue="PropertyValue";

    /**
     * The suffix 0, 1 or 2 records the context that was interrupted: selector, property name or
     * property value. Each group must stay consecutive in that order, because the code returns to
     * the context by computing SELECTOR plus the suffix.
     */
    private static final int WHITESPACE_0=0;
    private static final int WHITESPACE_1=1;
    private static final int WHITESPACE_2=2;
    private static final int SLASH_STAR_COMMENT_0=3;
    private static final int SLASH_STAR_COMMENT_1=4;
    private static final int SLASH_STAR_COMMENT_2=5;
    private static final int SLASH_SLASH_COMMENT_0=6;
    private static final int SLASH_SLASH_COMMENT_1=7;
    private static final int SLASH_SLASH_COMMENT_2=8;
    private static final int OPERATOR_0=9;
    private static final int OPERATOR_1=10;
    private static final int OPERATOR_2=11;
    private static final int SELECTOR=12;
    private static final int PROPERTY_NAME=13;
    private static final int PROPERTY_VALUE=14;
    private static final int LITERAL_0=15;
    private static final int LITERAL_1=16;
    
    /**
     * Must equal the highest state constant, LITERAL_1. A new state needs a higher value here, or
     * the styleNames slots end short.
     */
    private static final int MAX_TOKEN_TYPE=16;
    
    /**
     * These three fields hold the state of a single tokenizeLine call. They are reset at its
     * start, which is why that method is synchronized.
     */
    private TextScanner scanner;
    private int token;
    /**
     * Scanner position where the pending, not yet emitted token starts.
     */
    private int pos;
    
    public  CSSTokenizer(){
        // styleNames is indexed by token type, so each of the 17 types from 0 to 16 is given a
        // style below. Both literal types share the property value style.
        super(MAX_TOKEN_TYPE+1);
        styleNames[WHITESPACE_0]=NormalText;
        styleNames[WHITESPACE_1]=NormalText;
        styleNames[WHITESPACE_2]=NormalText;
                
        styleNames[SLASH_STAR_COMMENT_0]=Comment;
        styleNames[SLASH_STAR_COMMENT_1]=Comment;
        styleNames[SLASH_STAR_COMMENT_2]=Comment;
        styleNames[SLASH_SLASH_COMMENT_0]=Comment;
        styleNames[SLASH_SLASH_COMMENT_1]=Comment;
        styleNames[SLASH_SLASH_COMMENT_2]=Comment;
                
        styleNames[OPERATOR_0]=Operator;
        styleNames[OPERATOR_1]=Operator;
        styleNames[OPERATOR_2]=Operator;
                
        styleNames[SELECTOR]=Selector;
        styleNames[PROPERTY_NAME]=PropertyName;
        styleNames[PROPERTY_VALUE]=PropertyValue;
                
        styleNames[LITERAL_0]=PropertyValue;
        styleNames[LITERAL_1]=PropertyValue;
    }
    
    /**
     * Emits the characters between pos and the scanner as one token of the current type, then
     * moves pos up. When the scanner has not moved, nothing is added, so callers can call this
     * before every state change without making empty tokens.
     */
    private void consumeToken(){
        int _pos=scanner.pos();
        if (_pos > pos){
            addToken(_pos-pos,token);
            pos=_pos;
        }
    }
    
    /**
     * Skips a run of whitespace and emits it as tokenType, without changing token. The caller's
     * state therefore resumes after the run.
     */
    private void swallowWhitespace(int tokenType){
        boolean swallowedSomething = false;
        while (LexerUtils.isWhitespace(scanner.LA(0))){
            scanner.skip(1);
            swallowedSomething= true;
        }
        if (swallowedSomething){
            int _pos=scanner.pos();
            if (_pos > pos){
                addToken(_pos-pos, tokenType);
                pos=_pos;
            }
        }
    }
    
    /**
     * tokenState is one of this tokenizer's token types and picks the state to resume in. Offsets
     * of the emitted tokens count from the start of the scanned range, since pos starts at 0.
     */
    public synchronized TokenSet tokenizeLine(int tokenState,char[] data, int offs, int len) { 
        this.scanner=new TextScanner(data,offs,len);
        this.token=tokenState;
        this.pos=0;
        
        int c;
        // c is the lookahead character, and -1 once the line is used up.
        loop:while ((c=scanner.LA(0))!=-1){
            switch (token){
                case WHITESPACE_0:
                case WHITESPACE_1:
                case WHITESPACE_2:
                    // Example: WHITESPACE_1 is 1, so the state becomes 12 + 1 = 13, PROPERTY_NAME.
                    token=SELECTOR+(token-WHITESPACE_0);
                    // Re-enters the switch with c unchanged, so no character is consumed.
                    continue; //the interrupted state takes over
                    
                case SLASH_STAR_COMMENT_0:
                case SLASH_STAR_COMMENT_1:
                case SLASH_STAR_COMMENT_2:
                    // Scans to the closing star-slash. When the line ends first, the comment state
                    // is kept for the next line.
                    done:while (true){
                        switch (c){
                            case '*': {
                                if (scanner.LA(1)=='/'){
                                    scanner.skip(2);
                                    consumeToken();
                                    // Example: SLASH_STAR_COMMENT_2 is 5, so the state becomes 12
                                    // + 2 = 14, PROPERTY_VALUE. The closing delimiter was skipped
                                    // before consumeToken, so it belongs to the comment token.
                                    token=SELECTOR+(token-SLASH_STAR_COMMENT_0);
                                    continue loop;
                                }
                                break;
                            }
                        }
                        scanner.skip(1);
                        if ((c=scanner.LA(0))==-1) break done;
                    }
                    // Reached only when the data ran out inside the comment.
                    break;
                
                case SLASH_SLASH_COMMENT_0:
                case SLASH_SLASH_COMMENT_1:
                case SLASH_SLASH_COMMENT_2:
                    // A line comment ends with its line, so a new line resumes in the interrupted
                    // context: SLASH_SLASH_COMMENT_1 (7) gives 13.
                    token=SELECTOR+(token-SLASH_SLASH_COMMENT_0);
                    continue; //the interrupted state takes over
                
                
                case OPERATOR_0:
                case OPERATOR_1:
                case OPERATOR_2:
                    // Operators are emitted one character at a time and are already followed by a
                    // state change, so this runs only when a line starts in an operator state.
                    token=SELECTOR+(token-OPERATOR_0);
                    continue; //the interrupted state takes over
                
                // A colon is not special here, so text such as a:hover stays one selector token.
                case SELECTOR:
                    done:while (true){
                        switch (c){
                            case '\t':
                            case ' ':
                            case '\n':
                            case '\r':
                            case '\f': {
                                consumeToken();
                                // The whitespace run is typed WHITESPACE_0, but token stays
                                // SELECTOR, so scanning goes on in selector context.
                                swallowWhitespace(WHITESPACE_0);
                                continue loop;
                            }
                            case ',':{
                                consumeToken();
                                
                                //multiple selectors separated by ',' operator
                                token=OPERATOR_0;
                                scanner.skip(1);
                                consumeToken();
                                token=SELECTOR;
                                continue loop;
                            }
                            case '/': {
                                int c2=scanner.LA(1);
                                if (c2=='/'){
                                    consumeToken();
                                    token=SLASH_SLASH_COMMENT_0;
                                    // Everything to the end of the line is the comment, emitted at
                                    // once.
                                    scanner.skip(scanner.charsLeft());
                                    consumeToken();
                                    continue loop;
                                } else if (c2=='*'){
                                    consumeToken();
                                    token=SLASH_STAR_COMMENT_0;
                                    scanner.skip(2);
                                    continue loop;
                                }
                                // A lone slash stays part of the selector text.
                                break;
                            }
                            case '{':{
                                //next token is property name
                                consumeToken();
                                // The opening brace becomes its own operator token, and a property
                                // name follows.
                                token=OPERATOR_1;
                                scanner.skip(1);
                                consumeToken();
                                token=PROPERTY_NAME;
                                continue loop;
                            }
                        }
                        scanner.skip(1);
                        if ((c=scanner.LA(0))==-1) break done;
                    }
                    break;
                // Scans a property name up to a colon, a semicolon, a closing brace or a comment.
                case PROPERTY_NAME:
                    done:while (true){
                        switch (c){
                            case '\t':
                            case ' ':
                            case '\n':
                            case '\r':
                            case '\f': {
                                consumeToken();
                                swallowWhitespace(WHITESPACE_1);
                                continue loop;
                            }
                            case ':': {
                                // Emits the name first, then the colon alone as OPERATOR_2, then
                                // switches to the value.
                                consumeToken();
                                token=OPERATOR_2;
                                scanner.skip(1);
                                consumeToken();
                                token=PROPERTY_VALUE;
                                continue loop;
                            }
                            case '/': {
                                int c2=scanner.LA(1);
                                if (c2=='/'){
                                    consumeToken();
                                    token=SLASH_SLASH_COMMENT_1;
                                    scanner.skip(scanner.charsLeft());
                                    consumeToken();
                                    continue loop;
                                } else if (c2=='*'){
                                    consumeToken();
                                    token=SLASH_STAR_COMMENT_1;
                                    scanner.skip(2);
                                    continue loop;
                                }
                                break;
                            }
                            case ';': {
                                
                                // Handle optional ';' after name/value when followed by 
                                // possibly a name
                                consumeToken();
                                // The state stays PROPERTY_NAME, so ";;" yields two separate
                                // operator tokens.
                                token=OPERATOR_1;
                                scanner.skip(1);
                                consumeToken();
                                token=PROPERTY_NAME;
                                continue loop;
                            }
                            case '}':{
                                // This indicates end of selector
                                // Next image is another selector
                                consumeToken();
                                // The closing brace is typed OPERATOR_0, since it hands control
                                // back to selector context.
                                token=OPERATOR_0;
                                scanner.skip(1);
                                consumeToken();
                                token=SELECTOR;
                                continue loop;
                            }
                        }
                        scanner.skip(1);
                        if ((c=scanner.LA(0))==-1) break done;
                    }
                    break;
                    
                // Scans a value up to a semicolon, a closing brace, a quote or a comment.
                case PROPERTY_VALUE:
                    done:while (true){
                        switch (c){
                            case '\t':
                            case ' ':
                            case '\n':
                            case '\r':
                            case '\f':{
                                consumeToken();
                                // The whitespace run is typed WHITESPACE_2, and the state stays
                                // PROPERTY_VALUE.
                                swallowWhitespace(WHITESPACE_2);
                                continue loop;
                            }
                            case '\'':{
                                // The pending value is emitted first, so the literal token starts
                                // with its opening quote.
                                consumeToken();
                                //next token inside literal value
                                token=LITERAL_0;
                                scanner.skip(1);
                                continue loop;
                            }
                            case '"':{
                                consumeToken();
                                token=LITERAL_1;
                                scanner.skip(1);
                                continue loop;
                            }
                            case '}':{
                                // This indicates end of selector
                                // Next image is another selector
                                consumeToken();
                                token=OPERATOR_0;
                                scanner.skip(1);
                                consumeToken();
                                token=SELECTOR;
                                continue loop;
                            }
                            case ';': {
                                
                                // Next token is PROPERTY_NAME
                                consumeToken();
                                // After a semicolon, the state goes back to property names, inside
                                // the same block.
                                token=OPERATOR_1;
                                scanner.skip(1);
                                consumeToken();
                                token=PROPERTY_NAME;
                                continue loop;
                            }
                            case '/': {
                                int c2=scanner.LA(1);
                                if (c2=='/'){
                                    consumeToken();
                                    token=SLASH_SLASH_COMMENT_2;
                                    scanner.skip(scanner.charsLeft());
                                    consumeToken();
                                    continue loop;
                                } else if (c2=='*'){
                                    consumeToken();
                                    token=SLASH_STAR_COMMENT_2;
                                    scanner.skip(2);
                                    continue loop;
                                }
                                break;
                            }
                        }
                        scanner.skip(1);
                        if ((c=scanner.LA(0))==-1) break done;
                    }
                    break;
                    
                // Single-quoted literal. It runs until an unescaped single quote and may span
                // lines.
                case LITERAL_0:
                    done:while (true){
                        switch (c){
                            case '\'':{
                                // The closing quote is skipped before consumeToken, so it is part
                                // of the literal token.
                                scanner.skip(1);
                                consumeToken();
                                token=PROPERTY_VALUE;
                                continue loop;
                            }
                            case '\\':{
                                // possible unicode escape
                                scanner.skip(1);
                                if (LexerUtils.isHexDigit(scanner.LA(0))){
                                    // yes, swallow the hex digits
                                    int i=4;
                                    while (--i >= 0 && LexerUtils.isHexDigit(scanner.LA(0))){
                                        scanner.skip(1);
                                    }
                                } else {
                                    // no, just swallow the escaped character
                                    scanner.skip(1);
                                }
                                // Re-enters the switch so that the character after the escape is
                                // tested afresh.
                                continue loop;
                            }
                        }
                        scanner.skip(1);
                        if ((c=scanner.LA(0))==-1) break done;
                    }
                    break;
                    
                // Same rules as LITERAL_0, with a double quote as delimiter.
                case LITERAL_1:
                    done:while (true){
                        switch (c){
                            case '\"':{
                                scanner.skip(1);
                                consumeToken();
                                token=PROPERTY_VALUE;
                                continue loop;
                            }
                            case '\\':{
                                // possible unicode escape
                                scanner.skip(1);
                                if (LexerUtils.isHexDigit(scanner.LA(0))){
                                    // yes, swallow the hex digits
                                    int i=4;
                                    while (--i >= 0 && LexerUtils.isHexDigit(scanner.LA(0))){
                                        scanner.skip(1);
                                    }
                                } else {
                                    // no, just swallow the escaped character
                                    scanner.skip(1);
                                }
                                continue loop;
                            }
                        }
                        scanner.skip(1);
                        if ((c=scanner.LA(0))==-1) break done;
                    }
                    break;
                    
                // Only a tokenState outside 0 to 16 can reach here, since every state set in this
                // method is covered above.
                default:
                    throw new IllegalStateException("Illegal token type : "+token);
            } //switch
            // Any break out of the switch means the line ran out, so the outer loop ends.
            break;
        } //while
        
        // Emits what is left, typed by the current state. That state is still in token, so an open
        // comment or literal keeps its type.
        consumeToken();
        // Drops the scanner, so the caller's character array is not held between calls.
        scanner=null;
        return getTokens();
    }
    

    /**
     * The highest type this tokenizer emits, used when sizing per-type tables.
     */
    public int getMaxTokenType(){
        return MAX_TOKEN_TYPE;
    }
    
}
