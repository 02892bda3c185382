package torn.editor.syntax;

import java.util.HashMap;

/**
 * CompoundTokenizer allow joining several tokenizers in a way that new 
 * token type are computed from composed token type of both tokenizers.
 * <p>
 * Figuring out whether or not subtokenization should occur is up to implementers 
 * of this class. Implementations of this class should override
 * {@link #getSubTokenizerForTokenType(int)} to determine if and which subtokenizer
 * to substitute the master tokenizer token with.
 * <p>
 * The number of bits needed for the compound token type depends on the
 * maximum token type of the master tokenizer, of the sub tokenizers and of
 * the tunelling tokenizer.
 * If more than 32 bits are needed an IllegalArgumentException will be generated
 * from constructor. 
 * 
 */
public abstract class CompoundTokenizer extends Tokenizer{
    
    private final Tokenizer tunellingSubTokenizer;
    private final Tokenizer masterTokenizer;
    private final int maxTunellingTokenType;
    private final int masterBits;
    private final int masterMask;
    private final int tunellingBits;
    private final int tunellingMask;
    private final int maxSubtokenizerTokenType;
    private final int subtokenizerBits;
    private final int subtokenizerMask;
    private final int subtokenizerShift;
    private final int tunellingShift;
    private final int totalBits;
    private final int maxTokenType;
    private boolean useSubtokenizerCache;
    
    private DefaultTokenSet _tokens= new DefaultTokenSet();
    private final HashMap tokenStyleCache=new HashMap(17);
    
    private static final String[] DONT_USE_CACHE=new String[0];
    private volatile Tokenizer[] subtokenizerCache;
    
    /**
     * Constructs a new CompoundTokenizer from a masterTokenizer and
     * specified maximum token type for each sub tokenizer.
     * <p>
     * Example: if sub tokenizer maximum token type is 50, then specifing 63
     * gives same actual token number range in CompoundTokenizer.
     * @param masterTokenizer must be present.
     * @param maxSubtokenizerTokenType must be larger than 0. 
     */
    protected CompoundTokenizer(Tokenizer masterTokenizer,int maxSubtokenizerTokenType){
        this(masterTokenizer,maxSubtokenizerTokenType,null);
    }
    
    /**
     * Constructs a new CompoundTokenizer from a masterTokenizer and
     * specified maximum token type for each sub tokenizer
     * and tunelling tokenizer reference.
     * <p>
     * Example: if sub tokenizer maximum token type is 50, then specifing 63
     * gives same actual token number range in CompoundTokenizer.
     * 
     * @param masterTokenizer must be present.
     * @param maxSubtokenizerTokenType must be larger than 0.
     * @param tunellingSubTokenizer can be null. In order to "tunelling" to be
     *  enabled one of the subtokenizer must be exactly same as
     * 'tunellingSubTokenizer'. Moreover tunellingsubtokenizer can be 
     * provided only in situations when only one subtokenizer 
     * (same as tunelling subtokenizer) is used. 
     */
    protected CompoundTokenizer(Tokenizer masterTokenizer,int maxSubtokenizerTokenType,
                Tokenizer tunellingSubTokenizer){
        if (masterTokenizer==null) throw new IllegalArgumentException();
        if (maxSubtokenizerTokenType<=0)throw new IllegalArgumentException();
        
        int masterTokenizerMaxTokenType=masterTokenizer.getMaxTokenType();
        this.masterTokenizer=masterTokenizer;
        this.tunellingSubTokenizer=tunellingSubTokenizer;
        this.masterBits=bitCount(masterTokenizerMaxTokenType);
        this.masterMask=mask(masterBits);
        this.maxSubtokenizerTokenType=maxSubtokenizerTokenType;
        this.subtokenizerBits=bitCount(maxSubtokenizerTokenType);
        this.subtokenizerMask=mask(subtokenizerBits);
        
        if (tunellingSubTokenizer==null){
            maxTunellingTokenType=0;
            tunellingBits=0;
            tunellingMask=0;
        } else {
            maxTunellingTokenType=tunellingSubTokenizer.getMaxTokenType();
            tunellingBits=bitCount(maxTunellingTokenType);
            tunellingMask=mask(tunellingBits);
        }
        
        // Compound token layout, from low bits: master type, then sub tokenizer type, then
        // tunelling type. E.g. master max 16 needs 5 bits, sub max 63 needs 6, so the sub type is
        // shifted by 5 and a tunelling type by 11.
        totalBits=masterBits+tunellingBits+subtokenizerBits;
        if (totalBits>32){
            throw new IllegalArgumentException("Resulting tokens will not " +
                        "fit in 32 bits ("+totalBits+" bits needed)");
        }
        subtokenizerShift=masterBits;
        tunellingShift=masterBits+subtokenizerBits;
        
        // The maximum covers the tunelling bits too, so arrays sized from it hold every type.
        this.maxTokenType=(maxTunellingTokenType<<tunellingShift) |
                                (maxSubtokenizerTokenType<<subtokenizerShift) |
                                masterTokenizerMaxTokenType;
        //cache only if small enough
        useSubtokenizerCache=masterTokenizerMaxTokenType<=128; 
    }
    
    
    /**
     * Returns the number of bits for values 0..count, at least 1: 1 gives 1, 2 or 3 give 2, 16
     * gives 5.
     */
    private static int bitCount(int count){
        int bitCount=1;
        int lastStep=1;
        while (count>lastStep){
            lastStep=(lastStep<<1)+1;
            bitCount++;
        }
        return bitCount;
    }
    
