import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for characters: subclasses supply drawing, per-tick update and key handling on top of
 * Sprite animation.
 */
public abstract class Actor extends Sprite {

	int posX;

	int posY;

	/** Character settings */
	int moveSpeed = 100;

	int jumpSpeed = 5;

	int gravity = 300;

	int state;

	boolean active;

	int frameTime;

	int direction;

	public Actor(final Level level, final Image[] images) {
		super(level, images);
	}

	public Actor(String resURL, String imgURL) {
		super(resURL, imgURL);
	}

	public abstract void paint(final Graphics graphics);

	public abstract void update();

	public abstract void onKeyPressed(final int keyCode);

	public abstract void onKeyReleased(final int keyCode);
}
