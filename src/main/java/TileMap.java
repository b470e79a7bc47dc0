/*
 * Loads a packed binary resource of cells, frames, animations, palettes and run-length-encoded
 * pixels, and draws it with Nokia DirectGraphics. The constructor parses everything into arrays.
 * cacheCells, cacheAll or copyData must then fill cellPixels with decoded ARGB arrays, one slot
 * per palette row and cell; paintCell skips any slot still null. Animations resolve to frames,
 * frames to cell entries, and paintSequence walks those entries with combined flip and rotate
 * bits. releaseData drops the encoded source, after which only already-cached cells can be drawn.
 * The static anchorX and anchorY are shared by every instance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class TileMap {
    
    /**
     * Shares pixel arrays from the cache of tileMaps[sourceMap] into this map. Slots startCell to
     * endCell (-1 meaning the last cell) receive the source's slots starting at sourceCell:
     * startCell 4, endCell 6 and sourceCell 10 copy slots 10, 11 and 12 into 4, 5 and 6. Indices
     * are flat slots (row * columns + cell), so values below columns address palette row 0.
     */
    public final void copyData(int sourceMap, int startCell, int endCell, int sourceCell) {
        if(columns == 0) return;
        if(cellPixels == null)
            cellPixels = new int[paletteRows * columns][];
        TileMap source = GameEngine.tileMaps[sourceMap];
        if(source.cellPixels == null)
            return;
        int end = endCell;
        if(end == -1) end = columns -1;
        for(int cell = 0; cell <= (end - startCell); cell++)
        {
            int myIdx = startCell + cell;
            int sourcePos = sourceCell + cell;
            // Only the reference is copied, so both maps draw the same array, and clearCache on
            // one map leaves the other map's slot in place.
            cellPixels[myIdx] = source.cellPixels[sourcePos];
        }
    }

    /**
     * Decodes cells startCell to endCell (-1 meaning the last cell) with palette row dstPalette
     * and stores each result in slot dstPalette * columns + cell. It needs the encoded data from
     * parse, so it has to run before releaseData; releaseAfter drops that data once this batch is
     * done.
     */
    final void cacheCells(int dstPalette, int startCell, int endCell, int srcPalette, boolean releaseAfter) {
        int savedPalette;

        int end = endCell;
        if(columns == 0) return;
        if(end == -1) {
            end = columns -1;
        }
        if(cellPixels == null) {
            cellPixels = new int[paletteRows * columns][];
        }
        // With a source row, every cell reference of that row is first shared into row dstPalette.
        // Decoded cells in the range then replace those references.
        if(srcPalette >= 0) {
            int srcBase = srcPalette * columns;
            int dstBase = dstPalette * columns;
            for(int cell = 0; cell <= columns - 1; cell++)
            {
                int dstIdx = dstBase + cell;
                int srcIdx = srcBase + cell;
                cellPixels[dstIdx] = cellPixels[srcIdx];
            }
        }
        // decodeCell picks its palette row from currentPalette, so it is switched to dstPalette for
        // the decode and restored afterwards.
        savedPalette = currentPalette;
        currentPalette = dstPalette;
        GameEngine.loadingTick();
        int cell = startCell;
        while(cell <= end) {
            // Fill-type cells have no pixel data; paintCell draws them with fillRect, so they are
            // not decoded.
            if(cellTypes == null || cellTypes[cell] != -2 && cellTypes[cell] != -7 && cellTypes[cell] != -5 && cellTypes[cell] != -4)
            {
                int width = cellSizes[cell << 1] & 0xFF;
                int height = cellSizes[(cell << 1) + 1] & 0xFF;
                if(width > 0 && height > 0) {
                    int[] pixels = null;
                    int idx = cell + dstPalette * columns;
                    // decodeCell returns null once releaseData has run; the slot then keeps the
                    // reference it already had, such as one shared from srcPalette.
                    if((pixels = decodeCell(cell)) != null)
                    {
                        cellPixels[idx] = pixels;
                    }
                }
            }
            cell++;
        }
        GameEngine.loadingTick();
        // Lets other threads run between batches.
        Thread.yield();
        currentPalette = savedPalette;
        if(releaseAfter) {
            releaseData();
        }
        GameEngine.loadingTick();
    }

    /**
     * Cells already in cellPixels stay drawable, but later cacheCells calls decode nothing,
     * because decodeCell then returns null.
     */
    public final void releaseData() {
        pixelData = null;
        rowOffsets = null;
        palette = null;
    }

    /**
     * Draws one cell at (x, y): fill types as a coloured rectangle, other cells from their decoded
     * array in cellPixels. paintSequence builds cell indices from a byte plus two extra bits, so
     * they never exceed 1023. activeCell 10001 therefore never matches a drawn cell and here only
     * selects the 12-cell variant layout.
     */
    private void paintCell(Graphics g, int cellIndex, int x, int y, int transform, int paletteIndex, int variant) {
        int adjustedCell = cellIndex;
        // variants shift the cell index into a later block of cells
        if(variant >= 0)
            if(activeCell == 10001) {
                // Example: in the 10-cell layout, cell 10 with variant 2 becomes 8 + 20 + 2 = 30;
                // with activeCell 10001, cell 5 with variant 1 becomes 3 + 12 + 2 = 17. A variant
                // of -1 leaves the index unchanged.
                if(adjustedCell >= 3 && adjustedCell < 0xf)
                    adjustedCell = 3 + variant * 12 + (adjustedCell - 3);
            } else if(adjustedCell >= 8 && adjustedCell < 0x12)
                adjustedCell = 8 + variant * 10 + (adjustedCell - 8);
        int w = cellSizes[adjustedCell << 1] & 0xFF;
        int h = cellSizes[(adjustedCell << 1) + 1] & 0xFF;
        // A zero-sized cell goes on only when its type is -7, and the fill below then uses the
        // stored zero sizes.
        if(w <= 0 || h <= 0)
        {
            if(cellTypes == null || cellTypes[adjustedCell] != -7)
                return;
        }
        if(cellTypes != null && (cellTypes[adjustedCell] == -2 || cellTypes[adjustedCell] == -7 || cellTypes[adjustedCell] == -5 || cellTypes[adjustedCell] == -4)) {
            // MIDP setColor ignores the top byte, so the alpha part of the stored colour has no
            // effect on the fill.
            g.setColor(colors[adjustedCell]);
            // With rotation, width and height swap to match the rotated cell.
            if((transform & 4) != 0) g.fillRect(x, y, h, w);
            else
                g.fillRect(x, y, w, h);
            return;
        }
        int[] pixels = null;
        // With flag 2 set and flag 4 clear, paletteIndex itself is the slot and the cell index
        // plays no part. Otherwise the slot is paletteIndex * columns + adjustedCell: row 1, cell
        // 3 and 20 columns give slot 23.
        if((flags & 2) != 0 && (flags & 4) == 0) {
            pixels = cellPixels[paletteIndex];
        } else
        if(cellPixels != null) {
            pixels = cellPixels[paletteIndex * columns + adjustedCell];
        }
        if(pixels == null) return;
        int dgTransform = 0;
        // Maps the transform bits onto DirectGraphics values: bit 1 is a horizontal flip, bit 2 a
        // vertical flip, bit 4 a 90-degree rotation.
        switch(transform) {
        default:
            break;

        case 1:
            dgTransform = DirectGraphics.FLIP_HORIZONTAL;
            break;

        case 2:
            dgTransform = DirectGraphics.FLIP_VERTICAL;
            break;

        case 3:
            dgTransform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.FLIP_VERTICAL;
            break;

        case 4:
            dgTransform = DirectGraphics.ROTATE_90;
            break;

        case 5:
            dgTransform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
            break;

        case 6:
            // For this combination x is moved by w - h before drawing, for example 8 pixels right
            // for a cell 16 wide and 8 high.
            x += w - h;
            dgTransform = DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90;
            break;

        case 7:
            dgTransform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90;
            break;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Transparency is on, and w pixels are read per row from offset 0, so the array must hold
        // at least w * h ARGB values, as decodeCell produces.
        dg.drawPixels(pixels, true, 0, w, x, y, w, h, dgTransform, DirectGraphics.TYPE_INT_8888_ARGB);
    }

    /**
     * Draws one animation frame. animData holds 5 bytes per frame: the frame index low byte, a
     * delay, x and y offsets, and a byte whose low 4 bits are a transform and whose top 2 bits
     * extend the frame index. Each offset is mirrored when its flip bit is set, and the frame is
     * then painted by paintSequence.
     */
    final void paintAnimFrame(Graphics g, int animIndex, int frame, int x, int y, int transform, int spareX, int spareY,
            int paletteIndex, int variant) {
        int start = (animStarts[animIndex] + frame) * 5;
        // Bits 6-7 of byte 4 become bits 8-9 of the index: byte 0 = 5 with byte 4 = 0x40 gives 5 |
        // 0x100 = 261.
        int frameIdx = (animData[start] & 0xff) | (animData[start + 4] & 0xc0) << 2;
        int offsetX;
        // Subtracting the negated offset moves the frame by the offset: offset 3 at x 100 draws at
        // 103, or at 97 with bit 1 set.
        if((transform & 1) != 0)
            offsetX = animData[start + 2];
        else
            offsetX = -animData[start + 2];
        int offsetY;
        if((transform & 2) != 0)
            offsetY = animData[start + 3];
        else
            offsetY = -animData[start + 3];
        // & binds tighter than ^, so the frame's own transform bits are toggled onto the caller's.
        paintSequence(g, frameIdx, x - offsetX, y - offsetY, transform ^ animData[start + 4] & 0xf, offsetX, offsetY,
                paletteIndex, variant);
    }

    /**
     * Writes into bounds the box (left, top, right, bottom) of one animation frame, placed at
     * originX, originY plus that frame's offsets. Each frame index's box is built once from its
     * cells and kept relative to the frame origin; later calls only add the offsets. Flip bits
     * play no part in the box.
     */
    final void computeBounds(int bounds[], int animIndex, int frameIndex, int originX, int originY, int yOffset) {
        int srcStart = (animStarts[animIndex] + frameIndex) * 5;
        int cellIndex = animData[srcStart] & 0xff;
        int highBits = animData[srcStart + 4] & 0xc0;
        int frameIdx = cellIndex | highBits << 2;
        int offsetX = originX + animData[srcStart + 2];
        int offsetY = originY + animData[srcStart + 3];
        // Created on first use with 4 bytes per frame index; boundsValid marks which entries are
        // filled.
        if(boundsCache == null) {
            boundsCache = new byte[frameCounts.length << 2];
            boundsValid = new byte[frameCounts.length];
            for(int n = 0; n < boundsValid.length; n++)
                boundsValid[n] = 0;

        }
        if(boundsValid[frameIdx] == 0) {
            int cellCount = frameCounts[frameIdx] & 0xff;
            // A frame with no cells gets an empty box at its origin.
            if(cellCount == 0) {
                bounds[3] = 0;
                bounds[2] = 0;
                bounds[1] = 0;
                bounds[0] = 0;
            } else {
                computeCellBounds(bounds, frameIdx, 0, 0, 0);
                int minX = bounds[0];
                int minY = bounds[1];
                int width = bounds[2] - bounds[0];
                int height = bounds[3] - bounds[1];
                // Grows the box to cover each further cell: (0,0,10,10) joined with (-4,2,6,20)
                // gives minX -4, width 14, height 20, so the result is (-4,0,10,20).
                for(int cell = 1; cell < cellCount; cell++)
                {
                    computeCellBounds(bounds, frameIdx, cell, 0, 0);
                    if(bounds[0] < minX) {
                        width += minX - bounds[0];
                        minX = bounds[0];
                    }
                    if(bounds[1] < minY) {
                        height += minY - bounds[1];
                        minY = bounds[1];
                    }
                    if(bounds[2] > minX + width) {
                        width = bounds[2] - minX;
                    }
                    if(bounds[3] > minY + height) {
                        height = bounds[3] - minY;
                    }
                }

                bounds[0] = minX;
                bounds[1] = minY;
                bounds[2] = bounds[0] + width;
                bounds[3] = bounds[1] + height;
            }
            // Each edge is stored as a signed byte, which holds -128 to 127.
            boundsCache[frameIdx << 2] = (byte)bounds[0];
            boundsCache[(frameIdx << 2) + 1] = (byte)bounds[1];
            boundsCache[(frameIdx << 2) + 2] = (byte)bounds[2];
            boundsCache[(frameIdx << 2) + 3] = (byte)bounds[3];
            boundsValid[frameIdx] = 1;
            // The offsets are added after storing, so the cache stays independent of where the
            // frame is placed.
            bounds[0] += offsetX;
            bounds[1] += offsetY;
            bounds[2] += offsetX;
            bounds[3] += offsetY;
        } else
        {
            int index = frameIdx << 2;
            bounds[0] = boundsCache[index] + offsetX;
            bounds[1] = boundsCache[index + 1] + offsetY;
            bounds[2] = boundsCache[index + 2] + offsetX;
            bounds[3] = boundsCache[index + 3] + offsetY;
        }
    }

    /**
     * Gives the box of one cell entry relative to the frame origin: from the entry's x and y bytes
     * to those plus the cell's width and height. Only the low byte of the cell index is used,
     * without the two extra bits that paintSequence adds.
     */
    private void computeCellBounds(int bounds[], int frameIndex, int cellIndex, int srcY, int targetY) {
        // + binds tighter than <<, so this is (frameStarts[frameIndex] + cellIndex) * 4, the
        // cell's 4-byte entry.
        int start = frameStarts[frameIndex] + cellIndex << 2;
        bounds[0] = frameData[start + 1];
        bounds[1] = frameData[start + 2];
        int cell = frameData[start] & 0xff;
        int w = cellSizes[cell << 1] & 0xff;
        int h = cellSizes[(cell << 1) + 1] & 0xff;
        bounds[2] = bounds[0] + w;
        bounds[3] = bounds[1] + h;
    }

    /**
     * Sets the static anchorX and anchorY from the animation's last frame, in 1/256 pixels.
     * anchorX starts as the negated byte 3 of the animation entry. For an entry of type 168,
     * anchorY takes byte 1 (negated with flip bit 1), byte 2 is subtracted from anchorX, and both
     * are shifted left 8. Without such an entry, anchorY keeps its old value and anchorX stays
     * unshifted.
     */
    final void applyAnchor(int animIndex, int transform) {
        int numFrames = getAnimLength(animIndex);
        // Starts and ends at numFrames - 1, so the body runs once, for the last frame.
        for(int i = numFrames - 1; i <= numFrames - 1; i++) {
            int start = (animStarts[animIndex] + i) * 5;
            int cellIdx = animData[start] & 0xff;
            anchorX = -animData[start + 3];
            int highBits = animData[start + 4] & 0xc0;
            int frameIdx = cellIdx | highBits << 2;
            int frameStart = frameStarts[frameIdx];
            int j = 0;
            int count = frameCounts[frameIdx] & 0xff;
            while(j < count) {
                int offset = (frameStart + j) << 2;
                int info = frameData[offset + 3] & 0xff;
                int cellIndex = frameData[offset] & 0xff;
                int type = cellIndex | (info & 0xc0) << 2;
                // cell 168 marks the anchor point
                if(type == 168) {
                    if((transform & 1) != 0)
                        anchorY = -frameData[offset + 1];
                    else
                        anchorY = frameData[offset + 1];
                    anchorX -= frameData[offset + 2];
                    anchorY <<= 8;
                    anchorX <<= 8;
                }
                j++;
            }
        }

    }

    /**
     * The delay is byte 1 of the frame's 5-byte animation entry, read unsigned (0 to 255).
     */
    final int getFrameDelay(int animIndex, int frame) {
        return animData[(animStarts[animIndex] + frame) * 5 + 1] & 0xff;
    }

    final int getAnimLength(int animIndex) {
        return animCounts[animIndex] & 0xff;
    }

    /**
     * Sums the delays of all frames: delays 3, 3 and 6 give 12.
     */
    final int getAnimDuration(int animIndex) {
        int total = 0;
        for(int n = 0; n < (animCounts[animIndex] & 0xff); n++)
            total += getFrameDelay(animIndex, n);

        return total;
    }

    /**
     * Returns the x of the frame's first type-168 entry plus the frame's x offset, shifted left 8:
     * entry x 5 with frame offset -2 gives 3 << 8 = 768. Returns 0 when there is no such entry,
     * the same result as an anchor at exactly 0. Flip bits are not applied.
     */
    public final int getAnchorX(int animIndex, int frame) {
        int start = (animStarts[animIndex] + frame) * 5;
        int cellIdx = animData[start] & 0xff;
        int offsetX = animData[start + 2];
        cellIdx = cellIdx | (animData[start + 4] & 0xc0) << 2;
        int frameStart = frameStarts[cellIdx];
        int count = frameCounts[cellIdx] & 0xff;
        // cellIdx is reused as the entry counter once frameStart and count are known.
        for(cellIdx = 0; cellIdx < count; cellIdx++) {
            int offset = (frameStart + cellIdx) << 2;
            int info = frameData[offset + 3] & 0xff;
            int type = (frameData[offset] & 0xff) | (info & 0xc0) << 2;
            if(type == 168)
                return (frameData[offset + 1] + offsetX) << 8;
        }

        return 0;
    }

    /**
     * Runs the same search as getAnchorX, using the entry's byte 2 and the frame's y offset.
     */
    public final int getAnchorY(int animIndex, int frame) {
        int start = (animStarts[animIndex] + frame) * 5;
        int cellIdx = animData[start] & 0xff;
        int offsetY = animData[start + 3];
        cellIdx = cellIdx | (animData[start + 4] & 0xc0) << 2;
        int frameStart = frameStarts[cellIdx];
        int count = frameCounts[cellIdx] & 0xff;
        for(cellIdx = 0; cellIdx < count; cellIdx++) {
            int offset = frameStart + cellIdx << 2;
            int info = frameData[offset + 3] & 0xff;
            int type = (frameData[offset] & 0xff) | (info & 0xc0) << 2;
            if(type == 168)
                return (frameData[offset + 2] + offsetY) << 8;
        }

        return 0;
    }

    /**
     * Returns the first size byte, which paintCell and decodeCell treat as width, of the cell in
     * the frame's first entry. Only the low byte of that entry's cell index is used.
     */
    final int getCellHeightAt(int frameIndex) {
        int start = frameStarts[frameIndex] << 2;
        int i = frameData[start] & 0xff;
        return cellSizes[i << 1] & 0xff;
    }

    /**
     * Expands one cell's encoded bytes into a new w * h ARGB array using palette row
     * currentPalette. Decoding starts at rowOffsets[cellIndex] in pixelData and stops once w * h
     * pixels are written. An unrecognised pixelMode returns the array still zero-filled.
     */
    private int[] decodeCell(int cellIndex) {
        if(pixelData == null)
            return null;
        if(rowOffsets == null)
            return null;
        int w = cellSizes[cellIndex << 1] & 0xff;
        int h = cellSizes[(cellIndex << 1) + 1] & 0xff;
        int cellPixels[] = new int[w * h];
        // currentPalette is set by cacheCells before decoding; its row starts at currentPalette *
        // paletteCols.
        int palOffset = currentPalette * paletteCols;
        byte srcPixels[] = pixelData;
        // Offsets are stored as shorts, and the mask reads them back as 0 to 65535.
        int offset = rowOffsets[cellIndex] & 0xffff;
        int destIndex = 0;
        int end = w * h;
        if(pixelMode == 25840) {
            // each byte packs a palette index (low bits) and a repeat count (high bits)
            while(destIndex < end) {
                int data = srcPixels[offset++] & 0xff;
                int pixel = palette[palOffset + (data & indexMask)];
                int count = data >> indexShift;
                // count-- >= 0 writes count + 1 pixels. With 16 palette columns (mask 15, shift
                // 4), byte 0x32 writes colour 2 four times.
                while(count-- >= 0) 
                    cellPixels[destIndex++] = pixel;
            }
        } else
        if(pixelMode == 10225) {
            // bytes above 127 start a run: count - 128, then the palette index
            while(destIndex < end) {
                int data = 0;
                if((data = srcPixels[offset++] & 0xff) > 127) {
                    int pixel2 = srcPixels[offset++] & 0xff;
                    int pixel = palette[palOffset + pixel2];
                    // --data >= 0 runs data - 128 times: run byte 133 followed by index 7 writes
                    // colour 7 five times.
                    for(data -= 128; --data >= 0; cellPixels[destIndex++] = pixel);
                } else {
                    cellPixels[destIndex++] = palette[palOffset + data];
                }
            }
        }
        return cellPixels;
    }

    /**
     * Any exception is discarded, leaving the fields read so far and defaults for the rest; for
     * example, columns 0 makes the caching methods return at once.
     */
    TileMap(byte[] data) {
        try {
            parse(data);
        } catch(Exception e) {}
        GameEngine.loadingTick();
    }

    /**
     * Reads, in order: the header, one record per cell, a frame table if flag 0x100 is set, and an
     * animation table if flag 0x10000 is set. Then, when there are cells and flag 0x1000000 is
     * set, it reads the palette, the pixel mode and the encoded cell data. Multi-byte numbers are
     * little-endian. A short buffer throws, which ends parsing with what was read so far.
     */
    private void parse(byte[] buffer) {
        int bufferPos = 0;
        try {
            GameEngine.loadingTick();
            // flags start at byte 2, cell count follows at byte 6
            bufferPos += 2;
            int value = buffer[bufferPos++] & 0xff;
            value += (buffer[bufferPos++] & 0xff) << 8;
            value += (buffer[bufferPos++] & 0xff) << 16;
            flags = value += (buffer[bufferPos++] & 0xff) << 24;
            value = buffer[bufferPos++] & 0xff;
            value += (buffer[bufferPos++] & 0xff) << 8;
            // columns is the cell count, read as 16-bit unsigned.
            columns = value;
            if(columns > 0) {
                if((flags & 2) != 0) {
                    flagsX = new byte[columns];
                    flagsY = new byte[columns];
                }
                if((flags & 4) != 0)
                    alphaLevels = new byte[columns];
                cellSizes = new byte[columns << 1];
                int i = 0;
                do {
                    if(i >= columns) break;
                    // A fill type carries a 4-byte little-endian colour after its type byte. The
                    // colour is recorded here and bufferPos is rewound, so the record is read
                    // again below.
                    if(buffer[bufferPos] == -2 || buffer[bufferPos] == -7 || buffer[bufferPos] == -5 || buffer[bufferPos] == -4) {
                        if(cellTypes == null) cellTypes = new byte[columns];
                        if(colors == null) colors = new int[columns];
                        cellTypes[i] = buffer[bufferPos++];
                        colors[i] = buffer[bufferPos++] & 0xff;
                        colors[i] += (buffer[bufferPos++] & 0xff) << 8;
                        colors[i] += (buffer[bufferPos++] & 0xff) << 16;
                        colors[i] += (buffer[bufferPos++] & 0xff) << 24;
                        bufferPos -= 5;
                    }
                    // A type -2 record skips its type byte and colour and carries no alpha or flag
                    // bytes; other records skip just their first byte before the optional bytes.
                    if(buffer[bufferPos] == -2) {
                        bufferPos += 5;
                    } else {
                        bufferPos++;
                        if((flags & 4) != 0)
                            alphaLevels[i] = buffer[bufferPos++];
                        if((flags & 2) != 0) {
                            flagsX[i] = buffer[bufferPos++];
                            flagsY[i] = buffer[bufferPos++];
                        }
                    }
                    // Every record ends with width, then height.
                    cellSizes[i << 1] = buffer[bufferPos++];
                    cellSizes[(i << 1) + 1] = buffer[bufferPos++];
                    i++;
                } while(true);
            }
            if((flags & 0x100) != 0) {
                if((value = (buffer[bufferPos++] & 0xff) + ((buffer[bufferPos++] & 0xff) << 8)) > 0) {
                    frameData = new byte[value << 2];
                    System.arraycopy(buffer, bufferPos, frameData, 0, frameData.length);
                    bufferPos += frameData.length;
                }
                if((value = (buffer[bufferPos++] & 0xff) + ((buffer[bufferPos++] & 0xff) << 8)) > 0) {
                    frameCounts = new byte[value];
                    frameStarts = new short[value];
                    // Each frame record is 4 bytes: a cell count, a byte not read, then a 16-bit
                    // index of the frame's first entry in frameData.
                    for(int i = 0; i < value; i++) {
                        frameCounts[i] = buffer[bufferPos++];
                        bufferPos++;
                        frameStarts[i] = (short) ((buffer[bufferPos++] & 0xff) + ((buffer[bufferPos++] & 0xff) << 8));
                    }

                }
            }
            if((flags & 0x10000) != 0) {
                if((value = (buffer[bufferPos++] & 0xff) + ((buffer[bufferPos++] & 0xff) << 8)) > 0) {
                    animData = new byte[value * 5];
                    System.arraycopy(buffer, bufferPos, animData, 0, animData.length);
                    bufferPos += animData.length;
                }
                if((value = (buffer[bufferPos++] & 0xff) + ((buffer[bufferPos++] & 0xff) << 8)) > 0) {
                    animCounts = new byte[value];
                    animStarts = new short[value];
                    // These records have the same layout; the start index counts 5-byte entries in
                    // animData.
                    for(int n = 0; n < value; n++) {
                        animCounts[n] = buffer[bufferPos++];
                        bufferPos++;
                        animStarts[n] = (short) ((buffer[bufferPos++] & 0xff) + ((buffer[bufferPos++] & 0xff) << 8));
                    }

                }
            }
            // Without cells there is no palette or pixel data to read.
            if(columns <= 0) {
                GameEngine.loadingTick();
                return;
            }
            // Without flag 0x1000000 the method returns here, before the final loadingTick.
            if((flags & 0x1000000) == 0) return;
            short marker = (short) ((buffer[bufferPos++] & 0xff) + ((buffer[bufferPos++] & 0xff) << 8));
            paletteRows = buffer[bufferPos++] & 0xff;
            paletteCols = buffer[bufferPos++] & 0xff;
            palette = new int[paletteRows * paletteCols];
            for(int row = 0; row < paletteRows; row++) {
                // This marker value selects 32-bit colours; any other value means 16-bit colours.
                if(marker == -30584) {
                    // 32-bit colours
                    for(int col = 0; col < paletteCols; col++) {
                        int r = buffer[bufferPos++] & 0xff;
                        int g = buffer[bufferPos++] & 0xff;
                        g <<= 8;
                        g += (buffer[bufferPos++] & 0xff) << 16;
                        g += (buffer[bufferPos++] & 0xff) << 24;
                        // The four bytes form a little-endian int that drawPixels reads as ARGB.
                        palette[row * paletteCols + col] = g + r;
                    }

                } else {
                    // 16-bit colours, each nibble expanded to a full byte
                    for(int col = 0; col < paletteCols; col++) {
                        int color = buffer[bufferPos++] & 0xff;
                        color += (buffer[bufferPos++] & 0xff) << 8;
                        // Each 4-bit channel is written twice: 0xF80C becomes 0xFF8800CC.
                        palette[row * paletteCols + col] = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
                    }

                }
            }

            pixelMode = (short) ((buffer[bufferPos++] & 0xff) + ((buffer[bufferPos++] & 0xff) << 8));
            // indexShift is the number of bits in paletteCols - 1, and indexMask is that many
            // one-bits. 16 columns give shift 4 and mask 15; 1 column gives 0 and 0.
            if(pixelMode == 25840) {
                int tmp = paletteCols - 1;
                indexMask = 1;
                indexShift = 0;
                for(; tmp != 0; indexShift++) {
                    tmp >>= 1;
                    indexMask <<= 1;
                }

                indexMask--;
            }
            // The first pass records where each cell's bytes will start once the 2-byte length
            // prefixes are dropped, and totals them. The second pass copies the bytes into one
            // array of that total size. Lengths 10 and 6 give offsets 0 and 10 and a 16-byte
            // pixelData.
            if(columns > 0) {
                rowOffsets = new short[columns];
                int offset = 0;
                int i = bufferPos;
                for(int n = 0; n < columns; n++) {
                    int rowLen = buffer[i++] & 0xff;
                    rowLen += (buffer[i++] & 0xff) << 8;
                    rowOffsets[n] = (short) offset;
                    i += rowLen;
                    offset += rowLen;
                }

                pixelData = new byte[offset];
                for(int n = 0; n < columns; n++) {
                    int rowLen = buffer[bufferPos++] & 0xff;
                    rowLen += (buffer[bufferPos++] & 0xff) << 8;
                    System.arraycopy(buffer, bufferPos, pixelData, rowOffsets[n] & 0xffff, rowLen);
                    bufferPos += rowLen;
                }

            }
        } catch(Exception e) {
            return;
        }
        GameEngine.loadingTick();
    }

    /**
     * Each row is decoded in full, with no source row to share from.
     */
    final void cacheAll(int paletteRow, boolean rowsBefore) {
        // true caches palette rows 0 to paletteRow - 1; false caches only row paletteRow.
        if(rowsBefore) {
            for(int i = 0; i < paletteRow; i++)
                cacheCells(i, 0, -1, -1, false);

        } else
        {
            cacheCells(paletteRow, 0, -1, -1, false);
        }
    }

    /**
     * Nulls every slot but keeps the array, so paintCell draws nothing for these cells until they
     * are cached again. Arrays that copyData shared into other maps stay in those maps.
     */
    public final void clearCache() {
        if(cellPixels != null) {
            for(int n = 0; n < cellPixels.length; n++)
                cellPixels[n] = null;

        }
    }

    /**
     * Leaves every array null and columns 0, so copyData and cacheCells return at once.
     */
    TileMap() {
    }

    /**
     * Draws every entry of frame seqIdx relative to (x, y). frameData holds 4 bytes per entry: the
     * cell index low byte, signed x and y offsets, and an info byte. The info byte's low 4 bits
     * are a transform, bit 4 marks a nested frame, and bits 6-7 extend the index. Nested frames
     * recurse with the combined transform; offsetX and offsetY are only passed along.
     */
    final void paintSequence(Graphics g, int seqIdx, int x, int y, int transform, 
            int offsetX, int offsetY, int paletteIndex, int variant) {
        int numCells = frameCounts[seqIdx] & 0xff;
        for(int entry = 0; entry < numCells; entry++)
        {
            int offset = frameStarts[seqIdx] + entry << 2;
            int info = frameData[offset + 3] & 0xff;
            int cellIndex = frameData[offset] & 0xff;
            cellIndex |= (info & 0xc0) << 2;
            int destX;
            // A flip mirrors the offset, and below the cell's size is also subtracted so its far
            // edge lands at x - offset: offset 4 with width 10 at x 100 draws from 86.
            if((transform & 1) != 0)
                destX = x - frameData[offset + 1];
            else
                destX = x + frameData[offset + 1];
            int destY;
            if((transform & 2) != 0)
                destY = y - frameData[offset + 2];
            else
                destY = y + frameData[offset + 2];
            // flagged entries refer to nested sequences
            if((info & 0x10) != 0) {
                int childTransform = transform ^ info & 0xf;
                paintSequence(g, cellIndex, destX, destY, childTransform, offsetX, offsetY, 
                        paletteIndex, variant);
                continue;
            }
            if((transform & 1) != 0) destX -= cellSizes[cellIndex << 1] & 0xff;
            if((transform & 2) != 0) destY -= cellSizes[(cellIndex << 1) + 1] & 0xff;
            // When the entry is activeCell, its position relative to (x, y) is saved in 1/256
            // pixels, with y counted upward: 3 pixels right and 2 down give originX 768 and
            // originY -512.
            if(cellIndex == activeCell)
            {
                originX = destX - x << 8;
                originY = y - destY << 8;
                // While an overlay frame is set and activeCell is 6, tileMaps[10] draws that cell
                // in place of the active one, with palette row 0 and no variant. The GameScreen
                // overlay is checked before the MenuState one, and each is reset to -1 once
                // GameEngine.frameFinished is true.
                if(GameScreen.overlayFrame >= 0 && activeCell == 6)
                {
                    GameEngine.tileMaps[10].paintCell(g, GameScreen.overlayFrame, destX, destY, transform ^ info & 0xf, 0, -1);
                    if(GameEngine.frameFinished)
                        GameScreen.overlayFrame = -1;
                    continue;
                }
                if(MenuState.overlayFrame >= 0 && activeCell == 6)
                {
                    GameEngine.tileMaps[10].paintCell(g, MenuState.overlayFrame, destX, destY, transform ^ info & 0xf, 0, -1);
                    if(GameEngine.frameFinished)
                        MenuState.overlayFrame = -1;
                    continue;
                }
            }
            paintCell(g, cellIndex, destX, destY, transform ^ info & 0xf, paletteIndex, variant);
        }

    }

    /**
     * Cell index whose position paintSequence records. -1 matches no cell, and 10001 lies above
     * any index paintSequence builds, so it only picks paintCell's 12-cell variant layout.
     */
    int activeCell = -1;
    /**
     * Per-cell bytes, read when flag 2 is set.
     */
    byte flagsX[];
    byte flagsY[];
    /**
     * Per-cell bytes, read when flag 4 is set.
     */
    byte alphaLevels[];
    /**
     * Two bytes per cell, width then height, read unsigned.
     */
    byte cellSizes[];
    /**
     * Per-cell type byte; null unless some cell has a fill type, and 0 for cells that don't.
     */
    byte cellTypes[];
    /**
     * Fill colour per cell, as read from the resource.
     */
    int colors[];
    /**
     * Entry count per frame, read unsigned.
     */
    byte frameCounts[];
    /**
     * Index of each frame's first 4-byte entry in frameData.
     */
    short frameStarts[];
    /**
     * Cached frame boxes: 4 signed bytes per frame index, relative to the frame origin.
     */
    byte boundsCache[];
    /**
     * 1 where boundsCache holds a computed box.
     */
    private byte boundsValid[];
    byte frameData[];
    /**
     * Frame count per animation.
     */
    byte animCounts[];
    /**
     * Index of each animation's first 5-byte entry in animData.
     */
    short animStarts[];
    byte animData[];
    /**
     * paletteRows rows of paletteCols ARGB colours; null after releaseData.
     */
    int palette[];
    int paletteRows;
    private int paletteCols;
    /**
     * Palette row used by decodeCell; cacheCells sets it and then restores it.
     */
    private int currentPalette;
    /**
     * Run-length format of pixelData; only 25840 and 10225 are decoded.
     */
    private short pixelMode;
    private int indexMask;
    private int indexShift;
    /**
     * Encoded bytes of all cells, cell n starting at rowOffsets[n].
     */
    byte pixelData[];
    short rowOffsets[];
    /**
     * Decoded ARGB arrays in paletteRows * columns slots, slot row * columns + cell; null slots
     * are not drawn.
     */
    int cellPixels[][];
    /**
     * Number of cells.
     */
    int columns;
    /**
     * Header flags: 2 and 4 add per-cell bytes and choose paintCell's slot rule; 0x100 adds
     * frames, 0x10000 animations, and 0x1000000 the palette and pixels.
     */
    int flags;
    /**
     * Set by applyAnchor in 1/256 pixels. The field is static, so every TileMap shares it and each
     * call overwrites it.
     */
    static int anchorX;
    static int anchorY;
    /**
     * Set by paintSequence when it draws activeCell, in 1/256 pixels relative to the sequence
     * origin.
     */
    int originX;
    int originY;
}