    private static int mask(int bitCount){
        // Gives the lowest bitCount bits set, e.g. 5 gives 0x1f; bitCount is always 1 or more
        // here, so the shift stays within 0..31.
        return ((0xffffffff)>>>(32-bitCount));
    }
    
    private boolean needsSubTokenization(TokenSet set){
        int masterTokenCount=set.getTokenCount();
        for (int i=0;i<masterTokenCount;i++){
            int masterTokenType=set.getTokenType(i);
            if (getSubTokenizerForTokenType_useCache(masterTokenType)!=null){
                return true;
            }
        }
        return false;
    }
    
    private synchronized TokenSet performTunelling(TokenSet set,int tokenState, 
                    char chars[], int offset, int length){
        _tokens.clear();
        
        // The tunelling bits are kept in place, unshifted, and OR-ed onto each master token so the
        // state passes through lines that need no sub tokenization.
        int tunellingTokenType=tokenState & (tunellingMask<<tunellingShift); 
        int masterTokenCount=set.getTokenCount();
        for (int i=0;i<masterTokenCount;i++){
            int tokenLength=set.getTokenLength(i);
            int tokenType=set.getTokenType(i);
            _tokens.addToken(tokenLength,tokenType | tunellingTokenType);
        }
        
        return _tokens.copy();
    }
    
    private synchronized TokenSet performSubTokenization(TokenSet set,int tokenState, 
                        char chars[], int offset, int length){
        //need to get sub tokens
        _tokens.clear();
                
        int tunellingTokenType=(tokenState>>>tunellingShift)&tunellingMask; 
        int masterTokenCount=set.getTokenCount();
        for (int i=0;i<masterTokenCount;i++){
            int tokenLength=set.getTokenLength(i);
            int masterTokenType=set.getTokenType(i);
            Tokenizer subTokenizer;
            if ((subTokenizer=getSubTokenizerForTokenType_useCache(masterTokenType))!=null){
                int n=i;
                // Neighbouring master tokens with the same sub tokenizer are joined into one
                // range, so the sub tokenizer sees continuous text instead of pieces.
                while (n+1<masterTokenCount){ //figure out consequent ranges of mastertoken
                    if (getSubTokenizerForTokenType_useCache(set.getTokenType(n+1))==subTokenizer){
                        n++;
                    } else {
                        break;
                    }
                }
                //now we know consequent master tokens i..n share the same subtokenizer
                int subTokenStartOffset=set.getTokenStartOffset(i);
                int subTokenEndOffset=set.getTokenEndOffset(n);
                
                if (subTokenizer==tunellingSubTokenizer){
                    TokenSet subTokens=subTokenizer.tokenizeLine(
                        tunellingTokenType,chars,offset+subTokenStartOffset, 
                        subTokenEndOffset-subTokenStartOffset);
                    int subTokenCount=subTokens.getTokenCount();
                    for (int j=0;j<subTokenCount;j++){
                        int subTokenLength=subTokens.getTokenLength(j);
                        int subTokenType=subTokens.getTokenType(j);
                        if (subTokenType>maxSubtokenizerTokenType){
                            throw new IllegalStateException("Subtokenizer generated token type not " +
                                        "within allowed limit");
                        }
                        // Each sub token's own type becomes the tunelling state, so the last sub
                        // token of the line sets the state the next line resumes with.
                        tunellingTokenType=subTokenType; 
                                                
                        int compoundTokenType=
                            masterTokenType + (subTokenType<<subtokenizerShift)
                                + (tunellingTokenType<<tunellingShift);
                        _tokens.addToken(subTokenLength,compoundTokenType);    
                    
                    }
                } else { //non tunelling subtokenizer
                    TokenSet subTokens=subTokenizer.tokenizeLine(
                    (i==0 && subTokenizer==getSubTokenizerForTokenType_useCache(tokenState&masterMask))
                    ? (tokenState>>>subtokenizerShift)&subtokenizerMask : 0
                    ,chars,offset+subTokenStartOffset, subTokenEndOffset-subTokenStartOffset);
                    int subTokenCount=subTokens.getTokenCount();
                    for (int j=0;j<subTokenCount;j++){
                        int subTokenLength=subTokens.getTokenLength(j);
                        int subTokenType=subTokens.getTokenType(j);
                        if (subTokenType>maxSubtokenizerTokenType){
                            throw new IllegalStateException("Subtokenizer generated token type not " +
                                        "within allowed limit");
                        }
                                                
                        int compoundTokenType=
                            masterTokenType + (subTokenType<<subtokenizerShift)
                                + (tunellingTokenType<<tunellingShift);
                        _tokens.addToken(subTokenLength,compoundTokenType);    
                    
                    }    
                }
                // Skips the master tokens already covered by the joined range.
                i=n; //i will be incremented before next loop
                continue;
            }
            _tokens.addToken(
                tokenLength, masterTokenType+(tunellingTokenType<<tunellingShift));
        }
        
        return _tokens.copy();
    }
    
