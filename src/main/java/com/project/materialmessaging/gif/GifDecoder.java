/*
 * The header and optional global colour table are read first, then the blocks are walked with one
 * ARGB canvas that each image block draws onto. After each image, a bitmap from the provider
 * receives a copy of the canvas and is stored with its delay. A graphic control extension sets
 * disposal, delay and transparency for the next image only. All input goes through read(), which
 * yields 0 past the end, so truncated data ends the loops rather than overrunning the array. run
 * decodes once; the getters show its result until free hands the bitmaps back.
 */
package com.project.materialmessaging.gif;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

/**
 * Decodes every frame of a GIF (87a or 89a) into full-size bitmaps, each showing the picture as it
 * stands after that frame: LZW image data, local and global colour tables, interlacing,
 * transparency and frame disposal (keep, clear to transparent, restore previous). Delays are in
 * milliseconds. Bitmaps come from, and go back to, the BitmapProvider. A truncated file keeps the
 * frames decoded before the damage.
 */
public class GifDecoder {

    public interface BitmapProvider {
        Bitmap obtain(int width, int height, Bitmap.Config config);

        void release(Bitmap bitmap);
    }

    /**
     * The LZW table holds at most 4096 entries, which limits codes to 12 bits.
     */
    private static final int MAX_CODES = 4096;

    private final byte[] mData;
    private final int mEnd;
    private final BitmapProvider mProvider;
    private int mPos;

    private int mWidth;
    private int mHeight;
    private int[] mGlobalTable;
    private final ArrayList<Bitmap> mFrames = new ArrayList<>();
    private final ArrayList<Integer> mDelays = new ArrayList<>();
    private boolean mRun;

    public GifDecoder(byte[] data, int offset, int length, BitmapProvider provider) {
        mData = data;
        mPos = offset;
        // Clamped to the array, so a length reaching past the array cannot make read() leave it.
        mEnd = Math.min(data.length, offset + length);
        mProvider = provider;
    }

    public void run() {
        // A second call does nothing, even after free, so a freed decoder stays empty.
        if (mRun) return;
        mRun = true;
        try {
            decode();
        } catch (RuntimeException e) {
            // Frames added before the exception stay available.
            Log.w(GifDecoder.class.getSimpleName(), "GIF damaged after frame " + mFrames.size(), e);
        }
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    public int[] getDelays() {
        int[] delays = new int[mDelays.size()];
        // Element i is the delay of frame i, in milliseconds.
        for (int i = 0; i < delays.length; i++) delays[i] = mDelays.get(i);
        return delays;
    }

    public Bitmap getFrameImage(int index) {
        return mFrames.get(index);
    }

    public void free() {
        for (Bitmap frame : mFrames) mProvider.release(frame);
        mFrames.clear();
        mDelays.clear();
    }

    private void decode() {
        // 13 bytes are the 6-byte signature and version plus the 7-byte screen descriptor. Only
        // "GIF" is checked, not the version.
        if (mEnd - mPos < 13 || read() != 'G' || read() != 'I' || read() != 'F') return;
        mPos += 3; // version
        mWidth = readShort();
        mHeight = readShort();
        int packed = read();
        mPos += 2; // background colour index, aspect ratio
        // Bit 7 flags a global table of 2 << (low 3 bits) entries, so 7 gives 256 and 0 gives 2.
        if ((packed & 0x80) != 0) mGlobalTable = readColorTable(2 << (packed & 7));
        if (mWidth <= 0 || mHeight <= 0) return;

        // The canvas starts as all zero, which is fully transparent.
        int[] canvas = new int[mWidth * mHeight];
        int[] restore = null;
        int disposal = 0, delay = 0, transparent = -1;
        int lastDisposal = 0, lastX = 0, lastY = 0, lastW = 0, lastH = 0;

        while (mPos < mEnd) {
            int code = read();
            if (code == 0x21) { // extension
                if (read() == 0xF9) { // graphic control
                    int size = read();
                    int flags = read();
                    delay = readShort();
                    int index = read();
                    // Any bytes past the four fields are skipped. skipBlocks then reads the block
                    // terminator.
                    mPos += Math.max(0, size - 4);
                    disposal = (flags >> 2) & 7;
                    transparent = (flags & 1) != 0 ? index : -1;
                }
                skipBlocks();
            } else if (code == 0x2C) { // image
                // The previous image is disposed of before this one is drawn. Disposal 2 clears
                // its rectangle, clipped to the canvas, to transparent. Disposal 3 restores the
                // snapshot taken before it was drawn.
                if (lastDisposal == 2) {
                    for (int y = lastY; y < Math.min(mHeight, lastY + lastH); y++) {
                        for (int x = lastX; x < Math.min(mWidth, lastX + lastW); x++) canvas[y * mWidth + x] = 0;
                    }
                } else if (lastDisposal == 3 && restore != null) {
                    System.arraycopy(restore, 0, canvas, 0, canvas.length);
                }
                int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
                int flags = read();
                // A local table replaces the global one for this image only.
                int[] table = (flags & 0x80) != 0 ? readColorTable(2 << (flags & 7)) : mGlobalTable;
                // The snapshot is taken before drawing, so a later restore undoes only this image.
                if (disposal == 3) restore = canvas.clone();
                byte[] pixels = decodeImageData(iw * ih);
                draw(canvas, pixels, table, ix, iy, iw, ih, (flags & 0x40) != 0, transparent);

                Bitmap frame = mProvider.obtain(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                frame.setPixels(canvas, 0, mWidth, 0, 0, mWidth, mHeight);
                mFrames.add(frame);
                // GIF delays are in hundredths of a second; 5 becomes 50 ms.
                mDelays.add(delay * 10);

                lastDisposal = disposal;
                lastX = ix;
                lastY = iy;
                lastW = iw;
                lastH = ih;
                // Reset so an image without its own control block gets no delay, disposal or
                // transparency.
                disposal = 0;
                delay = 0;
                transparent = -1;
            } else {
                break; // 0x3B trailer, or garbage
            }
        }
    }

    private void draw(int[] canvas, byte[] pixels, int[] table, int ix, int iy, int iw, int ih,
                      boolean interlaced, int transparent) {
        // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1. For ih = 5 the data rows land on rows 0, 4, 2, 1, 3.
        int pass = 0, step = 8, line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlaced) {
                while (line >= ih && pass < 3) {
                    pass++;
                    line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                    step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                }
                row = line;
                line += step;
            }
            int y = iy + row;
            // Rows below the canvas are skipped, and columns past its right edge are cut off.
            if (y >= mHeight) continue;
            for (int j = 0; j < iw; j++) {
                int x = ix + j;
                if (x >= mWidth) break;
                // The source index uses the data order i; only the destination row is reordered.
                int index = pixels[i * iw + j] & 0xff;
                // Transparent pixels leave the canvas unchanged, so earlier frames show through.
                if (index == transparent) continue;
                // With no table, or an index beyond it, the pixel becomes 0 (transparent).
                canvas[y * mWidth + x] = table != null && index < table.length ? table[index] : 0;
            }
        }
    }

