/*
 * Checks resource loading against files in target/classes. It covers ImageUtil reading named
 * entries out of .pkg packs, Level reading .ct sheets and their frames, and Camera reading a map
 * with its layers, collision boxes and spawn grid.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(MidletRunner.class)
public class LoaderTest {
    @Test
    public void packReadsEntriesByNameAndRefusesWhatItLacks() throws Exception {
        Game.host();
        Image lying = ImageUtil.loadImage("/hero.pkg", "f-2.png");
        assertEquals(34, lying.getWidth());
        assertEquals(12, lying.getHeight());
        // A name the pack lacks, or a file that is not a pack, gives null.
        assertNull(ImageUtil.loadImage("/hero.pkg", "f-9.png"));
        assertNull(ImageUtil.loadImage("/hero.ct", "f-0.png"));

        Image[] images = ImageUtil.loadImages("/hero.pkg", new String[] {"f-2.png", "f-0.png"});
        assertEquals(34, images[0].getWidth());
        assertEquals(36, images[1].getHeight());
        // Images come back in the order asked for; one missing name makes the whole call return
        // null.
        assertNull(ImageUtil.loadImages("/hero.pkg", new String[] {"f-0.png", "f-9.png"}));

        // an entry of 32768 bytes or more, passed over on the way to the one asked for
        byte[] png = Files.readAllBytes(Paths.get("target/classes/break.io"));
        // The file is written in the layout the loader reads: a UTF tag, an entry count, each name
        // with its byte length, then the data in the same order. target/test-classes is on the
        // test loader's path, so /large.pkg resolves.
        DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/large.pkg"));
        out.writeUTF("PKG0");
        out.writeInt(2);
        out.writeUTF("large");
        out.writeInt(40000);
        out.writeUTF("break.png");
        out.writeInt(png.length);
        out.write(new byte[40000]);
        out.write(png);
        out.close();
        // Only the second entry is asked for, so the 40000 zero bytes before it must be skipped.
        Image label = ImageUtil.loadImages("/large.pkg", new String[] {"break.png"})[0];
        assertEquals(Image.createImage(png, 0, png.length).getWidth(), label.getWidth());
    }

    @Test
    public void sheetLoadsItsAnimationsBoxesAndFrames() {
        Game.host();
        Level hero = Level.load("/hero.ct");
        assertEquals(43, hero.partIds.length);
        Image[] frames = Level.loadFrames(hero, "/hero.pkg");
        assertTrue(hero.loaded);
        assertEquals(20, hero.frameData[3]);
        assertEquals(36, frames[0].getHeight());
        Sprite s = new Sprite(hero, frames);
        s.x = 100;
        s.y = 200;
        s.animIndex = 4;
        assertEquals(1, s.getFrameBoxCount(0));
        // With the sprite at 100,200 on animation 4, the point 95,195 hits with first argument 0,
        // while 95,170 misses with 0 and hits with 1.
        assertTrue(s.collidesWith(0, 95, 195, 2, 2));
        assertFalse(s.collidesWith(0, 95, 170, 2, 2));
        assertTrue(s.collidesWith(1, 95, 170, 2, 2));
        assertEquals(0, s.getFrameBoxCount(5));
        assertEquals(27, Level.load("/enemy.ct").partIds.length);
        assertEquals(27, Level.load("/enemy2.ct").partIds.length);
        assertNull(Level.load("/hero.pkg"));
        assertNull(Level.load("/none.ct"));
    }

    @Test
    public void mapLoadsItsLayersCollisionAndSpawnGrid() throws Exception {
        Game.level(0);
        // tileMap is private to GameScreen, so it is read through reflection.
        Camera map = (Camera) Game.field(GameScreen.class, "tileMap");
        assertEquals(3, map.layers.length);
        assertEquals(16, Camera.tileW);
        assertEquals(30, Camera.mapCols);
        assertEquals(60, Camera.mapRows);
        // the spawn grid: the player's cell and a soldier's
        assertEquals(99, map.layers[2].tileIds[57][15]);
        assertEquals(10, map.layers[2].tileIds[24][7]);
        // layer 1: a tile object each for the 176 border, 32 wall and 50 cover cells
        assertEquals(258, ((java.util.Vector) Game.field(GameScreen.class, "effects")).size());
        // A hit records the box it met in hitX and hitW, here 176 and 128.
        assertTrue(Camera.hits(176, 768, 1, 1, 0));
        assertEquals(176, Camera.hitX);
        assertEquals(128, Camera.hitW);
        assertTrue(Camera.hits(200, 800, 1, 1, 2));
        assertFalse(Camera.hits(200, 800, 1, 1, 0));
        assertTrue(Camera.hits(200, 20, 1, 1, 3));
        assertFalse(Camera.hits(200, 20, 1, 1, 15));

        // Loading /1.map with a sheet file as its collision data still gives three layers and 50
        // rows.
        Camera broken = new Camera();
        broken.load("/1.map", "/hero.ct");
        assertEquals(3, broken.layers.length);
        assertEquals(50, Camera.mapRows);
        // a collision file of another kind is not read: the lists before it stay
        assertTrue(Camera.hits(176, 768, 1, 1, 0));
    }
}
