package app.textbuffer;

import com.fasterxml.jackson.core.io.NumberInput;
import com.fasterxml.jackson.core.util.BufferRecycler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Buffer for textual content. It can share a caller's input array as long as
 * no modifications are needed, or collect content in its own segments, which
 * are combined on demand into a String or a char array.
 *<p>
 * Each new segment is 50% larger than the previous one, between 1000 and
 * 262144 characters.
 */
public final class TextBuffer {
    private final BufferRecycler allocator;

    // // // Shared input buffer; stored here in case some input can be returned
    // // // as is, without being copied to collector's own buffers. Note
    // // // that this is read-only for this Object.
    private char[] buffer;
    /**
     * inputStart >= 0 means shared mode: content is buffer[inputStart, inputStart + inputLength),
     * and any change first copies it out through unshareInput. A negative value means content
     * lives in the segments or in the cached results.
     */
    private int inputStart;
    private int inputLength;

    // // // Internal intermediate buffers for segmented values

    private ArrayList<char[]> segments;
    private boolean hasSegments;

    /**
     * Amount of intermediate buffered content
     */
    private int segmentsLength;

    // // // Currently used segment; not (yet) contained in 'segments'

    private char[] currentSegment;

    /**
     * Pointer to next available char in {@link #currentSegment}
     */
    private int currentSize;

    /**
     * Cached String result
     */
    private String resultString;
    /**
     * Both cached results must be nulled by every change to the content, or later reads return old
     * text.
     */
    private char[] resultArray;
    static final char[] EMPTY_CHARS = new char[0];

    public TextBuffer(BufferRecycler allocator) {
        this.allocator = allocator;
    }

    /**
     * Without an allocator a segment is at least 1000 chars, so a request for 0 still gives a
     * usable buffer.
     */
    private char[] allocateChars(int size) {
        BufferRecycler alloc = this.allocator;
        if (alloc != null)
            return alloc.allocCharBuffer(2, size);
        return new char[Math.max(size, 1000)];
    }

    private char[] allocateArray(int size) {
        return new char[size];
    }

    /**
     * Moves the current segment into the list and starts an empty one. Growth is 50%, clamped to
     * 1000..262144: 500 gives 1000, 1000 gives 1500, and 200000 gives 262144 rather than 300000.
     */
    private void expand(int minSize) {
        // First, let's move current segment to segment list:
        if (this.segments == null) {
            this.segments = new ArrayList<>();
        }
        final char[] curr = this.currentSegment;
        this.hasSegments = true;
        this.segments.add(curr);
        // Counts the whole array, so the segment must be full when moved; appendChars and
        // getSegmentForAppend call this only then.
        this.segmentsLength += curr.length;
        this.currentSize = 0; // let's start appending at beginning
        final int oldLen = curr.length;

        // Let's grow by 50% by default
        int newLen = oldLen + (oldLen >> 1);
        if (newLen < 1000) {
            newLen = 1000;
        } else if (newLen > 262144) {
            newLen = 262144;
        }
        this.currentSegment = this.allocateArray(newLen);
    }

    private void unshareInput(int minSize) {
        // The shared fields are read before being reset, because start and length are still needed
        // for the copy.
        final int inputLen = this.inputLength;
        this.inputLength = 0;
        final char[] inputBuf = this.buffer;
        this.buffer = null;
        final int start = this.inputStart;
        this.inputStart = -1;

        // Is buffer big enough, or do we need to reallocate?
        final int needed = minSize + inputLen;
        if (this.currentSegment == null || needed > this.currentSegment.length) {
            this.currentSegment = this.allocateChars(needed);
        }
        if (inputLen > 0) {
            System.arraycopy(inputBuf, start, this.currentSegment, 0, inputLen);
        }
        // Shared mode never has segments, so all content is now in the current segment.
        this.segmentsLength = 0;
        this.currentSize = inputLen;
    }

    /**
     * Keeps currentSegment, so it is reused for the next content.
     */
    private void clearSegments() {
        this.hasSegments = false;

        this.segments.clear();

        this.segmentsLength = 0;
        this.currentSize = 0;
    }

    /**
     * Method called to initialize the buffer with a shared copy of data;
     * this means that buffer will simply use the shared array within,
     * as long as no modifications are needed
     *
     * @param buf   Buffer to use
     * @param start Offset of the first character in buffer to use, inclusive
     * @param len   Length of content to share
     */
    public void resetWithShared(char[] buf, int start, int len) {
        // First, let's abandon any in-progress results/segments...
        this.resultString = null;
        this.resultArray = null;

        // And then set new input buffer
        this.buffer = buf;
        // No copy is made: buf must stay unchanged while shared, until the first change copies it
        // through unshareInput.
        this.inputStart = start;
        this.inputLength = len;

        // And then clear any retained old segments
        if (this.hasSegments) {
            this.clearSegments();
        }
    }

