/*
 * Parses a binary sprite resource into SpriteFrame objects, rebuilding each embedded image as an
 * in-memory PNG: signature, an 8-bit indexed IHDR, a PLTE from the frame's palette, an optional
 * tRNS, IDAT bytes copied straight from the stream, and IEND. A CRC-32 table built once serves the
 * chunk checksums. readFrames owns the shared buffer and writePos that buildImage and writeChunk
 * fill. Frames without their own image take the sheet of the frame whose id they reference once
 * all frames are read. drawFrame converts flip flags into drawRegion transforms around each
 * frame's anchor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Sprite sheet: indexed-colour frames rebuilt into PNG images in memory. */
public final class SpriteSheet {
    /**
     * Lookup table for the reflected CRC-32 polynomial 0xedb88320, which PNG uses for chunk
     * checksums.
     */
    private static int[] crcTable = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int crc32 = i;
            for (int b = 8; --b >= 0;) {
                if ((crc32 & 1) != 0) crc32 = (crc32 >>> 1) ^ 0xedb88320; else crc32 = crc32 >>> 1;
            } crcTable[i] = crc32;
        }
    }

    /** Frames of the sheet. */
    public SpriteFrame[] frames;

    private int crc32(int off, int len) {
        // Starts with all bits set and inverts at the end, as CRC-32 requires.
        int c = -1;
        while (--len >= 0) c = crcTable[(c ^ buffer[off++]) & 0xff] ^ (c >>> 8);
        return ~c;
    }

    private final void writeInt(int offset, int v) {
        this.buffer[offset++] = (byte) (v >>> 24); this.buffer[offset++] = (byte) (v >>> 16);
        this.buffer[offset++] = (byte) (v >>> 8); this.buffer[offset]   = (byte) v;
    }

    /**
     * Chunk layout is length, type, data, CRC; the data must already sit at writePos + 8 before
     * the call. The CRC covers type plus data. IHDR with len 13 takes 25 bytes, so writePos moves
     * from 8 to 33.
     */
    private void writeChunk(String type, int len) {
        writeInt(writePos, len);
        System.arraycopy(type.getBytes(), 0, buffer, writePos + 4, 4);
        writeInt(writePos + len + 8, crc32(writePos + 4, len + 4)); writePos += len + 12;
    }

    private byte[] buffer; private int writePos;
    private Image buildImage(int width, int height, byte[] colors, int nc, DataInputStream dis, int dataLen) {
        boolean allocated = false;
        // Without a buffer from readFrames, a temporary one is allocated and dropped at the end;
        // during readFrames the buffer is reused across frames.
        if (buffer == null) { buffer = new byte[1024 * 10]; writePos = 0; allocated = true; }
        writeInt(0, 0x89504e47); writeInt(4, 0x0d0a1a0a);
        // IHDR with an indexed color palette.
	writePos = 8; writeInt(writePos + 8, width); writeInt(writePos + 12, height);
        // Bit depth 8 and colour type 3 (palette indexed), then compression, filter and interlace
        // all 0.
        buffer[writePos + 16] = 0x08; buffer[writePos + 17] = 0x03;
        buffer[writePos + 18] = 0x00; buffer[writePos + 19] = 0x00; buffer[writePos + 20] = 0x00;
	writeChunk("IHDR", 13);

	System.arraycopy(colors, 0, buffer, writePos + 8, colors.length);
	writeChunk("PLTE", colors.length);
	// nc of -1 means no transparency. Otherwise entries 0 to nc-1 get alpha 0xff and entry nc gets
	// alpha 0, so nc 2 writes ff ff 00 with length 3.
	if (nc != -1) {
            int i = 0;
            while (i < nc) buffer[writePos + 8 + (i++)] = (byte) 0xff;
            buffer[writePos + 8 + i] = 0x00; writeChunk("tRNS", nc + 1);
	}
	// Grows the buffer so the IDAT data fits along with 24 bytes of framing: 12 for the IDAT
	// header and CRC, 12 for IEND. Only the bytes already written are copied over.
	if (writePos + dataLen + 24 > buffer.length) {
            byte[] temp = buffer; buffer = new byte[writePos + dataLen + 24];
            System.arraycopy(temp, 0, buffer, 0, writePos);
	}
	try { GameCanvas.readFully(dis, buffer, writePos + 8, dataLen); } catch (IOException e) {}
	writeChunk("IDAT", dataLen);
	writeChunk("IEND", 0x00);

	// Decodes exactly the writePos bytes assembled above.
	Image result = Image.createImage(buffer, 0, writePos);
	if (allocated) buffer = null;
        return result;
    }

    public final SpriteSheet load(String path) throws IOException {
        // from -1 keeps every frame regardless of id.
        return readFrames(path, -1, -1);
    }

    private SpriteSheet readFrames(String path, int from, int to) throws IOException {
        InputStream is = null;
	DataInputStream dis;
	SpriteFrame tmp;
        SpriteFrame[] old;
	byte[][] frame_cols;
        int i, j, l;
	int data_len;
        int chunks, frame_id;
        int head_len, cols_cnt;
	int frames_cnt, anims_cnt;
	short[] refIds;
	short[] temp_pts, chunks_ids;
        boolean loaded = false;

	writePos = 0; buffer = new byte[1024 * 10]; is = getClass().getResourceAsStream(path);
        if (is != null) {
            dis = new DataInputStream(is);

            // Fixed header fields come first; a header longer than 4 bytes has its remaining bytes
            // skipped.
            head_len = (byte) dis.readByte();
            cols_cnt = (byte) dis.readByte();
            frames_cnt = (short) dis.readShort();
            anims_cnt = (byte) dis.readByte();

            if (head_len > 4) dis.skipBytes(head_len - 4);
	    frames = new SpriteFrame[frames_cnt];
	    // Reference ids of the kept frames; -1 means the frame carries its own image.
            refIds = new short[frames_cnt];
            frame_cols = new byte[cols_cnt][];
            chunks_ids = new short[cols_cnt];
            for (int l2 = 0; l2 < cols_cnt; l2++) {
                // A count byte n gives n + 1 RGB entries, so 15 reads 48 bytes; the short that
                // follows becomes the tRNS count nc.
                frame_cols[l2] = new byte[((dis.readByte() & 255) + 1) * 3]; dis.readFully(frame_cols[l2]);
                chunks_ids[l2] = (short) dis.readShort();
            }

            l = 0;
            for (int k2 = 0; k2 < frames_cnt; k2++) {
                tmp = new SpriteFrame();
                tmp.id = dis.readShort();
                tmp.anchorX = dis.readShort();
                tmp.anchorY = dis.readShort();
                // Stored at l, the kept-frame index, so refIds stays aligned with frames after
                // filtering.
                refIds[l] = dis.readShort();
                // Index into frame_cols and chunks_ids choosing this frame's palette.
                frame_id = (byte) dis.readByte();

                // Only frames whose id lies in [from, to] are kept.
                loaded = (from == -1 || (tmp.id >= from && tmp.id <= to));
                // A frame with its own image reads size and pixel data; a referencing frame
                // instead reads a region within the referenced frame's image.
                if (refIds[l] == -1) {
                    tmp.regionX = 0; tmp.regionY = 0;
                    tmp.width = dis.readShort();
                    tmp.height = dis.readShort();
                    data_len = dis.readInt();
                    if (loaded) {
                        tmp.sheet = buildImage(tmp.width, tmp.height, frame_cols[frame_id], chunks_ids[frame_id], dis, data_len);
                    } else {
                        dis.skipBytes(data_len);
                    }
                } else {
                    tmp.regionX = dis.readShort();
                    tmp.regionY = dis.readShort();
                    tmp.width = dis.readShort();
                    tmp.height = dis.readShort();
                }
                if (loaded) {
                    // For each animation slot, a count byte is followed by count groups of four
                    // shorts, so 3 gives 12 shorts, or 24 bytes skipped below. A count of 0 or
                    // less leaves that slot null.
                    tmp.frameTable = new short[anims_cnt][];
                    for (int k = 0; k < anims_cnt; k++) {
                        chunks = (int) dis.readByte();
                        if (chunks > 0) {
                            temp_pts = new short[(chunks << 2)];
                            i = chunks;
                            for (j = 0; i > 0; i--) {
                                temp_pts[j++] = dis.readShort(); temp_pts[j++] = dis.readShort();
                                temp_pts[j++] = dis.readShort(); temp_pts[j++] = dis.readShort();
                            }
                            tmp.frameTable[k] = temp_pts;
                        }
                    }
                } else {
                    for (int k = 0; k < anims_cnt; k++) {
                        chunks = (int) dis.readByte();
                        dis.skipBytes((chunks << 3));
                    }
                }
                // One byte is discarded, then a length byte and that many bytes are skipped.
                dis.readByte();
                data_len = (byte) dis.readByte();
                dis.skipBytes(data_len);
                if (loaded) {
                    frames[l++] = tmp;
                }
            }
            // When filtering, only the first l slots are filled, so the array is trimmed to them.
            if (from != -1) {
                old = frames;
                frames = new SpriteFrame[l];
                System.arraycopy(old, 0, frames, 0, frames.length);
            }
            // Resolved after all frames are read so a frame may reference one that appears later;
            // the lookup is by id among kept frames.
            i = (frames.length - 1);
            while (i >= 0) {
                if (frames[i] != null && refIds[i] != -1) {
                    tmp = frames[indexOfFrame(refIds[i])];
                    frames[i].sheet = tmp.sheet;
                }
                i--;
            } dis.close();
        }
        // Drops the work buffer so later buildImage calls allocate their own temporary one.
        buffer = null; return this;
    }

    public final void release() {
        if (frames != null) {
            for (int i = frames.length - 1; i >= 0; i--) {
                frames[i].sheet = null;
                if (frames[i].frameTable != null) {
                    for (int j = frames[i].frameTable.length - 1; j >= 0; j--) frames[i].frameTable[j] = null;
		    frames[i].frameTable = null;
		}
            }
            frames = null;
        }
    }

    private int indexOfFrame(int j) {
        // Searches from the end, so with duplicate ids the last match wins; returns -1 when no
        // frame has the id.
        int i = frames.length - 1;
        while ((i >= 0) && frames[i].id != j) i--;
        return i;
    }

    public final void drawFrame(Graphics g, int num, int x, int y, int transform) {
        // Out-of-range indices draw nothing.
        if (num < 0 || num >= frames.length) return;
        SpriteFrame f = frames[num];
        int trans = 0;
        // Bit 0 mirrors horizontally: the anchor is measured from the right edge, so width 20 and
        // anchorX 5 shift x by 14. It maps to drawRegion transform 2, a horizontal mirror.
        if ((transform & 0x01) == 0x0) x -= f.anchorX;
        else {
            x -= (f.width - f.anchorX - 1);
            trans |= 0x02;
        }
        // Bit 1 mirrors vertically the same way, mapped to drawRegion transform 1 (mirror plus
        // 180° rotation), which flips top to bottom.
        if ((transform & 0x02) == 0x0) y -= f.anchorY;
        else {
            y -= (f.height - f.anchorY - 1);
            trans |= 0x01;
        }

        // Draws the sub-rectangle at (regionX, regionY) of size width by height from the
        // shared sheet.
        g.drawRegion(f.sheet, f.regionX, f.regionY, f.width, f.height, trans, x, y, 0);
    }
}
