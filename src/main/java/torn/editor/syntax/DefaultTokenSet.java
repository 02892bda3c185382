package torn.editor.syntax;

/**
 * Implementation of TokenSet that stores offsets in single array and 
 * can serves as a builder. Builder mechanism can be used via methods
 * clear, addToken and copy. Note these methods are NOT synced!
 *
 * also see createTokenSet implementation in this file.
 */
public class DefaultTokenSet extends TokenSet{

    private int[] data;
    private int tokenCount=0;
    private int totalLength=0;

    public DefaultTokenSet(){
        this(8);
    }
    
    public DefaultTokenSet(int capacity){
        data=new int[capacity*3];
    }
    
    public int getTokenCount() {
        return tokenCount;
    }

    public int getTokenType(int index) {
        return data[index*3];
    }

    public int getTokenStartOffset(int index) {
        return data[index*3+1];
    }

    public int getTokenEndOffset(int index) {
        return data[index*3+2];
    }

    public int getTokenLength(int index) {
        return data[index*3+ 2]-data[index*3+ 1];
    }

    public int getTokenIndexAtPosition(int position) {
        return findTokenIndexAtPosition(
                data,tokenCount,totalLength,position);
    }

    private void expandDataSize(int size){
        int[] tmp=new int[size];
        System.arraycopy(data,0,tmp,0,data.length);
        data=tmp;
    }
    
    public void addToken(int length, int type) {
        if (length<=0) throw new IllegalArgumentException("Length must be > 0");
        if ((tokenCount*3)>=data.length){
            // Grows to twice the used size; the minimum of 3 covers a set made with capacity 0.
            expandDataSize(Math.max(tokenCount*6, 3));
        }
        data[tokenCount*3]=type;
        // Offsets are relative to the start of the set and tokens are packed end to end, so each
        // start equals the previous end.
        data[tokenCount*3+1]=totalLength;
        data[tokenCount*3+2]=totalLength+length;
        totalLength+=length;
        tokenCount++;
    }

    public void clear(){
        // Only counters are reset; old entries stay in the array and are overwritten by later
        // addToken calls.
        tokenCount=0;
        totalLength=0;
    }
    
    public TokenSet copy(){
        switch (tokenCount){
            case 0:{
                // An empty set cannot be copied; callers must add at least one token first, which
                // means a line of length 0 fails here.
                throw new IllegalStateException("Cannot copy empty token set");
            }
            case 1:{
                // One token is stored as a fixed type and length, with no array copy.
                return createTokenSet(data[0],totalLength);
            }
            default:{
                // The copy is cut to the used size, so later changes to this builder do not affect
                // the returned set.
                int[] dataTmp=new int[tokenCount*3];
                System.arraycopy(data,0,dataTmp,0,dataTmp.length);
                return createTokenSet(dataTmp,tokenCount,totalLength);    
            }
        }
    }
    
    /** creates token set that has exactly one token of spcified type and length.*/
    private static TokenSet createTokenSet(final int type, final int length){
        return new TokenSet(){
            public int getTokenCount() {
                return 1;   
            }
            public int getTokenType(int index) {
                if (index!=0) throw new IndexOutOfBoundsException();
                return type;
            }
            public int getTokenStartOffset(int index) {
                if (index!=0) throw new IndexOutOfBoundsException();
                return 0;
            }
            public int getTokenEndOffset(int index) {
                if (index!=0) throw new IndexOutOfBoundsException();
                return length;
            }
            public int getTokenLength(int index) {
                if (index!=0) throw new IndexOutOfBoundsException();
                return length;
            }
            public int getTokenIndexAtPosition(int position) {
                return 0;
            }
        };   
    }
    
    /** creates TokenSet with token count 'tokenCount' and data stored in
     * 'data' array.  */
    private static TokenSet createTokenSet(final int[] data,final int tokenCount,
                    final int totalLength){
        return new TokenSet(){
            public int getTokenCount() {
                return tokenCount;
            }
            public int getTokenType(int index) {
                return data[index*3];
            }
            public int getTokenStartOffset(int index) {
                return data[index*3+1];
            }
            public int getTokenEndOffset(int index) {
                return data[index*3+2];
            }
            public int getTokenLength(int index) {
                return data[index*3+2]-data[index*3+1];
            }
            public int getTokenIndexAtPosition(int position) {
                return DefaultTokenSet.findTokenIndexAtPosition(
                        data, tokenCount,totalLength, position);
            }
        };   
    }
    
    /**
     * Returns index of token which contains position 'position'.
     *
     * returns same index as
     *      ( (getTokenStartOffset(index) <= position) && (position < getTokenEndOffset(index)) )
     *  or
     *      ( (getTokenStartOffset(index) <= position) && (position == getTokenEndOffset(index) && getTokenCount()-1==Index) )
     *      
     *  @param position must be &gt;= <code>getTokenStartOffset(0)</code> and
     * must be &lt;= <code>getTokenEndOffset(getTokenCount()-1)</code>
     */
    static int findTokenIndexAtPosition(int[] data, int tokenCount, int totalLength, int position){
        if (tokenCount==0) throw new IndexOutOfBoundsException("No tokens");
        
        // Positions at or before the start, and any one-token set, go to the first token;
        // positions at or past the end go to the last.
        if ((position<=0) || (tokenCount==1)){
            return 0; 
        }
        
        if (position>=totalLength){
            return tokenCount-1; 
        }

            
        // token is at last pos if and only if
        // startToken.startOffset<=position < startToken.endOffset

        int start=0;
        int end=tokenCount-1;
        // For 21 or more tokens the range is narrowed around a position guess that assumes tokens
        // of even length; the 4-token margin is kept only where the stored offsets confirm the
        // position is still inside it.
        if ((end-start)>=20){
            // E.g. position 50 in 100 characters with end 40 gives guess 20, so the search can
            // shrink to tokens 16..24.
            int guessPos=(int)(((long)position*end)/totalLength);
            {
                int a; if (((a=guessPos-4)>start)){
                    //check if split point is within middle; not too exact (because characters are not same length)
                    if (     (position>=data[a*3+1]) ){
                        start=a;
                    }
                }
            }
            {
                int a; if (((a=guessPos+4)<end)){
                    if ( (position<data[(a*3)+2])){
                        end=a;
                    }
                }
            }
        }
        
        while (true){
            int pivot=(end+start)/2;
            int pivotOffset=data[pivot*3+1];
            if (pivotOffset<position){
                int newStart=pivot+1;
                if (newStart>=end){
                    //partition found between tokens pivot and pivot+1
                    //but what we need is startOffs<=Pos<endOffs
                    int s=newStart-1;
                    if (data[s*3+2]>position){ //pivot ends after position?
                        return s; //pivot contains position => return pivot
                    } else {
                        return newStart; //pivot+1 contains position=>return pivot+1
                    }
                } else {
                    start=newStart;
                }
            } else if (pivotOffset>position){
                int newEnd=pivot-1;
                if (start>=newEnd){
                    //partition found between tokens start and end
                    //but what we need is startOffs<=Pos<endOffs
                    int startOffset=data[start*3+1];
                    // The narrowed range may begin past the token holding the position, so the
                    // token before start is returned in that case.
                    if (startOffset>position){
                        return start-1;
                    } else {
                        return start;
                    }
                } else {
                    end=newEnd;
                }
            } else {
                //token exactly at pivot position (pivot offset==position!)
                return pivot;
            }
        }
    }

}