    public void resetWithArray(char[] buf, int start, int len) {
        // First, abandon any in-progress results/segments...
        this.buffer = null;
        this.inputStart = -1; // indicate we don't use that member
        this.inputLength = 0;
        this.resultString = null;
        this.resultArray = null;

        // Already have some segments? If so, clear them
        if (this.hasSegments) {
            // clearSegments keeps the current segment, so it is reused here as well.
            this.clearSegments();
        } else {
            // if not, we may also have existing buffer which is no big of a deal to retain
            if (this.currentSegment == null) { // not yet, need at least something
                this.currentSegment = this.allocateChars(len);
            }
        }
        // and then copy
        this.segmentsLength = 0;
        this.currentSize = 0;
        // inputStart is already -1, so appendChars copies into own segments instead of unsharing.
        this.appendChars(buf, start, len);
    }

    /**
     * Content is held only as resultString; size and contentsAsString read it until the next
     * change.
     */
    public void resetWithString(String value) {
        this.resultString = value;
        this.buffer = null;
        this.inputStart = -1; // indicates shared buffer not used
        this.inputLength = 0;
        this.resultArray = null;

        // And then clear any retained segments
        if (this.hasSegments) {
            this.clearSegments();
        }
        this.currentSize = 0;
    }

    public void appendChars(char[] cs, int start, int len) {
        if (this.inputStart >= 0) { // shared copy, seek intermediate buffer
            this.unshareInput(len);
        }
        this.resultString = null; // just in case
        this.resultArray = null;

        final char[] curr = this.currentSegment;
        int max = curr.length - this.currentSize;
        if (max >= len) { // no need to expand
            System.arraycopy(cs, start, curr, this.currentSize, len);
            this.currentSize += len;
            return;
        }
        // can't fit all, at least some
        if (max > 0) { // can fit some
            // Example: with 900 of 1000 used, appending 300 copies 100 here, then expand gives
            // 1500 chars and the loop copies the other 200.
            System.arraycopy(cs, start, curr, this.currentSize, max);
            start += max;
            len -= max;
        }

        do {
            this.expand(len);
            // The new segment is empty, so only its length bounds the copy; longer input spans
            // several segments.
            final int amount = Math.min(this.currentSegment.length, len);
            System.arraycopy(cs, start, this.currentSegment, 0, amount);
            this.currentSize += amount;
            start += amount;
            len -= amount;
        } while (len > 0);
    }

    /**
     * Drops all content and hands out the current segment to fill from index 0; the caller reports
     * the filled length through setCurrentLength or finishAsString.
     */
    public char[] emptyAndGetSegment() {
        // inlined 'resetBuffers()'
        this.inputStart = -1;
        this.currentSize = 0;
        this.inputLength = 0;

        this.buffer = null;
        this.resultString = null;
        this.resultArray = null;

        // And then clear any retained old segments as well
        if (this.hasSegments) {
            this.clearSegments();
        }

        // Ok: do we already have an unused buffer laying around? If so, use it:
        if (this.currentSegment == null) {
            // Nope; need a fresh one
            this.currentSegment = this.allocateChars(0);
        }
        return this.currentSegment;
    }

    /**
     * Keeps the content and returns a larger copy that the caller must use instead of its old
     * reference. Example: 200000 becomes 250000, since 300000 exceeds 262144; there is no upper
     * clamp here.
     */
    public char[] expandCurrentSegment() {
        final char[] curr = this.currentSegment;
        // Let's grow by 50%:
        final int len = curr.length;
        int newLen = len + (len >> 1);
        // but above intended maximum, slow to increase by 25%
        if (newLen > 262144) {
            newLen = len + (len >> 2);
        }
        return (this.currentSegment = Arrays.copyOf(curr, newLen));
    }

    /**
     * The caller must have filled the current segment, as its whole length is added to
     * segmentsLength. Returns an empty segment to fill from index 0.
     */
    public char[] startNewSegment() {
        // First, let's move current segment to segment list:
        if (this.segments == null) {
            this.segments = new ArrayList<>();
        }
        this.hasSegments = true;
        this.segments.add(this.currentSegment);
        final int oldLen = this.currentSegment.length;
        this.segmentsLength += oldLen;
        this.currentSize = 0; // let's start appending at beginning

        // Let's grow by 50% by default
        int newLen = oldLen + (oldLen >> 1);
        if (newLen < 1000) {
            newLen = 1000;
        } else if (newLen > 262144) {
            newLen = 262144;
        }
        return this.currentSegment = this.allocateArray(newLen);
    }