    /**
     * LZW-decodes the sub-blocks of one image into colour indices and leaves the position after
     * the block terminator.
     */
    private byte[] decodeImageData(int count) {
        byte[] out = new byte[count];
        int minCodeSize = read();
        // With minCodeSize 2, clear is 4, end is 5, new entries start at 6 and codes start 3 bits
        // wide.
        int clear = 1 << minCodeSize, end = clear + 1;
        int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1, available = clear + 2;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        // Root codes stand for their own single index.
        for (int c = 0; c < clear && c < MAX_CODES; c++) suffix[c] = (byte) c;

        int old = -1, first = 0, datum = 0, bits = 0, blockLeft = 0, op = 0;
        boolean terminated = false;
        decoding:
        while (op < count) {
            // Codes are packed least significant bit first. A sub-block's length byte is read when
            // the current one is used up, and a zero length is the terminator.
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = read();
                    if (blockLeft == 0) {
                        terminated = true;
                        break decoding;
                    }
                }
                datum |= read() << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;
            // A clear code resets the code width and drops every added entry.
            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // An end code or a code beyond the table stops this image. Pixels not yet written stay
            // 0.
            if (code == end || code > available) break;
            if (old == -1) {
                // The first code after a clear must be a root and is output directly.
                if (code >= clear) break;
                out[op++] = suffix[code];
                old = first = code;
                continue;
            }
            int in = code, sp = 0;
            // A code not yet in the table stands for the previous string plus that string's first
            // index.
            if (code == available) {
                stack[sp++] = (byte) first;
                code = old;
            }
            // The prefix chain is followed while pushing suffixes, so the string lies reversed on
            // the stack.
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            // The new entry is the previous string plus the current first index. Once available
            // reaches a power of two, the width grows: with codeSize 3 and mask 7, available 8
            // gives codeSize 4 and mask 15. Growth stops at 12 bits.
            if (available < MAX_CODES) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                if ((available & codeMask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            old = in;
            while (sp > 0 && op < count) out[op++] = stack[--sp];
        }
        // When decoding stopped before the terminator, the rest of the current sub-block and all
        // following ones are skipped, so mPos lands after the image data.
        if (!terminated) {
            mPos += blockLeft;
            skipBlocks();
        }
        return out;
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            // Each entry is an RGB triple made opaque.
            table[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
        }
        return table;
    }

    /**
     * Skips a chain of length-prefixed sub-blocks up to the zero terminator. Past the end, read()
     * gives 0, which also ends the chain.
     */
    private void skipBlocks() {
        int size;
        while ((size = read()) > 0) mPos += size;
    }

    private int readShort() {
        // Little-endian, as GIF stores 16-bit values.
        return read() | (read() << 8);
    }

    /** The next byte, or 0 past the end of the data. */
    private int read() {
        return mPos < mEnd ? mData[mPos++] & 0xff : 0;
    }
}
