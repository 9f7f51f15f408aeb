/*
 * Loads a tile map and a separate collision file, keeps the camera's top-left corner in static
 * fields, and answers overlap and visibility queries against collision rectangles. load parses
 * every layer, then the collision rectangles, then takes tile and map size from layer 0; follow
 * depends on those statics, so load must run first. Camera position, collision data and the hit
 * scratch fields are static and shared with Sprite and other callers. A TileLayer given its images
 * through loadTiles cuts them into frames and registers each non-empty cell with GameScreen as a
 * SpriteFrame effect.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
	// tile map
	private byte layerCount = 0;

	public TileLayer[] layers = null;

	// collision
	private static short[][] blockRects = null;

	// hit area and offset
	static int hitX, hitY, hitW, hitH;

	/**
	 * mapCols comes from layer 0's rows and mapRows from its cols, because the first tileIds index
	 * runs vertically and the second horizontally, as buildTiles places them.
	 */
	static int mapCols, mapRows;

	static int tileW, tileH;

	static int camX, camY; // top-left corner of camera

	/**
	 * Fixed at 240 by the constructor; inView uses the literals 240 and 320, so both must change
	 * together.
	 */
	private static int screenW;

	private static int screenH;

	private int viewW = 0, viewH = 0;

	public Camera() {
		screenW = 240;
		screenH = 320;
	}

	/**
	 * Requires at least one layer, since tile and map sizes are read from layer 0 after both files
	 * are parsed.
	 */
	public final void load(final String mapFile, final String collisionFile) {
		final DataInputStream din = new DataInputStream(GameUtils.openStream(new Object().getClass(), mapFile));
		try {
			String fileSignature = din.readUTF();

			if (fileSignature.equals("MAP2DV1.0.0")) {
				din.readUTF();
				this.layerCount = din.readByte();
				this.layers = new TileLayer[this.layerCount];

				for (int i = 0; i < this.layerCount; i++) {
					this.layers[i] = new TileLayer();

					// High nibble is the kind, low nibble the index width: 0x31 gives kind 3 and
					// bitDepth 1.
					byte temp = din.readByte();
					this.layers[i].kind = (byte) (temp >>> 4);
					this.layers[i].bitDepth = (byte) (temp & 0x0F);

					this.layers[i].frameCount = din.readShort();
					this.layers[i].frameIds = new short[this.layers[i].frameCount];

					for (int j = 0; j < this.layers[i].frameCount; j++) {
						this.layers[i].frameIds[j] = din.readShort();
					}

					this.layers[i].offsetX = din.readShort();
					this.layers[i].offsetY = din.readShort();
					this.layers[i].cols = din.readShort();
					this.layers[i].rows = din.readShort();
					this.layers[i].frameW = din.readShort();
					this.layers[i].frameH = din.readShort();

					// Kind 3 stores one signed byte per cell and no flags; subtracting one turns a
					// stored 0 into -1, the empty marker buildTiles skips.
					if (this.layers[i].kind == 3) {
						this.layers[i].tileIds = new int[this.layers[i].cols][this.layers[i].rows];

						// Cells arrive last column and last row first, so the loops count down.
						for (int j = this.layers[i].cols - 1; j >= 0; j--) {
							for (int k = this.layers[i].rows - 1; k >= 0; k--) {
								byte tileIndex = din.readByte();
								this.layers[i].tileIds[j][k] = tileIndex;
								this.layers[i].tileIds[j][k]--;
							}
						}
					} else {
						this.layers[i].flags = new byte[this.layers[i].cols][this.layers[i].rows];
						this.layers[i].tileIds = new int[this.layers[i].cols][this.layers[i].rows];

						short tempShort;
						int tempInt;
						// tile index width: 0 = byte, 1 = short, 2 = int
						switch (this.layers[i].bitDepth) {
						case 0:
							for (int j = this.layers[i].cols - 1; j >= 0; j--) {
								for (int k = this.layers[i].rows - 1; k >= 0; k--) {
									byte tileIndex = din.readByte();

									this.layers[i].flags[j][k] = (byte) (tileIndex >>> 6 & 0x03);
									this.layers[i].tileIds[j][k] = tileIndex & 0x3f;
									this.layers[i].tileIds[j][k]--;
								}
							}
							break;

						case 1:
							for (int j = this.layers[i].cols - 1; j >= 0; j--) {
								for (int k = this.layers[i].rows - 1; k >= 0; k--) {
									tempShort = din.readShort();

									this.layers[i].flags[j][k] = (byte) (tempShort >>> 14 & 0x03);
									this.layers[i].tileIds[j][k] = tempShort & 0x3fff;
									this.layers[i].tileIds[j][k]--;
								}
							}
							break;

						case 2:
							for (int j = this.layers[i].cols - 1; j >= 0; j--) {
								for (int k = this.layers[i].rows - 1; k >= 0; k--) {
									tempInt = din.readInt();

									this.layers[i].flags[j][k] = (byte) (tempInt >>> 30 & 0x03);
									this.layers[i].tileIds[j][k] = tempInt & 0x3fffffff;
									this.layers[i].tileIds[j][k]--;
								}
							}
							break;
						}
					}
				}

				din.close();
				System.gc();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { din.close(); } catch (Exception ex) {}
		}

		loadCollision(collisionFile);

		tileW = (int) this.layers[0].frameW;
		tileH = (int) this.layers[0].frameH;
		mapCols = (int) this.layers[0].rows;
		mapRows = (int) this.layers[0].cols;

		// Rounds the view up to whole tiles plus one spare: screen 240 with 32-pixel tiles gives
		// 240 + 16 = 256, then 256 / 32 * 32 + 32 = 288.
		this.viewW = (int) screenW + screenW % tileW;
		this.viewW = this.viewW / tileW * tileW + tileW;
		this.viewH = (int) screenH + screenH % tileH;
		this.viewH = this.viewH / tileH * tileH + tileH;
	}

	/**
	 * Keeps the view inside the map: 50 columns of 16 pixels give a limit of 800 - 240 = 560, so
	 * 600 becomes 560 and -10 becomes 0. The upper limit is applied last, so a map narrower than
	 * the screen gives a negative corner.
	 */
	public static void follow(int cam_x, int cam_y) {
		camX = cam_x;
		camY = cam_y;

		camX = (camX >= 0 ? camX : 0);
		camX = (camX > mapCols * tileW - screenW ? mapCols * tileW - screenW : camX);

		camY = (camY >= 0 ? camY : (0));
		camY = (camY > mapRows * tileH - screenH ? mapRows * tileH - screenH : camY);
	}

	/**
	 * Same signature as the map file but without the extra string; each layer holds a block count
	 * then four shorts per block. blockRects is replaced only when the signature matches.
	 */
	private static void loadCollision(String file) {
		final DataInputStream din = new DataInputStream(file.getClass().getResourceAsStream(file));

		try {
			String fileSignature = din.readUTF();
			if (fileSignature.equals("MAP2DV1.0.0")) {
				int num_layer = din.readByte();

				int i, j;
				int col = 0, row = 0;
				short num_block;

				blockRects = new short[num_layer][];
				for (i = 0; i < num_layer; i++) {
					num_block = din.readShort();
					int arrLen = num_block << 2;
					blockRects[i] = new short[arrLen];
					for (j = 0; j < arrLen; j++) {
						blockRects[i][j] = din.readShort();
					}
				}

				din.close();
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { din.close(); } catch (Exception ex) {}
		}
	}

	public static boolean hits(int pixelX, int pixelY, int w, int h, int level) {
		if (blockRects == null)
			return false;

		try {
			// Returns on the first overlapping rectangle; a bad layer index or any other exception
			// yields false.
			for (int i = 0; i < blockRects[level].length; i += 4) {
				hitX = blockRects[level][i];
				hitY = blockRects[level][i + 1];
				hitW = blockRects[level][i + 2];
				hitH = blockRects[level][i + 3];

				if (GameUtils.overlaps(pixelX, pixelY, w,h, hitX, hitY, hitW, hitH))
					return true;
			}

			return false;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Scans collision layer 0 for a rectangle that is on screen, overlaps a 100-by-100 box around
	 * the player and contains the point (x, y): a player at (200, 300) gives a box spanning x 150
	 * to 250 and y 230 to 330.
	 */
	public static boolean hitsPlayerArea(int x, int y, int w, int h, int level) {
		if (blockRects == null)
			return false;

		try {
			for (int i = 0; i < blockRects[0].length; i += 4) {
				hitX = blockRects[0][i];
				hitY = blockRects[0][i + 1];
				hitW = blockRects[0][i + 2];
				hitH = blockRects[0][i + 3];

				if (inView(hitX, hitY, hitW, hitH))
					if (GameUtils.overlaps(hitX, hitY, hitW, hitH, GameScreen.player.x
                            - 50, GameScreen.player.y - 20 - 50,
									100, 100))
						if (GameUtils.overlaps( x, y,1,1, hitX, hitY, hitW, hitH))
							return true;
			}

		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	public static void paintBackground(final Graphics graphics) {
		GameUtils.fillBackground(graphics, 0xFAC46D);
	}

	/**
	 * Shifts into screen coordinates and reports whether the rectangle touches the screen, edges
	 * included: a 10-wide box ending exactly at camX counts as visible.
	 */
	public static boolean inView(int x, int y, int w, int h) {
		x -= camX;
		y -= camY;

		return x + w >= 0 && x <= 240 && y + h >= 0 && y <= 320;
	}

	final class TileLayer {
		/** Layer kind and index width. */
		public byte kind = 0;

		public byte bitDepth = 0;

		/** Number of tile image files. */
		public short frameCount = 0; // Also equal to length of frameIds.

		/** The ids of the tile image files. */
		public short[] frameIds = null;

		/** Position (in tiles) of the top-left corner of the TileLayer. */
		public short offsetX = 0;

		public short offsetY = 0;

		/** Size of the TileLayer in tiles. */
		public short cols = 0;

		public short rows = 0;

		/** Size of tiles. */
		public short frameW = 0;

		public short frameH = 0;

		public byte[][] flags = null;

		public int[][] tileIds = null;

		private Image[] frames = null;

		private int[][] frameRef;

		public TileLayer() {
		}

		/**
		 * Needs frames from loadFrames and flags, which load fills only for kinds other than 3.
		 * Each non-empty cell becomes {frame index, x, y, width, height, flags}: cell [2][3] with
		 * zero offsets and 16-pixel tiles gives x 48, y 48. An all-empty layer leaves frameRef
		 * null and adds no effects.
		 */
		private void buildTiles() {
			frameRef = null;
			Vector frameVector = new Vector(10, 5);

			int frameIdx;
			for (int i = 0; i <= cols - 1; i++) {
				for (int j = 0; j <= rows - 1; j++) {

					if (tileIds[i][j] == -1)
						continue;

					frameIdx = indexOfId(tileIds[i][j]);
					frameVector.addElement(new int[] { frameIdx, (j + offsetY) * frameW, (i + offsetX + 1) * frameH,
							frames[frameIdx].getWidth(), frames[frameIdx].getHeight(), flags[i][j] });

				}
			}

			if (frameVector.isEmpty())
				return;

			frameRef = new int[frameVector.size()][];
			frameVector.copyInto(frameRef);

			for (int i = 0; i < frameRef.length; i++) {
				GameScreen.addEffect(new SpriteFrame(null, null, frameRef[i], frames));
			}

		}

		/**
		 * For kind 2 each image is a frame as is. Otherwise each frame id needs one sheet holding
		 * exactly frameIds[i] tiles, cut row by row: a 64x32 sheet of 16x16 tiles yields 8. A
		 * mismatch stops early and leaves later frames null.
		 */
		private void loadFrames(String root, String[] paths) {
			final Image[] images = new Image[paths.length];

			for (int i = 0; i < paths.length; i++) {
				images[i] = ImageUtil.loadImage(root, paths[i]);
			}

			TileLayer layer = this;

			if (layer.kind == 2) {
				// Each image is used as a frame as it is.
				layer.frames = new Image[images.length];

				for (int i = 0; i < layer.frames.length; i++) {
					layer.frames[i] = images[i];
				}

				return;
			}

			if (images.length != layer.frameCount) {
				// Can't associate source images with frame ids.
				return;
			}

			// Extract all the frames...
			int numTiles, tileIdx;
			int sourceW, sourceH;

			// (1) Count tiles:
			tileIdx = 0;
			for (int i = 0; i < layer.frameCount; i++) {
				tileIdx += layer.frameIds[i];
			}

			// (2) Fill array
			layer.frames = new Image[tileIdx];

			tileIdx = 0;
			for (int i = 0; i < layer.frameCount; i++) {
				sourceH = images[i].getHeight();
				sourceW = images[i].getWidth();

				numTiles = sourceH / layer.frameH * (sourceW / layer.frameW);
				if (numTiles != layer.frameIds[i])
					return;

				for (int y = 0; y < sourceH / layer.frameH; y++) {
					for (int x = 0; x < sourceW / layer.frameW; x++) {
						layer.frames[tileIdx] = Image.createImage(images[i], x * layer.frameW, y * layer.frameH,
								layer.frameW, layer.frameH, 0);
						tileIdx++;
					}
				}
			}
		}

		public final void loadTiles(String path) {
			String[] nameList = new String[frameIds.length];

			for (int i = 0; i < nameList.length; i++) {
				nameList[i] = frameIds[i] + ".png";
			}

			loadFrames(path, nameList);
			buildTiles();
		}

		/**
		 * Linear search; an id not in frameIds maps to 0, the first frame.
		 */
		private int indexOfId(int id) {
			for (int i = 0; i < frameIds.length; i++) {
				if (id == frameIds[i]) {
					return i;
				}
			}

			return 0;
		}
	}
}
