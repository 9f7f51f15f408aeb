/*
 * Draws the current frame of a Level animation at its world position minus the camera, with
 * optional horizontal mirroring, and exposes that frame's collision boxes in world coordinates.
 * animIndex picks a row of level.partIds and frameIndex a frame in it. drawFrame is also what
 * advances the animation, so ended and isEnded change only as frames are drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	private Level level;

	/** Frame image(s). Use this to draw the frame. */
	private Image[] images;

	/**
	 * Row of level.partIds being played.
	 */
	public int animIndex;

	public int frameIndex;

	public int x;

	public int y;

	/**
	 * Unpaused draws spent on the current frame.
	 */
	public int frameTick;

	/**
	 * True only after the draw that wrapped the animation back to frame 0.
	 */
	public boolean ended;

	public boolean mirrored;

	private int frameCount;

	/**
	 * Scratch box reused by collidesWith to avoid allocating per test.
	 */
	private int[] boxBuffer = new int[4];

	public Sprite(final Level theLevel, final Image[] imgs) {
		this.level = theLevel;
		this.images = imgs;
	}

	public Sprite(String resURL, String imgURL) {
		this.level = Level.load(resURL);
		this.images = Level.loadFrames(this.level, imgURL);
	}

	/**
	 * Draws every part listed for the current frame, then advances the animation.
	 */
	public final void drawFrame(Graphics graphics, boolean paused) {
		Image[] images = this.images;
		Level level = this.level;

		final short frameRefIndex = level.partIds[this.animIndex][this.frameIndex];

		int frameX = this.x - Camera.camX;
		int frameY = this.y - Camera.camY;

		boolean mirrorX = mirrored;
		boolean mirrorY = false;

		final Graphics g = graphics;
		final Level level2 = level;
		short partRef;
		int partRefIx;
		int partX;
		int partY;
		int partW;
		int partH;
		int partFx;
		int partFy;
		int swap;
		int transform = 0;

		short[] partRefs = level2.partLists[frameRefIndex];

		int x = 0, y = 0;
		for (int i = 0; i < partRefs.length; i += 4) {
			partRef = partRefs[i];

			partRefIx = partRefs[i + 1];
			partX = partRefs[i + 2];
			partY = partRefs[i + 3];

			partRefIx = level2.frameIndex[partRefIx];
			partW = level2.frameData[(int) partRefIx * 7 + 3];
			partH = level2.frameData[(int) partRefIx * 7 + 4];
			partFx = level2.frameData[(int) partRefIx * 7 + 5];
			partFy = level2.frameData[(int) partRefIx * 7 + 6];

			int transformRef;

			// Mirroring flips bit 0 of the part's transform, so 0 becomes 1 and 4 becomes 5.
			transformRef = mirrorX ? partRef ^ 0x1 : partRef;
			transformRef = mirrorY ? transformRef ^ 0x2 : transformRef;

			// Moves the pivot to where the transform puts it: mirroring a 20-wide part with pivot
			// x 5 gives 20 - 5 - 1 = 14.
			switch (transformRef) {
			case 0:
				transform = 0;
				break;

			case 1:
				partFx = partW - partFx - 1;
				transform = ImageUtil.TRANS_MIRROR;
				break;

			case 2:
				partFy = partH - partFy - 1;
				transform = ImageUtil.TRANS_MIRROR_ROT180;
				break;

			case 3:
				partFx = partW - partFx - 1;
				partFy = partH - partFy - 1;
				transform = ImageUtil.TRANS_ROT180;
				break;

			case 4:
				swap = partFx;
				partFx = partH - partFy - 1;
				partFy = swap;
				transform = ImageUtil.TRANS_ROT90;
				break;

			case 5:
				swap = partFx;
				partFx = partFy;
				partFy = swap;
				transform = ImageUtil.TRANS_MIRROR_ROT270;
				break;

			case 6:
				swap = partFx;
				partFx = partH - partFy - 1;
				partFy = partW - swap - 1;
				transform = ImageUtil.TRANS_MIRROR_ROT90;
				break;

			case 7:
				swap = partFx;
				partFx = partFy;
				partFy = partW - swap - 1;
				transform = ImageUtil.TRANS_ROT270;
				break;
			}

			// Mirrored parts are placed on the opposite side of this.x.
			x = (mirrorX ? frameX - partRefs[i + 2] - partFx : frameX + partRefs[i + 2] - partFx);
			y = (mirrorY ? frameY - partRefs[i + 3] - partFy : frameY + partRefs[i + 3] - partFy);

			// After Level.loadFrames each record has its own image; before, the part is cut from
			// sheet frameData[0] at source (frameData[1], frameData[2]).
			if (level2.loaded) {
				ImageUtil.drawImage(g, images[partRefIx], x, y, Graphics.TOP | Graphics.LEFT, transform);
			} else {
				ImageUtil.drawImageRegion(g, images[level2.frameData[partRefIx * 7]],
						level2.frameData[partRefIx * 7 + 1], level2.frameData[partRefIx * 7 + 2], partW, partH, x, y,
						transform);
			}
		}

		// Drawing while paused or with a dialog open leaves the animation where it is.
		if (paused || GameScreen.dialogOpen)
			return;

		this.frameTick++;

		boolean finished = false;

		// A frame with duration 2 stays for three draws: ticks 1 and 2 pass, tick 3 advances.
		if (this.frameTick > this.level.partFlags[this.animIndex][this.frameIndex]) {
			this.frameIndex++;
			this.frameTick = 0;

			if (this.frameIndex >= this.level.partIds[this.animIndex].length) {
				this.frameIndex = 0;
				finished = true;
			}
		}

		this.ended = finished;
	}

	/**
	 * Already true on the last frame, before ended is set by wrapping.
	 */
	public final boolean isEnded() {
		if (frameIndex >= level.partIds[animIndex].length - 1) {
			return true;
		}

		return false;
	}

	public final int getFrameBoxCount(int partIndex) {
		return Level.getFrameCount(level, animIndex, frameIndex, partIndex);
	}

	public void onFrameChanged(int newAnim, int newFrame) {
	}

	/**
	 * Tests each box of the given part in world coordinates and stops at the first overlap; a part
	 * with no boxes never collides.
	 */
	public final boolean collidesWith(int partIndex, int x, int y, int w, int h) {
		frameCount = getFrameBoxCount(partIndex);

		if (frameCount == 0)
			return false;

		for (int i = 0; i < frameCount; i++) {
			getBox(partIndex, i, boxBuffer);

			if (GameUtils.overlaps(x, y,w,h, boxBuffer[0],boxBuffer[1],boxBuffer[2],boxBuffer[3]))
				return true;
		}

		return false;
	}

	/**
	 * Returns a box in world coordinates. When mirrored, x becomes this.x - x - width: x 4, width
	 * 10 and this.x 100 give 86.
	 */
	public final void getBox(int partIndex, int boxIndex, int[] outBox) {
		final Level level = this.level;

		final int anim = this.animIndex;
		final int frame = this.frameIndex;

		final int x = this.x;
		final int y = this.y;

		final boolean flipX = this.mirrored;
		// flipY is fixed false, so only the two non-flipY branches run.
		final boolean flipY = false;

		short frameRef[] = level.cellFrames[anim][frame][partIndex];
		final int index = boxIndex << 2; // boxIndex*4

		if (flipX) {
			if (flipY) {
				outBox[0] = -frameRef[index] - frameRef[index + 2] + x;
				outBox[1] = -frameRef[index + 1] - frameRef[index + 3] + y;
				outBox[2] = frameRef[index + 2];
				outBox[3] = frameRef[index + 3];
			} else {
				outBox[0] = -frameRef[index] - frameRef[index + 2] + x;
				outBox[1] = frameRef[index + 1] + y;
				outBox[2] = frameRef[index + 2];
				outBox[3] = frameRef[index + 3];
			}
		} else {
			if (flipY) {
				outBox[0] = frameRef[index] + x;
				outBox[1] = -frameRef[index + 1] - frameRef[index + 3] + y;
				outBox[2] = frameRef[index + 2];
				outBox[3] = frameRef[index + 3];
			} else {
				outBox[0] = frameRef[index] + x;
				outBox[1] = frameRef[index + 1] + y;
				outBox[2] = frameRef[index + 2];
				outBox[3] = frameRef[index + 3];
			}
		}
	}
}
