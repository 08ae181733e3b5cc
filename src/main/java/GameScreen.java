import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Must hold the largest image's pixel bytes as divide reads them.
     */
    public static byte[] pixelBuffer = new byte[26496];
    public static int[] rgbBuffer;
    /**
     * images and imageTransforms run in parallel by slot.
     */
    public static Image[] images = new Image[521];
    public static int[] imageTransforms = new int[521];
    public static int imageWidth;
    public static int imageHeight;
    public static int[] transformedRgb;
    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundDuration = 0;
    public static int soundLoops = 1;
    public static boolean[] soundGroupLoaded;
    public static int currentSound;
    public static byte[][] soundData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Player player;
    public static boolean soundInitialized = false;
    /**
     * Font constants: face 0 is system and 64 proportional, style 0 plain and 1 bold, size 8
     * small, 0 medium and 16 large.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font mediumBoldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font systemSmallFont = Font.getFont(0, 0, 8);
    public static int outlineColor;
    /**
     * Starts at -1 so the first setPointsize always sets a font.
     */
    public static int currentFontId = -1;
    public static int currentFontEpoch = -1;
    public static Graphics fontGraphics = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int graphicsEpoch;
    public static int tickCount;
    public static int state1;
    public static int state2;
    public static boolean flag1;
    public static int state3;
    public static boolean flag2;
    public static int state4;
    public static int state5;
    public static int state6;
    public static int state7;
    public static int state8;
    public static int[] intTable1 = new int[4];
    public static byte[] options;
    public static byte[] soundTypes;
    public static short[] resourceIndex;
    public static int[] resourceTable;
    public static boolean flag3;
    public static boolean flag4;
    public static boolean flag5;
    public static int state9;
    public static DataInputStream resourceStream;
    public static String[] strings = new String[400];
    public static int[] intTable2 = new int[20];
    public static boolean[] flagTable1 = new boolean[188];
    public static boolean[] flagTable2 = new boolean[20];
    public static int state10 = 0;
    public static boolean flag6;
    public static Graphics graphics;
    public static boolean flag7 = false;
    public static boolean flag8;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean flag9;
    public static boolean flag10;
    public static boolean flag11;
    public static boolean flag12;
    public static boolean flag13;
    public static MainApp app;
    public static Thread thread;
    public static GameScreen instance;
    public static boolean flag14 = false;
    public static int state11;
    public static Object lock = new Object();
    public static boolean flag15;
    public static boolean flag16;
    public static boolean flag17;
    public static boolean flag18;
    public static boolean flag19;
    public static boolean flag20;
    public static int state12;
    public static String text1;
    public static int[] intTable3 = new int[5];
    public static int[] intTable4 = new int[5];
    public static int[] intTable5 = new int[8];
    public static int state13;
    public static int state14;
    public static int state15;
    public static int state16;
    public static int state17;
    public static int state18;
    public static int state19;
    public static int state20;
    public static int state21;
    public static int state22;
    public static int state23;
    public static int state24;
    public static int state25;
    public static int[] intTable6;
    public static String[] textTable1;
    public static String text2;
    public static short[] shortTable1 = new short[600];
    public static short[] shortTable2 = new short[100];
    public static short[] shortTable3 = new short[80];
    public static short[] shortTable4 = new short[100];
    public static int state26;
    public static int state27;
    public static int state28;
    public static int state29;
    public static int state30;
    public static int state31;
    public static int state32;
    public static int state33;
    public static int state34;
    public static int state35;
    public static int state36;
    public static int state37;
    public static int state38;
    public static int state39;
    public static int state40;
    public static String text3;
    public static boolean flag21;
    public static int state41;
    public static int state42;
    public static int state43;
    public static int state44;
    public static int state45;
    public static int state46;
    public static int state47;
    public static int state48;
    public static int state49;
    public static boolean flag22;
    public static String text4;
    public static String text5;
    public static boolean flag23;
    public static int state50;
    public static int state51;
    public static int state52;
    public static int state53;
    public static byte[] byteTable1;
    public static byte[] byteTable2;
    public static boolean flag24;
    public static int state54;
    public static short[][] shortGrid;
    public static int[] intTable7 = new int[12];
    public static int state55;
    public static short[] shortTable5;
    public static short[] shortTable6;
    public static Random random;
    public static int state56;
    public static int state57;
    public static boolean flag25;
    public static byte[] byteTable3;
    public static String text6;
    public static int state58;
    public static int state59;
    public static int[] intTable8;
    public static int state60;
    public static int[] intTable9;
    public static int state61;
    public static boolean flag26;
    public static int[] intTable10;
    public static int state62;
    public static int state63;
    public static int state64;
    public static int state65;
    public static int state66;
    public static int state67;
    public static String[] textTable2;
    public static int[] intTable11;
    public static int state68;
    public static int state69;
    public static int[] intTable12;
    public static int state70;
    public static short[] shortTable7;
    public static int state71;
    public static int[] intTable13;
    public static int state72;
    public static int state73;
    public static int state74;
    public static int state75;
    public static int state76;
    public static int state77;
    public static int state78;
    public static int state79;
    public static String text7;
    public static String text8;
    public static String text9;
    public static int state80;
    public static int state81;
    public static int state82;
    public static int state83;
    public static int state84;
    public static int state85;
    public static int state86;
    public static int state87;
    public static int state88;
    public static int state89;
    public static int state90;
    public static int state91;
    public static int state92;
    public static int state93;
    public static int state94;
    public static int state95;
    public static int state96;
    public static boolean flag27;
    public static int[] intTable14;
    public static int[] intTable15;
    public static int[] intTable16;
    public static int[] intTable17;
    public static int[] intTable18;
    public static int state97;
    public static int state98;
    public static int state99;
    public static int state100;
    public static int[] intTable19;
    public static int state101;
    public static int state102;
    public static int state103;
    public static boolean flag28;
    public static int state104;
    public static int state105;
    public static int state106;
    public static int state107;
    public static int state108;
    public static short[] shortTable8;
    public static int[] intTable20;
    public static int state109;
    public static int state110;
    public static int state111;
    public static boolean flag29;
    public static int state112;
    public static int state113;
    public static boolean flag30;
    public static boolean flag31;

    // Reads the colour palettes once from the "p" resource section.
    private static void init() {
        if (palettesLoaded) {
            return;
        }
        try {
            openSection("p", 0L);
            // The count byte is read signed and widened to 0..255.
            int paletteCount = resourceStream.readByte();
            if (paletteCount < 0) {
                paletteCount += 256;
            }
            palettes = new short[paletteCount][];
            for (int p = 0; p < paletteCount; p++) {
                int colorCount = resourceStream.readByte();
                if (colorCount < 0) {
                    colorCount += 256;
                }
                palettes[p] = new short[colorCount];
                // Entry 0 is never read and stays 0. divide treats colour index 0 as transparent
                // without looking it up.
                for (int c = 1; c < colorCount; c++) {
                    palettes[p][c] = resourceStream.readShort();
                }
            }
            // Set only after every palette was read, so a failed read is tried again on the next
            // call.
            palettesLoaded = true;
        } catch (Exception e2) {
        }
    }

    // Copies rgbBuffer into transformedRgb, mirrored horizontally and/or vertically.
    private static void rotate(boolean hflip, boolean transpose) {
        // x is the destination step per pixel and y the extra jump after each row. With neither
        // flag the copy is straight, and with both the destination is walked backwards from its
        // last pixel, a 180-degree turn.
        int x = 1;
        int y = 0;
        int off = 0;
        int src = 0;
        if (hflip) {
            x = -1;
            // Each row is written right to left: with width 3, row 0 fills 2, 1, 0 and leaves off
            // at -1, and y = 6 moves it to 5, the right end of row 1.
            off = 0 + (imageWidth - 1);
            if (!transpose) {
                y = imageWidth * 2;
            }
        }
        if (transpose) {
            // Starts at the bottom row; y = -2 * width steps from the end of one row back to the
            // start of the row above.
            off += imageWidth * (imageHeight - 1);
            if (!hflip) {
                y = -imageWidth * 2;
            }
        }

        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                transformedRgb[off] = rgbBuffer[src];
                off += x;
                src++;
            }

            off += y;
        }
    }

    // Copies rgbBuffer into transformedRgb with rows and columns swapped (90-degree turns).
    private static void transpose(boolean dir, boolean isEnemy) {
        int step = imageHeight;
        // The output rows are imageHeight wide, so the result is imageHeight by imageWidth. In
        // this default case source row r, column c lands at destination row c, column r, and x
        // rewinds from the bottom of one column to the top of the next: with width 3 and height 2,
        // row 0 writes 0, 2, 4, then 6 + (-5) = 1.
        int x = -imageWidth * imageHeight + 1;
        int off = 0;
        int src = 0;
        // With both flags, pixel (r, c) lands at destination row imageWidth-1-c, column
        // imageHeight-1-r.
        if (dir && isEnemy) {
            step = -imageHeight;
            x = imageHeight * imageWidth - 1;
            off = 0 + (imageWidth * imageHeight - 1);
        } else if (dir) {
            x = -imageHeight * imageWidth - 1;
            off = 0 + (imageHeight - 1);
        } else if (isEnemy) {
            x = imageHeight * imageWidth + 1;
            step = -imageHeight;
            off = 0 + imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                transformedRgb[off] = rgbBuffer[src];
                off += step;
                src++;
            }
            off += x;
        }
    }

    // Applies transform code i; returns true when width and height are swapped.
    private static boolean setRotation(int i) throws Exception {
        boolean isPos = false;
        switch (i) {

            case 1:
                transpose(true, false);
                isPos = true;
                break;

            case 2:
                rotate(true, true);
                break;

            case 3:
                transpose(false, true);
                isPos = true;
                break;

            case 4:
                rotate(true, false);
                break;

            case 5:
                rotate(false, true);
                break;

            case 6:
                transpose(false, false);
                isPos = true;
                break;

            case 7:
                transpose(true, true);
                isPos = true;
                break;

            default:
                break;
        }

        return isPos;
    }

    // Finds the image slot holding the given transform of an image; 0 means untransformed.
    private static int findImage(int index, int effect) {
        int im;
        // resourceIndex[45 + index] is the first slot of the image, the one holding it
        // untransformed.
        int i = resourceIndex[45 + index];
        if (effect != 0) {
            // imageTransforms[s] names the transform held in slot s + 1, so the slot after the
            // matching entry is returned. The value 15 ends the list, and when it comes first that
            // slot is returned as it is.
            do {
                im = imageTransforms[i];
                if (im == 15) {
                    return i;
                }
                i++;
            } while (im != effect);
            return i;
        }
        return i;
    }

    private static int getImHeight(int index) {
        int slot = findImage(index, 0);
        if (images[slot] == null) {
            return 0;
        }
        return images[slot].getHeight();
    }

    private static int getImWidth(int i) {
        int findImage = findImage(i, 0);
        return images[findImage] == null ? 0 : images[findImage].getWidth();
    }

    // Draws image i with transform index, positioned by the anchor flags in y.
    private static void dyna(int i, int o2, int x, int y, int index) {
        int imWidth = getImWidth(i);
        int imHeight = getImHeight(i);
        // This set must match the codes setRotation reports as swapped, or the anchor offsets use
        // the wrong dimension.
        if (index == 1 || index == 3 || index == 6 || index == 7) {
            int swap = imWidth;
            imWidth = imHeight;
            imHeight = swap;
        }
        // o2 is the horizontal position, x the vertical one and y the anchor flags. The offsets
        // are applied here, so drawImage always gets anchor 0, top-left.
        int drawX = o2 - getAlign(y, imWidth);
        int drawY = x - getVAlign(y, imHeight);
        int slot = findImage(i, index);
        graphics.drawImage(images[slot], drawX, drawY, 0);
    }

    // Reads one paletted image and its transformed variants; returns the next free slot.
    private static int divide(int i) {
        try {
            // Header: width and height as unsigned shorts, then the palette index.
            int readUnsignedShort = resourceStream.readUnsignedShort();
            int readUnsignedShort2 = resourceStream.readUnsignedShort();
            int readUnsignedByte = resourceStream.readUnsignedByte();
            // Reads width * height bytes, or four times that when the palette byte is 255. The
            // result must fit the 26496-byte pixelBuffer. The + 5 - 5 cancels out.
            readInto(0, (readUnsignedByte == 255 ? readUnsignedShort * 4 : readUnsignedShort)
                    * readUnsignedShort2 + 5 - 5, pixelBuffer);
            boolean hasAlpha = false;
            rgbBuffer = new int[readUnsignedShort * readUnsignedShort2];
            imageWidth = readUnsignedShort;
            imageHeight = readUnsignedShort2;
            transformedRgb = rgbBuffer;
            for (int pixel = 0; pixel < readUnsignedShort * readUnsignedShort2; pixel++) {
                int colorIndex = pixelBuffer[pixel] & 255;
                short color = palettes[readUnsignedByte][colorIndex];
                int argb = 0;
                // RGB565 palette entry expanded to opaque ARGB; colour index 0 is transparent
                if (colorIndex != 0) {
                    // For example, 0xF800 becomes 0xFFF80000 and 0x07E0 becomes 0xFF00FC00. The
                    // masks also strip the sign bits of negative shorts.
                    argb = color << 3 & 0xf8 | color << 5 & 0xfc00 | color << 8 & 0xf80000 | 0xff000000;
                } else {
                    // Only images with at least one index-0 pixel are created with alpha
                    // processing.
                    hasAlpha = true;
                }
                rgbBuffer[pixel] = argb;
            }
            images[i] = Image.createRGBImage(rgbBuffer, readUnsignedShort, readUnsignedShort2, hasAlpha);
            byte readByte = resourceStream.readByte();
            // The low four bits give 0 to 15 variants, each stored in the next slot after the one
            // before.
            int variantCount = readByte & 15;
            if (variantCount > 0) {
                for (int v = 0; v < variantCount; v++) {
                    transformedRgb = new int[readUnsignedShort * readUnsignedShort2];
                    byte transform = resourceStream.readByte();
                    if (!setRotation(transform)) {
                        images[i + 1] = Image.createRGBImage(transformedRgb, readUnsignedShort, readUnsignedShort2, hasAlpha);
                    } else {
                        images[i + 1] = Image.createRGBImage(transformedRgb, readUnsignedShort2, readUnsignedShort, hasAlpha);
                    }
                    // The transform is recorded one slot before its image, the layout findImage
                    // walks.
                    imageTransforms[i] = transform;
                    i++;
                    transformedRgb = null;
                }
                // Ends this image's variant list for findImage.
                imageTransforms[i] = 15;
            }
        } catch (Exception e2) {
        }
        rgbBuffer = null;
        return i + 1;
    }

    // Loads all images of group i from the "g" resource section unless already loaded.
    private static void loadTile(int i) {
        // resourceIndex[35 + i] up to resourceIndex[36 + i] is the slot range of group i. A
        // non-null first slot counts as the whole group being loaded.
        int slot = resourceIndex[35 + i];
        // Palettes must exist before divide decodes pixels.
        init();
        if (images[slot] != null) {
            return;
        }
        try {
            openSection("g" + i, 0L);
            // divide returns the slot after the image and its variants, so the loop steps past
            // every variant slot.
            for (; slot < resourceIndex[35 + (i + 1)]; slot = divide(slot)) {
                loadItem(2, slot);
            }
            endSection();
        } catch (Exception e2) {
        }
    }

    private static void finish(int i) {
        // Clearing the range makes the next loadTile for this group read it again.
        for (int slot = resourceIndex[35 + i]; slot < resourceIndex[35 + (i + 1)]; slot++) {
            images[slot] = null;
        }
    }

    private static void load() {
        player = null;
        // -1 means nothing is playing, and stop() checks it before touching player.
        currentSound = -1;
        soundGroupLoaded = new boolean[3];
        soundData = new byte[7][];
        for (int i = 0; i < 3; i++) {
            soundGroupLoaded[i] = false;
        }
        soundInitialized = true;
    }

    // Loads the sound data of one sound group from the "s" resource section.
    private static void loadSound(int index) {
        if (!soundInitialized) {
            load();
        }
        if (soundGroupLoaded[index]) {
            return;
        }
        // resourceIndex[560 + index] is the group's first sound and resourceIndex[557 + index] its
        // count. Only the first sound's offset is needed because the group's sounds are read back
        // to back.
        short first = resourceIndex[560 + index];
        short count = resourceIndex[557 + index];
        int offset = resourceTable[4 + first];
        try {
            openSection("s", offset);
            for (int sound = first; sound < first + count; sound++) {
                loadItem(3, sound);
                byte type = soundTypes[sound];
                int length = resourceTable[18 + sound];
                // Every sound's bytes are consumed, kept or skipped, so the next sound starts at
                // its own data.
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11: {
                        short slot = resourceIndex[563 + sound];
                        soundData[slot] = new byte[length];
                        readInto(0, length, soundData[slot]);
                        break;
                    }
                    default:
                        skipBytes((long) length);
                        break;
                }
            }
            // Any exception leaves the group marked unloaded, so a later call reads it again.
            soundGroupLoaded[index] = true;
        } catch (Exception e2) {
        }
    }

    private static void unloadSound(int i) {
        if (!soundInitialized) {
            return;
        }
        // A sound from this group that is still playing is stopped before its data is released.
        stop(i);
        if (soundGroupLoaded[i]) {
            short first = resourceIndex[560 + i];
            short count = resourceIndex[557 + i];
            for (int sound = first; sound < first + count; sound++) {
                switch (soundTypes[sound]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                        soundData[resourceIndex[563 + sound]] = null;
                        break;
                    default:
                        break;
                }
            }
            soundGroupLoaded[i] = false;
        }
    }

    // Plays a loaded sound; a loop count of 0 repeats forever.
    private static void playSound(int slot, String str, int i) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), str);
            player.prefetch();
            player.addPlayerListener(playerListener);
            // A count of 1 keeps the player's default single play. 0 becomes -1, which MMAPI
            // treats as endless, because setLoopCount rejects 0.
            if (i != 1) {
                if (i == 0) {
                    i = -1;
                }
                player.setLoopCount(i);
            }
            player.start();
        } catch (Exception e2) {
        }
    }

    private static void playTone(int slot) {
        stop();
        try {
            player = Manager.createPlayer("device://tone");
            // The control is fetched after realize, and the sequence is set before start, because
            // ToneControl.setSequence refuses a prefetched or started player.
            player.realize();
            ToneControl control = (ToneControl) player.getControl("ToneControl");
            control.setSequence(soundData[slot]);
            player.start();
        } catch (Exception e2) {
        }
    }

    // Starts a sound unless sound is off or a higher-priority sound is still playing.
    private static void startSound(int sound, int priority, int loops) {
        byte type = soundTypes[sound];
        // options[0] set to 0 mutes all sounds, and type 0 marks a sound with nothing to play.
        if (options[0] != 0 && type != 0) {
            // A lower-priority request is dropped while the current sound should still be running.
            // A sound started at tick 100 with duration 30 and 2 loops blocks until tick 160. With
            // loops 0 or less it blocks lower priorities until stop() is called. Equal or higher
            // priority always interrupts.
            if (priority < soundPriority
                    && (soundLoops <= 0 || tickCount < soundStartTime + soundLoops * soundDuration)) {
                return;
            }
            stop();
            short slot = resourceIndex[563 + sound];
            switch (type) {
                case 1:
                    playSound(slot, "audio/midi", loops);
                    break;
                case 3:
                    playSound(slot, "audio/x-wav", loops);
                    break;
                case 4:
                    playSound(slot, "audio/amr", loops);
                    break;
                case 9:
                    playSound(slot, "audio/mpeg", loops);
                    break;
                case 11:
                    playTone(slot);
                    break;
                default:
                    break;
            }
            // Recorded even when the player failed to start, so the priority window still applies.
            currentSound = sound;
            soundStartTime = tickCount;
            soundPriority = priority;
            // resourceTable[11 + sound] is one play's length in the same unit as tickCount.
            soundDuration = resourceTable[11 + sound];
            soundLoops = loops;
        }
    }

    // Stops playback if the current sound belongs to group i.
    private static void stop(int i) {
        if (soundGroupLoaded[i]) {
            short first = resourceIndex[560 + i];
            short count = resourceIndex[557 + i];
            // Stops only when the current sound's index lies in first to first + count - 1.
            if (first <= currentSound && first + count > currentSound) {
                stop();
            }
        }
    }

    private static void stop() {
        // Cleared even when nothing is playing, so the next startSound is not blocked by priority.
        soundStartTime = 0;
        soundPriority = 0;
        soundDuration = 0;
        if (currentSound != -1 && soundInitialized) {
            try {
                player.stop();
                player.close();
            } catch (Exception e2) {
            }
            player = null;
            currentSound = -1;
        }
    }

    // Horizontal offset for the anchor flags: 1 centres, 8 aligns right.
    private static int getAlign(int index, int size) {
        // Flag 1 wins over flag 8. Halving rounds down, so size 7 gives 3.
        if ((index & 1) != 0) {
            return size >> 1;
        }
        if ((index & 8) != 0) {
            return size;
        }
        return 0;
    }

    // Vertical offset for the anchor flags: 2 centres, 0x20 aligns bottom.
    private static int getVAlign(int index, int size) {
        // Flag 2 wins over 0x20.
        if ((index & 2) != 0) {
            return size >> 1;
        }
        if ((index & 0x20) != 0) {
            return size;
        }
        return 0;
    }

    // Draws a string in font i & 127; with flag 0x400 it gets a one-pixel outline.
    private static void setFont(int i, String str, int x, int y, int index) {
        // The mask keeps flag 1024 from changing the font id.
        setPointsize(graphics, i & 127);
        int color = graphics.getColor();
        // The outline pass uses outlineColor, then the saved colour comes back for the main text
        // drawn on top.
        graphics.setColor(outlineColor);
        if ((i & 1024) != 0) {
            graphics.drawString(str, x - 1, y, index);
            graphics.drawString(str, x, y - 1, index);
            graphics.drawString(str, x + 1, y, index);
            graphics.drawString(str, x, y + 1, index);
        }
        graphics.setColor(color);
        graphics.drawString(str, x, y, index);
    }

    private static int getFontWidth(int i, String str) {
        return fontFor(i).stringWidth(str);
    }

    private static Font fontFor(int i) {
        switch (i & 127) {
            case 0:
                return smallFont;
            case 1:
                return mediumBoldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return systemSmallFont;
            default:
                // Unknown ids give null, and Graphics.setFont(null) falls back to the default
                // font.
                return null;
        }
    }

    // Sets the font on the given graphics, skipping the call when it is already current.
    private static void setPointsize(Graphics color, int point) {
        int i = point & 127;
        // The cache is keyed on the Graphics object, graphicsEpoch and the id. Code that sets a
        // font on the same Graphics elsewhere has to change graphicsEpoch, or this call is skipped
        // with the wrong font in place.
        if (fontGraphics == color && currentFontEpoch == graphicsEpoch && currentFontId == i) {
            return;
        }
        fontGraphics = color;
        currentFontEpoch = graphicsEpoch;
        currentFontId = i;
        color.setFont(fontFor(i));
    }

    private static int getLineHeight(int i) {
        switch (i & 127) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return systemSmallFont.getHeight();
            default:
                // Ids that fontFor does not know give -1.
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        setColor();
    }

    // Restores the stored clip rectangle.
    private static void setColor() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Sets a clip rectangle limited to the stored clip rectangle.
    private static void setColor(int x, int y, int width, int height) {
        // Intersects the request with the stored clip. A stored (0, 0, 100, 50) and a request of
        // (90, 40, 20, 20) give (90, 40, 10, 10).
        int right = x + width;
        int bottom = y + height;
        if (x < clipX) {
            x = clipX;
        }
        if (y < clipY) {
            y = clipY;
        }
        if (right > clipWidth + clipX) {
            right = clipWidth + clipX;
        }
        if (bottom > clipHeight + clipY) {
            bottom = clipHeight + clipY;
        }
        graphics.setClip(x, y, right - x, bottom - y);
    }

    // Draws a one-pixel horizontal line between x and w.
    private static void setTransform(int x, int y, int w) {
        if (w < x) {
            int swap = x;
            x = w;
            w = swap;
        }
        // The width is w - x, so the end column is not filled: x = 5, w = 2 fills columns 2 to 4,
        // and equal ends draw nothing.
        graphics.fillRect(x, y, w - x, 1);
    }
}
