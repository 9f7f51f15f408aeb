/*
 * Checks wrapText against the default font, and the bits that keyPressed, keyReleased and
 * keyRepeated set in tapped and pressedKeys, with each Game.frames call clearing the presses.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class GameUtilsTest {
    @Test
    public void wrapTextBreaksBetweenCharactersIntoLinesThatFit() {
        // Only the host MIDlet is made; wrapping needs the font but no level.
        Game.host();
        String text = "东方，我们的情报是这个区域有可疑人员活动迹象，你的任务是对此地进行深入搜索。";
        String[] lines = GameUtils.wrapText(text, 100);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(GameUtils.stringWidth(lines[i]) <= 100);
            if (i < lines.length - 1) {
                // Adding the next line's first character must overflow 100, so each break comes as
                // late as it can.
                assertTrue(GameUtils.stringWidth(lines[i] + lines[i + 1].charAt(0)) > 100);
            }
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
        assertEquals(1, GameUtils.wrapText("好的", 100).length);
    }

    @Test
    public void heldKeysMoveAndPressedKeysActOnce() {
        Game.level(0);
        GameUtils app = GameUtils.app;
        app.keyPressed(Canvas.KEY_NUM2);
        assertTrue(GameUtils.up());
        assertFalse(GameUtils.confirmPressed());
        app.keyPressed(app.getKeyCode(Canvas.RIGHT));
        assertTrue(GameUtils.right());
        app.keyReleased(Canvas.KEY_NUM2);
        assertFalse(GameUtils.up());
        assertTrue(GameUtils.right());
        app.keyPressed(Canvas.KEY_NUM5);
        assertTrue(GameUtils.confirmPressed());
        assertFalse(GameUtils.backPressed());
        // A frame clears pressedKeys but not tapped, so confirm goes off while right stays held.
        Game.frames(1);
        assertFalse(GameUtils.confirmPressed());
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        assertTrue(GameUtils.confirmPressed());
        app.keyPressed(Canvas.KEY_POUND);
        assertTrue(GameUtils.backPressed());
        Game.frames(1);
        // After the frame has cleared it, a repeat of # sets back again.
        app.keyRepeated(Canvas.KEY_POUND);
        assertTrue(GameUtils.backPressed());
        app.keyPressed(Canvas.KEY_NUM4);
        app.keyPressed(Canvas.KEY_NUM8);
        app.keyPressed(Canvas.KEY_NUM6);
        assertTrue(GameUtils.left() && GameUtils.down());
    }
}