    /**
     * Tokenizes line optionally with sub tokenization.
     * If there are no sub tokenizer for master token or tunelling subtokenizer is not
     * used then sub tokens (or master tokens ;-) are tokenized normally.
     * 
     * When it is found that some master token requires sub tokenization
     * then sub tokenizer is called. Sub tokenizer is called
     * with all consecutive master tokens which share same sub tokenizer. Master tokens
     * that do not require sub tokenization keep their type, with the tunelling
     * state added.
     * 
     * Multiple tokens can share same sub tokenizer, that is, at one position there 
     * might be master tokens NORMAL_TEXT,COMMENT_START and NORMAL_TEXT and 
     * sub tokenizer can produce one token out of three.
     *
     * @param state beginning tokenization state (generally 0). Low bits for
     *  master tokenizer state, next bits for sub tokenizer state, and, if a
     *  tunelling tokenizer is present, the bits above those for tunelling
     *  tokenizer state.
     * @param offset NOTE - this is offset into array of characters offset + 
     *   text.Segment.offset, and thus is not the position in the document!
     * @param length a value specifying how many characters more of segment
     *   should be considered - the length of a line currently.
     */
    public TokenSet tokenizeLine(int state, char chars[], int offset, int length) {
        int masterTokenState=state & masterMask;
        TokenSet tokens=masterTokenizer.tokenizeLine(masterTokenState, chars, offset, length);
        // Sub tokenization wins over plain tunelling; tunelling alone is only done when the
        // incoming state has tunelling bits set.
        if (needsSubTokenization(tokens)){
            tokens=performSubTokenization(tokens,state,chars,offset,length);
        } else if ((state & (tunellingMask<<tunellingShift))!=0){
            //need to tunel
            tokens=performTunelling(tokens,state,chars,offset,length);
        }
        return tokens;
    }

    /**
     * Caches the style names of each tokenizer, keyed by tokenizer, unless the
     * tokenizer has too many token types.
     */
    public synchronized String getStyleName(int tokenType) {
        Tokenizer subTokenizer;
        int subTokenType;
        if ((subTokenizer=getSubTokenizerForTokenType_useCache(tokenType&masterMask))!=null){
            subTokenType=((tokenType>>>subtokenizerShift)&subtokenizerMask);
        } else {
            subTokenizer=masterTokenizer;
            subTokenType=tokenType&masterMask;
        }
        
        // Style arrays are kept per tokenizer, so several master types sharing one sub tokenizer
        // read the same array.
        String styleNames[]=(String[])tokenStyleCache.get(subTokenizer);
        if (styleNames==null){
            styleNames=createTokenStyleList(subTokenizer);
            tokenStyleCache.put(subTokenizer,styleNames);
        }
        if (styleNames==DONT_USE_CACHE){
            return subTokenizer.getStyleName(subTokenType);
        }
        // Types outside the cached range fall back to the style of type 0.
        return (subTokenType<styleNames.length) 
            ? styleNames[subTokenType] 
            : styleNames[0]; //returns NORMAL_TOKEN style
    }
    
    private static String[] createTokenStyleList(Tokenizer tokenizer){
        int maxToken=tokenizer.getMaxTokenType();
        if (maxToken>1024) return DONT_USE_CACHE;
        String tmp[]=new String[maxToken+1];
        for (int i=0;i<tmp.length;i++){
            tmp[i]=tokenizer.getStyleName(i);
        }
        return tmp;
    }
    
    private Tokenizer getSubTokenizerForTokenType_useCache(int masterTokenType){
        // Not synchronized: the array is filled before it is set and is never replaced, and the
        // field is volatile, so readers can use it without the lock.
        if (subtokenizerCache!=null) return subtokenizerCache[masterTokenType];
        
        //no cache yet, lets create one
        if (useSubtokenizerCache){
            synchronized (this){
                if (subtokenizerCache==null){
                    subtokenizerCache=createSubtokenizerCache();
                }
            }
            return subtokenizerCache[masterTokenType];
        } else {
            //no caching
            return getSubTokenizerForTokenType(masterTokenType);
        }
    }
    
    private Tokenizer[] createSubtokenizerCache(){
        Tokenizer tmp[]=new Tokenizer[masterTokenizer.getMaxTokenType()+1];
        for (int i=0;i<tmp.length;i++){
            tmp[i]=getSubTokenizerForTokenType(i);
        }
        return tmp;
    }
    
    /** Returns sub tokenizer for specified masterTokenType. If 'null'
     * is returned then no sub tokenization occurs.
     */
    protected abstract Tokenizer getSubTokenizerForTokenType(int masterTokenType);
    
    public int getMaxTokenType() {
        return maxTokenType;
    }

}