    /**
     * Returns the current segment with room for at least one char at getCurrentSize(), unsharing
     * or starting a new segment as needed.
     */
    public char[] getSegmentForAppend() {
        if (this.inputStart >= 0) { // shared copy, seek intermediate buffer
            this.unshareInput(1);
        } else if (this.currentSegment == null) {
            this.currentSegment = this.allocateChars(0);
        }
        // And then see if we can just extend and reuse
        else if (this.currentSize >= this.currentSegment.length) {
            this.expand(1);
        }
        return this.currentSegment;
    }

    /**
     * Returns a backing array where possible, not a copy: shared mode gives the whole input array
     * (offset from getInputStart, length from size), and unsegmented content gives the current
     * segment, which may be longer than its content.
     */
    public char[] getCurrentContents() {
        if (this.inputStart >= 0)
            return this.buffer;
        if (this.resultArray != null)
            return this.resultArray;
        if (this.resultString != null) {
            this.resultArray = this.resultString.toCharArray();
            return this.resultArray;
        }
        if (!this.hasSegments)
            return this.currentSegment == null ? EMPTY_CHARS : this.currentSegment;
        return this.getContentsArray();
    }

    /**
     * Only the fill of the current segment, not the total; see size().
     */
    public int getCurrentSize() {
        return this.currentSize;
    }

    public void setCurrentLength(int len) {
        this.currentSize = len;
    }

    /**
     * Method to call to return temporarily buffered char arrays
     * to be used by this object for content building.
     */
    public void releaseBuffers() {
        // Without an allocator the current segment stays for reuse. With one it is handed back and
        // nulled, so the next use must go through a call that allocates.
        if (allocator == null)
            resetBuffers();
        else if (this.currentSegment != null) {
            // First: let's clear current content
            this.resetBuffers();

            // then release copy now
            final char[] buf = this.currentSegment;
            this.currentSegment = null;
            this.allocator.releaseCharBuffer(2, buf);
        }
    }

    /**
     * Drops content and caches but keeps the current segment.
     */
    public void resetBuffers() {
        this.inputStart = -1; // indicates shared buffer not used
        this.currentSize = 0;
        this.inputLength = 0;

        this.buffer = null;
        this.resultString = null;
        this.resultArray = null;

        // And then clear any retained segments too
        if (this.hasSegments) {
            this.clearSegments();
        }
    }

    public int size() {
        // The order matters: shared input, then cached array, cached string, then own segments.
        if (this.inputStart >= 0) { // shared copy from input buf
            return this.inputLength;
        }
        if (this.resultArray != null)
            return this.resultArray.length;
        if (this.resultString != null)
            return this.resultString.length();
        // local segmented buffers
        return this.segmentsLength + this.currentSize;
    }

    public int getInputStart() {
        // Gives 0 outside shared mode, so the result can index any array from getCurrentContents.
        return (inputStart < 0) ? 0 : inputStart;
    }

    /**
     * With negative, the first char is taken as the sign and skipped. Example: "-42" shared at
     * start 10, length 3 parses 2 chars from 11 and negates 42. Unshared content is read from the
     * current segment only, so it must not span segments.
     */
    public int getIntValue(boolean negative) {
        // inline implementation, to avoid extra buffering
        if (this.inputStart >= 0 && this.buffer != null) {
            if (negative) {
                return -NumberInput.parseInt(this.buffer, this.inputStart + 1, this.inputLength - 1);
            }
            return NumberInput.parseInt(this.buffer, this.inputStart, this.inputLength);
        }
        if (negative) {
            return -NumberInput.parseInt(this.currentSegment, 1, this.currentSize - 1);
        }
        return NumberInput.parseInt(this.currentSegment, 0, this.currentSize);
    }

    /**
     * Same layout rules as getIntValue.
     */
    public long getLongValue(boolean negative) {
        // inline implementation, to avoid extra buffering
        if (this.inputStart >= 0 && this.buffer != null) {
            if (negative) {
                return -NumberInput.parseLong(this.buffer, this.inputStart + 1, this.inputLength - 1);
            }
            return NumberInput.parseLong(this.buffer, this.inputStart, this.inputLength);
        }
        if (negative) {
            return -NumberInput.parseLong(this.currentSegment, 1, this.currentSize - 1);
        }
        return NumberInput.parseLong(this.currentSegment, 0, this.currentSize);
    }

