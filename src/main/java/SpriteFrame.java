/*
 * Places one static image in the level from an int record and paints it relative to the camera
 * when it is in view. The record holds the frame index, x, bottom y, width, height and a transform
 * selector. The constructor resolves the image and position once, and paintSprite culls against
 * the camera before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame extends StaticSprite {
	private int frameInfo[];

	private Image frameImage;

	public SpriteFrame(Level v, Image[] animGroup, int[] frameInfoIn, Image[] frameTable) {
		super(null,null);
	
		frameInfo = frameInfoIn;

		// frameInfo[0] indexes frameTable, so it must lie within that array's bounds.
		frameImage = frameTable[frameInfo[0]];
		
		x = frameInfo[1];
		y = frameInfo[2];
	} /* constructor */

	public final void paintSprite(Graphics g)
	{
		// The view test uses y minus height as the top edge, because y is the frame's bottom.
		if (Camera.inView(frameInfo[1], frameInfo[2] - frameInfo[4], frameInfo[3], frameInfo[4]) ) {
			GameUtils.resetClip(g);
			// Selector 0 draws the image as is, 1 mirrors it, 2 flips it vertically and 3 rotates
			// it 180 degrees; any other value draws nothing.
			switch (frameInfo[5]) {
				case 0:
                    				// Anchored at BOTTOM|LEFT, so y is the frame's bottom edge.
                    				ImageUtil.drawImage(g, frameImage, frameInfo[1] -Camera.camX, frameInfo[2] -Camera.camY, Graphics.BOTTOM | Graphics.LEFT, 0);
					break;
				case 1:
					ImageUtil.drawImage(g, frameImage, frameInfo[1] -Camera.camX, frameInfo[2] -Camera.camY, Graphics.BOTTOM | Graphics.LEFT, ImageUtil.TRANS_MIRROR);
					break;
				case 2:
					ImageUtil.drawImage(g, frameImage, frameInfo[1] -Camera.camX, frameInfo[2] -Camera.camY, Graphics.BOTTOM | Graphics.LEFT, ImageUtil.TRANS_MIRROR_ROT180);
					break;
				case 3:
					ImageUtil.drawImage(g, frameImage, frameInfo[1] -Camera.camX, frameInfo[2] -Camera.camY, Graphics.BOTTOM | Graphics.LEFT, ImageUtil.TRANS_ROT180);
					break;
			}
		}
	} /* paintSprite */
} /* class SpriteFrame */
