/*
 * Abstract base for game characters: adds movement, gravity, health and state fields to Sprite,
 * leaves drawing, updating, damage and state changes to subclasses, and gives empty key and
 * attract hooks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor extends Sprite {

	/** Character settings */
	int moveSpeed = 100;

	int jumpSpeed = 5;

	int gravity = 300;

	int state;

	boolean active;

	int frameTime;

	int direction;

	int kind;

	int alert;

	boolean attacking;

	int health = 100;

	int speed;

	public Actor(final Level level, final Image[] images) {
		super(level, images);
	}

	/**
	 * Loads the animation resource and its frame images through Sprite.
	 */
	public Actor(String resURL, String imgURL) {
		super(resURL, imgURL);
	}

	public abstract void draw(final Graphics graphics);

	public abstract void update();

	public abstract void damage(int amount);

	public abstract void setState(int newState);

	/** Only enemies react to a shot landing near them. */
	public void attract(int x, int y) {
	}

	public void onKeyPressed(final int keyCode) {
	}

	public void onKeyReleased(final int keyCode) {
	}
}
