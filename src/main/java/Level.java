/*
 * Parses a binary animation resource into flat short arrays that Sprite reads while drawing and
 * hit-testing: frame records of seven shorts, part lists placing frames, and per-animation frame
 * data giving each frame's part list, duration and collision boxes. load reads them in that order
 * and inverts the frame id table at the end. loadFrames, called after a successful load, loads one
 * image per frame record and switches drawing to whole images.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * Chooses how the two pivot values of each frame record are filled.
     */
    private byte animType;
    public boolean loaded;
    private int frameTotal;

    /**
     * Seven shorts per record: image index, source x, source y, width, height, pivot x, pivot y.
     */
    public short[] frameData;
    private short[] frameIdsRaw;
    /**
     * After load, maps a frame id to its record position.
     */
    public short[] frameIndex;
    /**
     * Per entry, groups of four shorts: transform, frame id, x offset, y offset.
     */
    public short[][] partLists;
    /**
     * Collision boxes per animation, frame and part, four shorts each: x, y, width, height.
     */
    public short[][][][] cellFrames;
    /**
     * Per animation, the partLists entry each frame draws.
     */
    public short[][] partIds;
    /**
     * Per animation, each frame's duration, compared against Sprite.frameTick.
     */
    public short[][] partFlags;

    public static Level load(String fileName) {
        Level level = new Level();
        DataInputStream din = null;

        try {
            din = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));

            if (!din.readUTF().equals("CartoonEditV1.0.0"))
                return null;

            din.readByte();
            short frameCount = din.readShort();
            level.animType = din.readByte();

            level.frameTotal = frameCount;
            level.frameIndex = new short[frameCount];
            level.frameData = new short[frameCount * 7];

            int idx = 0;
            // The flag picks the frame id width: true for shorts, false for unsigned bytes.
            if (din.readBoolean()) {
                for (int i = 0; i < frameCount; i++) {
                    level.frameIndex[i] = din.readShort();
                    level.frameData[idx] = (short) (din.readByte() & 0xFF);
                    level.frameData[idx + 1] = din.readShort();
                    level.frameData[idx + 2] = din.readShort();
                    level.frameData[idx + 3] = din.readShort();
                    level.frameData[idx + 4] = din.readShort();

                    // Types 0 and 5 read both pivot values, 1 leaves them 0, 2 copies width into
                    // pivot x, 4 copies height into pivot y, and 3 falls through to do both: width
                    // 20 and height 30 give pivot (20, 30).
                    switch (level.animType) {
                        case 0:
                        case 5:
                            level.frameData[idx + 5] = din.readShort();
                            level.frameData[idx + 6] = din.readShort();
                            break;
                        case 1:
                            break;
                        case 2:
                            level.frameData[idx + 5] = level.frameData[idx + 3];
                            break;
                        case 3:
                            level.frameData[idx + 5] = level.frameData[idx + 3];
                        case 4:
                            level.frameData[idx + 6] = level.frameData[idx + 4];
                            break;
                    }

                    idx += 7;
                }
            } else {
                for (int i = 0; i < frameCount; i++) {
                    level.frameIndex[i] = (short) (din.readByte() & 0xFF);
                    level.frameData[idx] = (short) (din.readByte() & 0xFF);
                    level.frameData[idx + 1] = din.readShort();
                    level.frameData[idx + 2] = din.readShort();
                    level.frameData[idx + 3] = din.readShort();
                    level.frameData[idx + 4] = din.readShort();

                    switch (level.animType) {
                        case 0:
                        case 5:
                            level.frameData[idx + 5] = din.readShort();
                            level.frameData[idx + 6] = din.readShort();
                            break;
                        case 1:
                            break;
                        case 2:
                            level.frameData[idx + 5] = level.frameData[idx + 3];
                            break;
                        case 3:
                            level.frameData[idx + 5] = level.frameData[idx + 3];
                        case 4:
                            level.frameData[idx + 6] = level.frameData[idx + 4];
                            break;
                    }

                    idx += 7;
                }
            }

            short num_part = din.readShort();
            short num_instance_data;
            int i;
            level.partLists = new short[num_part][];

            for (idx = 0; idx < num_part; idx++) {
                num_instance_data = din.readShort();
                int arrLen = num_instance_data << 2;
                level.partLists[idx] = new short[arrLen];
                for (i = 0; i < arrLen; i += 4) {
                    level.partLists[idx][i] = (short) (din.readByte() & 0xFF);
                    level.partLists[idx][i + 1] = din.readShort();
                    level.partLists[idx][i + 2] = din.readShort();
                    level.partLists[idx][i + 3] = din.readShort();
                }
            }

            short num_cell = din.readShort();
            short num_part_data, num_box_data;
            int k;

            level.partIds = new short[num_cell][];
            level.partFlags = new short[num_cell][];
            level.cellFrames = new short[num_cell][][][];

            for (idx = 0; idx < num_cell; idx++) {
                num_part_data = din.readShort();
                level.partIds[idx] = new short[num_part_data];
                level.partFlags[idx] = new short[num_part_data];
                level.cellFrames[idx] = new short[num_part_data][][];

                for (i = 0; i < num_part_data; i++) {
                    level.partIds[idx][i] = din.readShort();
                    // Frame duration is read as an unsigned byte, 0 to 255.
                    level.partFlags[idx][i] = (short) (din.readByte() & 0xFF);
                    num_box_data = din.readShort();
                    level.cellFrames[idx][i] = new short[num_box_data][];

                    for (k = 0; k < num_box_data; k++) {
                        num_instance_data = din.readShort();
                        int arrLen = num_instance_data << 2;
                        level.cellFrames[idx][i][k] = new short[arrLen];
                        for (int j = 0; j < arrLen; j += 4) {
                            level.cellFrames[idx][i][k][j] = din.readShort();
                            level.cellFrames[idx][i][k][j + 1] = din.readShort();
                            level.cellFrames[idx][i][k][j + 2] = din.readShort();
                            level.cellFrames[idx][i][k][j + 3] = din.readShort();
                        }
                    }
                }
            }

            din.close();
            // Keeps the file-order ids for image names, then replaces frameIndex with its inverse
            // for lookups by id.
            level.frameIdsRaw = level.frameIndex;
            level.frameIndex = invertIndex(level.frameIndex);
            System.gc();
            return level;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try { din.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Builds an id-to-position lookup sized by the largest id: {5, 2, 9} gives length 10 with
     * [5]=0, [2]=1, [9]=2; unlisted ids map to 0 and a repeated id keeps its last position.
     */
    private static short[] invertIndex(short[] input) {
        short maxFrame = 0;
        int i;

        for (i = input.length - 1; i >= 0; i--) {
            if (input[i] > maxFrame)
                maxFrame = input[i];
        }

        short[] newFrames = new short[maxFrame + 1];

        for (short j = 0; j < input.length; j++)
            newFrames[input[j]] = j;

        return newFrames;
    }

    /**
     * Names images f-<id>.png in file order, so image i belongs to record i, then overwrites each
     * record's width and height with the real image size; loaded makes Sprite draw whole images by
     * record index instead of sheet regions.
     */
    public static Image[] loadFrames(Level level, String pkgPath) {
        String[] fileNames = new String[level.frameTotal];

        for (int i = 0; i < level.frameTotal; i++) {
            fileNames[i] = "f-" + level.frameIdsRaw[i] + ".png";
        }

        Image[] images = ImageUtil.loadImages(pkgPath, fileNames);

        for (int i = 0; i < level.frameTotal; i++) {
            int offset = i * 7;
            level.frameData[offset + 3] = (short) images[i].getWidth();
            level.frameData[offset + 4] = (short) images[i].getHeight();
        }

        level.loaded = true;
        return images;
    }

    /**
     * Box count is the array length over four; a missing animation, frame or part gives 0.
     */
    public static int getFrameCount(Level level, int animState, int frameIdx, int partIdx) {
        try {
            return level.cellFrames[animState][frameIdx][partIdx].length >> 2;
        } catch (Exception ex) {
            return 0;
        }
    }
}
