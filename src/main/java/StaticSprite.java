/*
 * A Sprite whose paintSprite is empty, so that call paints nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StaticSprite extends Sprite {
    public StaticSprite(Level m, Image[] frameStrip) {
        super(m, frameStrip);
    }

    public void paintSprite(Graphics g){

    }
}