    /**
     * Tries the cheapest source first; only segmented content is combined into a new array.
     */
    public BigDecimal getDecimalValue() {
        if (resultArray != null)
            return NumberInput.parseBigDecimal(resultArray);
        if (inputStart >= 0 && buffer != null)
            return NumberInput.parseBigDecimal(buffer, inputStart, inputLength);
        if (segmentsLength == 0 && currentSegment != null)
            return NumberInput.parseBigDecimal(currentSegment, 0, currentSize);
        return NumberInput.parseBigDecimal(getContentsArray());
    }

    /**
     * Parses through contentsAsString, so the String is built and cached.
     */
    public double getDoubleValue() {
        return NumberInput.parseDouble(this.contentsAsString());
    }

    public char[] getContentsArray() {
        // The cached array goes to every later caller, so it must not be modified.
        if (this.resultArray == null) {
            this.resultArray = this.buildContentsArray();
        }
        return this.resultArray;
    }

    private char[] buildContentsArray() {
        String resultString = this.resultString;
        if (resultString != null) {
            return resultString.toCharArray();
        }
        if (this.inputStart >= 0) {
            if (this.inputLength < 1) {
                return EMPTY_CHARS;
            }
            if (this.inputStart == 0) { // all data inline
                return Arrays.copyOf(this.buffer, this.inputLength);
            }
            // The end index is exclusive, so inputLength chars are copied from inputStart.
            return Arrays.copyOfRange(this.buffer, this.inputStart, this.inputLength + inputStart);
        }
        // size() reports raw content here because resultArray is still null.
        final int totalLen = this.size();
        if (totalLen < 1) {
            return EMPTY_CHARS;
        }
        final char[] resultArray = this.allocateArray(totalLen);

        // And then let's just copy segments, if any:
        int offset = 0;
        if (this.segments != null) {
            for (int i = 0, len = this.segments.size(); i < len; ++i) {
                final char[] curr = this.segments.get(i);
                final int currLen = curr.length;
                // Stored segments are always full, so their whole length is content.
                System.arraycopy(curr, 0, resultArray, offset, currLen);
                offset += currLen;
            }
        }
        System.arraycopy(this.currentSegment, 0, resultArray, offset, this.currentSize);
        return resultArray;
    }

    /**
     * len is the fill of the current segment written directly by the caller; shared input is not
     * consulted. Without segments the result is cached.
     */
    public String finishAsString(int len) {
        this.currentSize = len;
        // And then... if we have segments, we MUST combine
        if (this.segmentsLength > 0) {
            return this.contentsAsString();
        }
        // But if not, we can just construct the String directly
        String str = (this.currentSize == 0) ? "" : new String(this.currentSegment, 0, this.currentSize);
        return (this.resultString = str);
    }

    /**
     * Built once and cached until the next change.
     */
    public String contentsAsString() {
        String resultString = this.resultString;
        if (resultString == null) {
            // Has array been requested? Can make a shortcut
            if (this.resultArray != null) {
                resultString = new String(this.resultArray);
            }
            // Do we use shared array?
            else if (this.inputStart >= 0) {
                if (this.inputLength < 1) {
                    resultString = "";
                }else {
                    resultString = new String(this.buffer, this.inputStart, this.inputLength);
                }
            }
            // nope, not shared
            else {
                // not shared, have intermediate segments?
                final int segLen = this.segmentsLength;
                final int currLen = this.currentSize;
                if (segLen == 0) { // no prior segments: only the current one
                    resultString = ((currLen == 0) ? "" : new String(this.currentSegment, 0, currLen));
                } else { // nope, need to do the hard stuff
                    // The capacity is exact: full segments plus the current fill.
                    final StringBuilder sb = new StringBuilder(segLen + currLen);
                    // First stored segments
                    if (this.segments != null) {
                        for (int i = 0, len = this.segments.size(); i < len; ++i) {
                            final char[] curr = this.segments.get(i);
                            sb.append(curr, 0, curr.length);
                        }
                    }
                    // And finally, current segment:
                    sb.append(this.currentSegment, 0, this.currentSize);
                    resultString = sb.toString();
                }
            }
            this.resultString = resultString;
        }
        return resultString;
    }

    @Override
    public String toString() {
        return this.contentsAsString();
    }

}
