package torn.editor.common;

import java.util.ArrayList;

import javax.swing.text.Segment;

/**
 * A pool of Segments for short-lived text reads. Each caller gets a segment no one else holds
 * until it is released.
 */
public final class SegmentCache {

    private static final ArrayList freeSegments = new ArrayList();

    private SegmentCache() { }

    public static Segment getSegment() {
        synchronized (freeSegments) {
            int size = freeSegments.size();
            // Returns the most recently released segment.
            if (size > 0) return (Segment) freeSegments.remove(size - 1);
        }
        // An empty pool makes a new segment. The pool grows with releases and never shrinks.
        return new Segment();
    }

    /** Gives the segment back; its array is dropped so it holds no text. */
    public static void releaseSegment(Segment segment) {
        // Dropping the array keeps the pool from holding document text alive.
        segment.array = null;
        segment.offset = 0;
        segment.count = 0;
        synchronized (freeSegments) {
            freeSegments.add(segment);
        }
    }

}
