/*
 * Parses a packed frame-set stream into MIDP images plus per-frame boxes, anchors and grids, then
 * draws frames by signed 1-based number. The constructor reads a header, a list of global chunks,
 * then one record per frame. Each frame's image bytes are rebuilt into a complete PNG using the
 * stored signature, end chunk and any shared extra chunks. When a tile size chunk is present, only
 * frame 0 carries image data and every frame is then cropped from that sheet. frameBounds and
 * drawFrame read the boxes and images filled here, so they rely on the constructor having
 * finished.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ChunkReader {
	/**
	 * Written before every rebuilt image, since the stream stores image data without it.
	 */
	private static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
	/**
	 * Appended after every rebuilt image; the stream omits it as well.
	 */
	private static final byte[] pngEndChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	private Image[] images = null;
	/**
	 * Whole-frame box {x, y, width, height}: x and y are 0 and the size comes from the header. It
	 * is used for any frame without its own box.
	 */
	short[] bounds = null;
	/**
	 * Per-frame box in the same layout, or null when a frame has no offset and its image matches
	 * bounds.
	 */
	private short[][] frameBoxes = null;
	/**
	 * Allocated on the first anchor; each entry is the frame's own anchor or the default from a
	 * global type 1 chunk.
	 */
	private short[][] frameAnchors = null;
	/**
	 * Payloads of the type -1 chunk, parallel to auxIndexes; an entry with length 0 is stored as
	 * null.
	 */
	byte[][] auxData = null;
	private byte[] auxIndexes = null;
	private short[][] gridCells = null;
	private short[][][] frameGrids = null;
	int frameCount = 0;
	/**
	 * Tile width and height from a type 3 chunk; reset to null once the frames are cut from the
	 * sheet.
	 */
	private short[] tileSize = null;

	ChunkReader(InputStream stream) {
		try {
			DataInputStream data = new DataInputStream(stream);
			// Header: a frame count byte, then width and height as unsigned 16-bit values.
			this.frameCount = data.readUnsignedByte();
			this.bounds = new short[4];
			this.bounds[0] = 0;
			this.bounds[1] = 0;
			this.bounds[2] = (short)data.readUnsignedShort();
			this.bounds[3] = (short)data.readUnsignedShort();
			short[] defaultAnchor = null;
			byte[] extraChunks = null;

			int chunkCount = data.readUnsignedByte();
			for(int chunk = 0; chunk < chunkCount; ++chunk) {
				// Negative chunk types carry a 16-bit length, the others an 8-bit one
				byte type;
				int length;
				if ((type = (byte)stream.read()) < 0) {
					length = data.readUnsignedShort();
				} else {
					length = data.readUnsignedByte();
				}

				switch(type) {
				// Kept and copied into every rebuilt PNG, right after its 25 header bytes.
				case -2:
					extraChunks = new byte[length];
					data.readFully(extraChunks, 0, extraChunks.length);
					break;
				case -1: {
					// Body: a count, then for each entry an index byte, a length byte and that
					// many bytes.
					int auxCount = data.readUnsignedByte();
					this.auxIndexes = new byte[auxCount];
					this.auxData = new byte[auxCount][];

					for(int j = 0; j < auxCount; ++j) {
						this.auxIndexes[j] = (byte)data.readUnsignedByte();
						int auxLength;
						if ((auxLength = data.readUnsignedByte()) > 0) {
							this.auxData[j] = new byte[auxLength];
							data.readFully(this.auxData[j], 0, this.auxData[j].length);
						} else {
							this.auxData[j] = null;
						}
					}

					break;
				}
				case 1:
					// Reads four bytes whatever the declared length; frames without their own type
					// 1 chunk fall back to this anchor.
					defaultAnchor = new short[]{(short)data.readUnsignedByte(), (short)data.readUnsignedByte(), (short)data.readUnsignedByte(), (short)data.readUnsignedByte()};
					break;
				case 2:
					// Two unsigned bytes per cell, so a length of 6 yields 3 cells.
					this.gridCells = new short[length / 2][2];

					for(int j = 0; j < this.gridCells.length; ++j) {
						this.gridCells[j][0] = (short)data.readUnsignedByte();
						this.gridCells[j][1] = (short)data.readUnsignedByte();
					}

					break;
				case 3:
					this.tileSize = new short[2];
					this.tileSize[0] = (short)data.readUnsignedByte();
					this.tileSize[1] = (short)data.readUnsignedByte();
					break;
				// Consumes no body bytes, so the stream stays aligned only when such a chunk has
				// length 0.
				case 5:
					break;
				default:
					data.skip(length);
				}
			}

			this.images = new Image[this.frameCount];
			this.frameBoxes = new short[this.frameCount][];

			for(int frame = 0; frame < this.frameBoxes.length; ++frame) {
				this.frameBoxes[frame] = null;
			}

			for(int frame = 0; frame < this.frameCount; ++frame) {
				// Per frame: x and y offset bytes. A nonzero pair creates a box whose size is
				// still 0 and is filled in later.
				short offsetX = (short)data.readUnsignedByte();
				short offsetY = (short)data.readUnsignedByte();
				if ((offsetX | offsetY) != 0) {
					this.frameBoxes[frame] = new short[]{offsetX, offsetY, 0, 0};
				}

				short[] anchor = null;
				int frameChunkCount = data.readUnsignedByte();

				for(int chunk = 0; chunk < frameChunkCount; ++chunk) {
					byte type;
					int length;
					if ((type = (byte)stream.read()) < 0) {
						length = data.readUnsignedShort();
					} else {
						length = data.readUnsignedByte();
					}

					switch(type) {
					// A frame's own anchor overrides the default.
					case 1:
						anchor = new short[]{(short)data.readUnsignedByte(), (short)data.readUnsignedByte(), (short)data.readUnsignedByte(), (short)data.readUnsignedByte()};
						break;
					case 2: {
						short[][] grid = new short[length / 2][2];

						for(int j = 0; j < grid.length; ++j) {
							grid[j][0] = (short)data.readUnsignedByte();
							grid[j][1] = (short)data.readUnsignedByte();
						}

						if (this.frameGrids == null) {
							this.frameGrids = new short[this.frameCount][][];

							for(int j = 0; j < this.frameGrids.length; ++j) {
								this.frameGrids[frame] = null;
							}
						}

						this.frameGrids[frame] = grid;
						break;
					}
					// Gives the frame's width and height. Without a tile sheet, these are later
					// replaced by the decoded image's size whenever a box exists.
					case 4: {
						short width = (short)data.readUnsignedByte();
						short height = (short)data.readUnsignedByte();
						if (this.frameBoxes[frame] == null) {
							this.frameBoxes[frame] = new short[]{0, 0, width, height};
						} else {
							this.frameBoxes[frame][2] = width;
							this.frameBoxes[frame][3] = height;
						}

						break;
					}
					default:
						data.skip(length);
					}
				}

				if (anchor != null || defaultAnchor != null) {
					if (this.frameAnchors == null) {
						this.frameAnchors = new short[this.frameCount][];

						for(int j = 0; j < this.frameCount; ++j) {
							this.frameAnchors[j] = null;
						}
					}

					this.frameAnchors[frame] = anchor != null ? anchor : defaultAnchor;
				}

				// With a tile sheet, only frame 0 has image data in the stream; later frames carry
				// just offsets and chunks.
				if (this.tileSize == null || frame == 0) {
					// Rebuild the PNG: signature, 25-byte header chunk, shared chunks, remaining data, end chunk
					int dataLength = data.readInt();
					byte[] png = new byte[dataLength + pngSignature.length + pngEndChunk.length + (extraChunks != null ? extraChunks.length : 0)];
					System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
					int offset = 0;
					offset += pngSignature.length;
					data.readFully(png, offset, 25);
					offset += 25;
					if (extraChunks != null) {
						System.arraycopy(extraChunks, 0, png, offset, extraChunks.length);
						offset += extraChunks.length;
					}

					data.readFully(png, offset, dataLength - 25);
					offset += dataLength - 25;
					System.arraycopy(pngEndChunk, 0, png, offset, pngEndChunk.length);
					this.images[frame] = Image.createImage(png, 0, png.length);
					// A box is kept or made only when the frame had offsets or a box, or its image
					// size differs from bounds. Its size is then set to the image's real size,
					// overriding a type 4 size.
					if (this.tileSize == null && (this.frameBoxes[frame] != null || this.images[frame].getWidth() != this.bounds[2] || this.images[frame].getHeight() != this.bounds[3])) {
						if (this.frameBoxes[frame] == null) {
							this.frameBoxes[frame] = new short[]{0, 0, (short)this.images[frame].getWidth(), (short)this.images[frame].getHeight()};
						} else {
							this.frameBoxes[frame][2] = (short)this.images[frame].getWidth();
							this.frameBoxes[frame][3] = (short)this.images[frame].getHeight();
						}
					}
				}
			}

			if (this.tileSize != null) {
				// Cut every frame out of the single tile sheet
				Image sheet = this.images[0];

				// The sheet is held apart because images[0] is replaced by its own crop in the
				// first pass. Frames run row by row: a 64-wide sheet with 16x16 tiles has 4
				// columns, so frame 5 starts at (16, 16). The crop size comes from the frame's
				// box, so each frame needs a box sized by a type 4 chunk.
				for(int frame = 0; frame < this.frameCount; ++frame) {
					int columns = sheet.getWidth() / this.tileSize[0];
					int sourceX = frame % columns * this.tileSize[0];
					int sourceY = frame / columns * this.tileSize[1];
					this.images[frame] = Image.createImage(sheet, sourceX, sourceY, this.frameBoxes[frame][2], this.frameBoxes[frame][3], 0);
				}

				// Cleared so that drawFrame treats every frame as a standalone image.
				this.tileSize = null;
			}
		} catch (Throwable t) {
			// rethrow always throws; the outer throw only gives the constructor an ending path.
			// Any parse or image failure leaves the caller with no reader.
			throw rethrow(t);
		}

	}

	/**
	 * Frame numbers are 1-based and signed: 0 yields a fresh empty box, and -3 maps to the same
	 * index 2 as 3. The stored array itself is returned, so callers that write into it change the
	 * reader.
	 */
	final short[] frameBounds(int frame) {
		if (frame == 0) {
			return new short[]{0, 0, 0, 0};
		} else {
			if (frame < 0) {
				frame = -frame;
			}

			--frame;
			short[] box;
			if (this.frameBoxes != null && (box = this.frameBoxes[frame]) != null) {
				return box;
			} else {
				return this.bounds;
			}
		}
	}

	/**
	 * Draws a frame at (x, y) relative to the whole-frame box; frame 0 draws nothing.
	 */
	final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
		if (frame != 0) {
			short[] box = this.frameBounds(frame);
			int index;
			// Only transforms 0 and 2 are swapped here; any other transform passes through
			// unchanged.
			if (frame < 0) {
				// Negative frame numbers toggle mirroring
				if (transform == 2) {
					transform = 0;
				} else if (transform == 0) {
					transform = 2;
				}

				index = -frame - 1;
			} else {
				index = frame - 1;
			}

			if (this.tileSize == null) {
				if (transform != 0) {
					// Mirrored frames are placed by reflecting their box across the whole-frame
					// width. With a bounds width of 40, a box x of 5 and a width of 10, the frame
					// is drawn at x + 25.
					g.drawRegion(this.images[index], 0, 0, box[2], box[3], transform, x + (this.bounds[2] - (box[0] + box[2])), y + box[1], 0);
				} else {
					g.drawImage(this.images[index], x + box[0], y + box[1], 0);
				}
			} else {
				int columns = this.images[0].getWidth() / this.tileSize[0];
				int sourceX = index % columns * this.tileSize[0];
				int sourceY = index / columns * this.tileSize[1];
				int drawTransform = 0;
				int drawX;
				if (transform != 0) {
					drawX = x + (this.bounds[2] - (box[0] + box[2]));
					drawTransform = transform;
				} else {
					drawX = x + box[0];
				}

				g.drawRegion(this.images[0], sourceX, sourceY, box[2], box[3], drawTransform, drawX, y + box[1], 0);
			}
		}

	}

	// Passes checked I/O exceptions on without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast targets an erased type variable, so nothing is checked and the original
		// throwable is thrown as is.
		throw (T) thrown;
	}
}
