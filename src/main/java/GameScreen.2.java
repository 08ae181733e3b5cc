import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable
{
		public static short[][]		 levelTiles;
		public static boolean		 soundOn = false;
		public static int[]			 imageFlags = new int[0x209];
		public static int[]			 soundLengths;
		public static int			 elapsedTicks = 0;
		public static int			 level = 1;
		public static PlayerListener emptyPlayerListener = new PlayerListener(){
			public final void playerUpdate(Player player,String event,Object eventData)
			{}
		};
		public static Font			 smallFont = Font.getFont(Font.FACE_SYSTEM,0,Font.SIZE_SMALL);
		public static Font			 defaultFont = Font.getFont(Font.FACE_SYSTEM,0,Font.SIZE_SMALL);
		public static Graphics		 drawTarget = null;
		public static int			 currentTime;
		public static int			 tickCount;
		public static int			 elapsedTime;
		public static int[]			 actionQueue = new int[4];
		public static short[]		 itemData;
		public static boolean		 gameOver;
		public static boolean		 hideOverlay;
		public static DataInputStream resourceStream;
		public static String[]		 stringTable = new String[400];
		public static int[]			 intValues = new int[20];
		public static boolean[]		 miscBoolTable = new boolean[188];
		public static Graphics		 graphics;
		public static ByteArrayOutputStream byteOut;
		public static DataOutputStream dataOut;
		public static ByteArrayInputStream byteIn;
		public static DataInputStream dataIn;
		public static int			frameState;
		public static int 			screenHeight;
		public static int 			screenWidth;
		public static int			screenDepth;
		public static int			frameTimer;
		public static short[][]		dataTables;
		public static int[]			recordFields = new int[12];
		public static int			markerPhase;
		public static short[]		spriteData;
		public static short[]		centerY;
		public static Random		 random;
		public static int			lastResetTime;
		public static int			loadingFrame;
		public static boolean		drawingOverlay;
		public static byte[]		nameBytes;
		public static String		savedText;
		public static int			spriteWaitCount;
		public static int			levelProgress;
		public static int[]			itemPositions;
		public static int			levelPhase;
		public static int[]			intData;
		public static int			levelIndex;

		private static int nextOffset(int resourceId, int offset)
		  {
		    short[] table = dataTables[(resourceId >>> 13)];
		    int i=table[1 + (resourceId & 0x1FFF)];
		    short stride = table[i];
		    int count;
		    if ((count = table[(offset++)] & 0xFF) == 0) {
		      return -1;
		    }
		    short mask = 0;
		    if (stride > 1) {
		      mask = table[(offset++)];
		    }
		    int k = mask;
		    for (int m = 0; m < count; m++)
		    {
		      offset += ((k & 0x1) != 0 ? stride : 1);
		      k >>= 1;
		    }
		    return offset;
		  }

		// Builds a grid of 64x80 cells listing the records that touch each cell:
		// the first pass counts the entries, the second fills them in.
		private static void buildTileIndex(int resourceId)
		  {
		    short[] table = dataTables[(resourceId >>> 13)];
		    short[] index = null;
		    // Heap storage for drawInterpolated: it must hold every entry of nine cells plus one
		    // sentinel.
		    centerY = new short[1000];

		    for (int i = 0; i < 2; i++)
		    {
		      int j =table[1 + (resourceId & 0x1FFF)];
		      short stride = table[(j++)];
		      j += 2;
		      
		      int k = (table[(j++)] + 64- 1) / 64;
		      int m = (table[(j++)] + 80 - 1) / 80;

		      if (i != 0)
		      {
		        // Entries start after the k * m + 1 header slots; the counts from the first pass
		        // become running start offsets.
		        int n = k * m + 1;
		        for (int i1 = 0; i1 < k * m; i1++)
		        {
		          short count = index[i1];
		          index[i1] = (short)n;
		          n += count;
		        }

		        // Final layout: index[c] to index[c + 1] is the entry range of cell c. Slot 0
		        // holds cell 0's start, and slot c + 1 is the fill cursor for cell c, ending at
		        // the start of cell c + 1.
		        short[] expanded = new short[n];
		        expanded[0] = index[0];

		        for (int i1 = 0; i1 < k * m; i1++)
		        {
		          expanded[i1 + 1] = index[i1];
		        }
		        index = expanded;
		      }
		      else
		      {
		        index = new short[k * m];
		      }

		      while (true)
		      {
		        int recordStart = j++;
		        int s2;
		        if ((s2 = table[recordStart] & 0x3FFF) == 0) {
		          break;
		        }

		        short s3 = 0;
		        if (stride > 1) {
		          s3 = table[(j++)];
		        }
		        int i5 = s3;
		        int i6 = s2 & 255;
		        for (int i8 = 0; i8 < i6; i8++)
		        {
		          recordFields[i8] = table[j];
		          j += ((i5 & 0x1) != 0 ? stride : 1);
		          i5 >>= 1;
		        }

		        int left = recordFields[0];
		        int top = recordFields[1];
		        int width;
		        int height;
		        switch (s2 >> 8)
		        {
		        case 0:
		          if (recordFields[2] == -1) {
		            continue;
		          }
		          width = getFrameWidth(recordFields[2] >> 3);
		          height = getFrameHeight(recordFields[2] >> 3);
		          // Transforms 1, 3, 6 and 7 (the bits of 0xCA) swap a frame's width and height.
		          if ((0x1 << (recordFields[2] & 0x7) & 0xCA) != 0)
		          {
		            int swap = width;
		            width = height;
		            height = swap;
		          }
		          left -= (width >> 1);
		          top -= (height >> 1);
		          break;
		        case 1:
		        case 2:
		          width = recordFields[3];
		          height = recordFields[4];
		          break;
		        default:
		          left = 0;
		          top = 0;
		          width = k * 64;
		          height = m * 80;
		          break;
		        }

		        int right = left + width;
		        int bottom = top + height;
		        // Only records lying wholly inside the shape's width and height are indexed;
		        // others are never drawn through the index.
		        if ((left >= 0) && (top >= 0) && (right <= table[table[(1 + (resourceId & 0x1FFF))] + 3]) && (bottom <= table[table[(1 + (resourceId & 0x1FFF))] + 4]))
		        {
		          int firstColumn = left / 64;
		          int firstRow = top / 80;
		          int endColumn = (right + 64 - 1) / 64;
		          int endRow = (bottom + 80 - 1) / 80;
		          for (int row = firstRow; row < endRow; row++)
		          {
		            // Only every third row and column, plus the last, is registered. Any 3x3
		            // window that overlaps the record still contains a registered cell, which
		            // keeps the lists short.
		            if (((row - firstRow) % 3 == 0) || (row == endRow - 1))
		            {
		              for (int column = firstColumn; column < endColumn; column++)
		              {
		                if (((column - firstColumn) % 3 == 0) || (column == endColumn - 1))
		                {
		                  if (i == 0)
		                  {
		                    index[row * k + column]++;
		                  }
		                  else
		                  {
		                    // After this pass, index[cell + 1] has advanced to the end of the
		                    // cell's list.
		                    index[index[row * k + column + 1]++] = (short)recordStart;
		                  }
		                }
		              }
		            }
		          }
		        }
		      }
		    }

		    // Stored as id + 1 so that 0 matches no resource; drawInterpolated uses the index only
		    // for this id.
		    markerPhase = resourceId + 1;
		    spriteData = index;
		  }

		private static void drawShape(int resourceId, int frame, int x, int y, int anchor, int transform)
		  {
		    drawInterpolated(resourceId, 0, frame, 65536, x, y, anchor, transform);
		  }

		// Draws a shape whose record values are blended between two frames;
		// blend is a 16.16 weight of the second frame.
		private static void drawInterpolated(int resourceId, int fromFrame, int toFrame, int blend, int x, int y, int anchor, int transform)
		  {
		    // Both frames swap so that blend never exceeds 32768, which keeps delta * blend +
		    // 32768 within int: 65534 * 32768 + 32768 = 2147450880. drawShape passes 65536, which
		    // becomes a blend of 0 on the requested frame.
		    if (blend > 32767)
		    {
		      int swap = fromFrame;
		      fromFrame = toFrame;
		      toFrame = swap;
		      blend = 65536 - blend;
		    }
		    short[] table = dataTables[resourceId >>> 13];
		    int pos = table[1 + (resourceId & 0x1FFF)];
		    short stride = table[pos++];
		    int originX;
		    int originY;
		    if (anchor != 1024)
		    {
		      originX = x - alignX(anchor, getShapeWidth(resourceId));
		      originY = y - alignY(anchor, getShapeHeight(resourceId));
		    }
		    else
		    {
		      // Anchor 1024 places the shape by its stored origin; when mirrored (transform 4),
		      // the x origin is measured from the right edge.
		      originX = x - (transform != 4 ? (int) table[pos] : table[pos + 2] - table[pos]);
		      originY = y - table[pos + 1];
		    }
		    // Shapes entirely outside the 128x160 screen are skipped.
		    if (originX < 128 && originY < 160 && originX + table[pos + 2] > 0 && originY + table[pos + 3] > 0)
		    {
		      short[] index = null;
		      int heapSize = 0;
		      if (resourceId + 1 == markerPhase)
		      {
		        // Collect the records of the visible cells into a min-heap of record offsets.
		        index = spriteData;
		        int columns = (table[pos + 2] + 64 - 1) / 64;
		        int rows = (table[pos + 3] + 80 - 1) / 80;
		        int row;
		        // Cells are 64x80 and the screen 128x160, so a misaligned screen overlaps at most
		        // 3x3 cells starting at the cell under its top-left corner.
		        int endRow = (row = -originY / 80) + 3;
		        for (; row < endRow; row++)
		        {
		          int column;
		          int endColumn = (column = -originX / 64) + 3;
		          for (; column < endColumn; column++)
		          {
		            if (column >= 0 && row >= 0 && column < columns && row < rows)
		            {
		              int cell = row * columns + column;
		              for (int entry = index[cell]; entry < index[cell + 1]; entry++)
		              {
		                int slot = heapSize++;
		                short value = index[entry];
		                short parentValue;
		                int parent;
		                // Sift-up insertion into a min-heap. A record listed in several cells is
		                // inserted more than once.
		                for (; slot > 0 && (parentValue = centerY[parent = slot - 1 >> 1]) > value; slot = parent)
		                {
		                  centerY[slot] = parentValue;
		                }
		                centerY[slot] = value;
		              }
		            }
		          }
		        }
		        // 32767 marks the end of the heap, so record offsets must stay below it.
		        centerY[heapSize] = 32767;
		      }
		      // Skips stride's four neighbours (origin x, origin y, width, height) to reach the
		      // first record when drawing without the index.
		      pos += 4;
		      while (true)
		      {
		        if (index != null)
		        {
		          // Offsets pop in ascending order, so indexed records draw in table order just as
		          // the linear scan would.
		          if ((pos = centerY[0]) == 32767) {
		            return;
		          }
		          // Pop every copy of the smallest offset from the heap.
		          do
		          {
		            int hole;
		            int child;
		            // heapSize is never decreased; the vacated hole is filled with 32767 so that
		            // it sinks and never pops as a record.
		            for (hole = 0; (child = hole * 2 + 1) < heapSize; hole = child)
		            {
		              short smaller;
		              short other;
		              if ((smaller = centerY[child]) > (other = centerY[child + 1]))
		              {
		                child++;
		                smaller = other;
		              }
		              centerY[hole] = smaller;
		            }
		            centerY[hole] = 32767;
		          } while (centerY[0] == pos);
		        }
		        short header;
		        if ((header = table[pos++]) == 0) {
		          return;
		        }
		        short mask = 0;
		        if (stride > 1) {
		          mask = table[pos++];
		        }
		        int fieldCount = header & 0xFF;
		        int bits = mask;
		        for (int n = 0; n < fieldCount; n++)
		        {
		          if ((bits & 1) == 0)
		          {
		            short value = table[pos++];
		            recordFields[n + 6] = value;
		            recordFields[n] = value;
		          }
		          else
		          {
		            // Per-frame values sit in stride consecutive shorts; fromFrame and toFrame
		            // must be below stride.
		            recordFields[n] = table[pos + fromFrame];
		            recordFields[n + 6] = table[pos + toFrame];
		            pos += stride;
		          }
		          bits >>= 1;
		        }
		        int fromColor = recordFields[2];
		        int toColor = recordFields[8];
		        // Blend the two RGB565 colours and expand the result to RGB888.
		        graphics.setColor(((fromColor & 0xF800) * (65536 - blend) + (toColor & 0xF800) * blend >>> 13) * 33 & 0xFF0000
		                | ((fromColor & 0x7E0) * (65536 - blend) + (toColor & 0x7E0) * blend >>> 17) * 65 & 0xFF00
		                | ((fromColor & 0x1F) * (65536 - blend) + (toColor & 0x1F) * blend) * 33 >>> 18 & 0xFF);
		        // Records with bit 0x4000 are read and set the colour but draw nothing.
		        if ((header & 0x4000) != 16384)
		        {
		          int type = header & 0x3FFF;
		          for (int n = 0; n < 6; n++)
		          {
		            int delta = recordFields[n + 6] - recordFields[n];
		            // The upper half keeps the unblended first-frame value, so field 2 read from
		            // slot 8 stays a whole frame id that can't be averaged.
		            recordFields[n + 6] = recordFields[n];
		            // Adding 32768 before the shift rounds to nearest.
		            recordFields[n] += delta * blend + 32768 >> 16;
		          }
		          int partX = recordFields[0];
		          int partY = recordFields[1];
		          if (transform == 4)
		          {
		            switch (type >> 8)
		            {
		            case 0:
		              {
		                if (recordFields[8] == -1) {
		                  continue;
		                }
		                int frameWidth = getFrameWidth(recordFields[8] >> 3);
		                if ((1 << (recordFields[8] & 7) & 0xCA) != 0) {
		                  frameWidth = getFrameHeight(recordFields[8] >> 3);
		                }
		                // Mirrors about the shape's left edge. Frames are drawn centred, so odd
		                // widths shift one pixel to stay aligned.
		                partX = -partX - (frameWidth & 1);
		                // The frame's transform is recoded for the mirrored drawing.
		                recordFields[8] ^= (recordFields[8] - 1 & 2) == 0 ? 7 : 4;
		                break;
		              }
		            case 1:
		              partX = -partX - recordFields[3];
		              break;
		            default:
		              break;
		            }
		            partX += getShapeWidth(resourceId);
		          }
		          int drawX = partX + originX;
		          int drawY = partY + originY;
		          switch (type >> 8)
		          {
		          case 0:
		            if (recordFields[8] == -1) {
		              continue;
		            }
		            drawFrame(recordFields[8] >> 3, drawX, drawY, 3, recordFields[8] & 7);
		            continue;
		          case 1:
		            graphics.fillRect(drawX, drawY, recordFields[3], recordFields[4]);
		            continue;
		          case 2:
		            {
		              int tileHeight = getFrameHeight(recordFields[2] >> 3);
		              int tileWidth = getFrameWidth(recordFields[2] >> 3);
		              if ((1 << (recordFields[2] & 7) & 0xCA) != 0)
		              {
		                int swap = tileWidth;
		                tileWidth = tileHeight;
		                tileHeight = swap;
		              }
		              clipRect(drawX, drawY, recordFields[3], recordFields[4]);
		              int endX = drawX + recordFields[3];
		              int endY = drawY + recordFields[4];
		              if (drawX < 0) {
		                // Drops whole tiles left of the screen while keeping the tiling phase, for
		                // example -70 with 16-wide tiles gives -6.
		                drawX -= drawX / tileWidth * tileWidth;
		              }
		              if (drawY < 0) {
		                drawY -= drawY / tileHeight * tileHeight;
		              }
		              if (endX > 128) {
		                endX = 128;
		              }
		              if (endY > 160) {
		                endY = 160;
		              }
		              for (int tileY = drawY; tileY < endY; tileY += tileHeight)
		              {
		                for (int tileX = drawX; tileX < endX; tileX += tileWidth)
		                {
		                  drawFrame(recordFields[2] >> 3, tileX, tileY, 0, recordFields[2] & 7);
		                }
		              }
		              restoreClip();
		              continue;
		            }
		          default:
		            continue;
		          }
		        }
		      }
		    }
		  }

		// Builds a 512-step fixed-point wave by recurrence; with sine set the
		// peak lies a quarter turn in.
		private static short[] buildTrigTable(int bits, boolean sine)
		  {
		    short[] table = new short[512];
		    // Values peak at 1 << bits, so bits above 14 overflow the short.
		    int shift = 30 - bits;
		    int start = sine ? 128 : 0;
		    // Cosine recurrence cos((n+1)a) = 2cos(a)cos(na) - cos((n-1)a) in 2.30 fixed point:
		    // the multiplier is twice the second sample.
		    long previous = 1073741824L;
		    long current = 1073660973L;
		    table[start] = (short) (int) (previous >> shift);
		    table[start + 1] = (short) (int) (current >> shift);
		    for (int i = 2; i < 128; i++)
		    {
		      long next = (current * 2147321946L >> 30) - previous;
		      table[start + i & 0x1FF] = (short) (int) (next >> shift);
		      previous = current;
		      current = next;
		    }
		    // The quarter-turn entry after the peak is never written and stays 0 from array
		    // initialisation.
		    for (int i = 127; i >= 0; i--)
		    {
		      table[start + 256 - i & 0x1FF] = (short) -table[start + i & 0x1FF];
		    }
		    for (int i = 255; i > 0; i--)
		    {
		      table[start + 256 + i & 0x1FF] = (short) -table[start + i & 0x1FF];
		    }
		    return table;
		  }

		private static int hashNoise(int seed)
		  {
		    int n;
		    // Masking the sign bit keeps the result non-negative for any seed.
		    return (n = seed << 13 ^ seed) * (n * n * 15731 + 789221) + 1376312589 & 0x7FFFFFFF;
		  }

		/**
		 * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		 */
		private static int				abs(int i) {
			if (i < 0)
				return -i;
			return i;
		}
		
		private static int nextRandom() {
			if (random == null) {
				random = new Random();
			}   
			return abs(random.nextInt());
		}
		
		private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps)
		  {
		    if ((x >= 128) || (x + width < 0) || (y >= 160) || (y + height < 0) || (width < 0) || (height < 0))
		      return;

		    // Band step in 8.8 fixed point; steps must be non-zero. For a height of 100 and 8
		    // steps, step is 3200 (12.5 rows).
		    int step = (height << 8) / steps;

		    // One extra row makes bands overlap so fractional steps leave no gaps.
		    int bandHeight = (step >> 8) + 1;

		    int red = fromColor >> 16 & 0xFF;
		    int green = fromColor >> 8 & 0xFF;
		    int blue = fromColor & 0xFF;
		    int redStep = ((toColor >> 16 & 0xFF) - red << 8) / steps;
		    int greenStep = ((toColor >> 8 & 0xFF) - green << 8) / steps;
		    int blueStep = ((toColor & 0xFF) - blue << 8) / steps;
		    red <<= 8;
		    green <<= 8;
		    blue <<= 8;

		    for (int pos = y << 8; pos < y + height << 8; pos += step)
		    {
		      int row = pos >> 8;
		      if (row >= 160) {
		        return;
		      }

		      graphics.setColor(red << 8 & 0xFF0000 | green & 0xFF00 | blue >> 8 & 0xFF);
		      graphics.fillRect(x, row, width, bandHeight);

		      red += redStep;
		      green += greenStep;
		      blue += blueStep;
		    }
		  }
		
		private static int blendColor(int fromColor, int toColor, int weight)
		  {
		    // Red and blue share one multiply under 0xFF00FF because each 8-bit channel times a
		    // weight of 0 to 256 fits in its 16-bit lane.
		    return ((fromColor & 0xFF00FF) * (256 - weight) + (toColor & 0xFF00FF) * weight & 0xFF00FF00 | ((fromColor & 0xFF00) * (256 - weight) + (toColor & 0xFF00) * weight & 0xFF0000)) >> 8;
		  }
		
		private static int textWidth(String text)
		{
			int i = 0;
			for (int j = 0; j < text.length(); j++)
			{
				char c = text.charAt(j);
				boolean isSpace = c == ' ';
				if ((c >= '0') && (c <= '9'))
				{
					// Digit glyphs are frames 129 to 138.
					i += getFrameWidth(0x81 + (c - '0'));
				}
				else if (c == ':')
				{
					i += 2;
				}
				else if (c == '/')
				{
					i += 4;
				}
				else if (isSpace)
				{
					i += 3;
				}

				// Every glyph except a space gets a one-pixel gap, except after the last
				// character.
				if ((!isSpace) && (j < text.length() - 1)) {
					i++;
				}
			}

			return i;
		}

		private static void drawDigits(String text, int x, int y, int anchor)
		{
			// Glyphs are drawn bottom-anchored 8 pixels below y, so a top anchor needs no further
			// shift.
			y += 8;

			int i = textWidth(text);

			if ((anchor & 0x8) != 0) {
				x -= i;
			} else if ((anchor & 0x1) != 0) {
				x -= (i >> 1);
			}

			if ((anchor & 0x20) != 0) {
				y -= 8;
			} else if ((anchor & 0x2) != 0) {
				y -= 4;
			}

			for (int j = 0; j < text.length(); j++)
			{
				int k = -1;
				char c = text.charAt(j);

				if ((c >= '0') && (c <= '9'))
				{
					k = 0x81 + (c - '0');
					i = getFrameWidth(k);
				}
				else if (c == ' ')
				{
					x += 3;
				}
				else if (c == ':')
				{
					k = 139;
					i = 2;
				}
				else if (c == '/')
				{
					k = 140;
					i = 4;
				}

				if (k != -1)
				{
					drawFrame(k, x, y, 36, 0);
					x += i + 1;
				}
			}
		}
		
		private static void tick()
		  {
		    drawingOverlay = false;

		    // A clock that moved backwards forces a reset on this call.
		    if (lastResetTime > currentTime)
		    {
		      lastResetTime = (currentTime - 1000);
		    }

		    if (currentTime - lastResetTime > 100)
		    {
		      resetClock();
		      lastResetTime = currentTime;
		    }
		  }

		private static void drawLoading()
		  {
		    if (gameOver)
		    {
		      drawingOverlay = true;
		      drawMenuBackground2();
		      drawingOverlay = false;
		    }
		    else
		    {
		      graphics.setColor(16777215);
		      graphics.fillRect(0, 0, 128, 160);

		      graphics.setColor(3882563);
		      if (stringTable[19] != null)
		      {
		        drawText(0, stringTable[19], 64, 80, 33);

		        int i = getTextWidth(0, stringTable[19]);
		        // Cycles zero to two trailing dots across frames.
		        for (int j = 1; j < loadingFrame % 3 + 1; j++)
		          drawText(0, ".", 64 + (i >> 1) + j * getTextWidth(0, "."), 80, 33);
		      }
		    }

		    loadingFrame += 1;
		  }
		
		private static int nameLength()
		{
			int i = 0;

			// The name is zero-terminated within its 25 bytes.
			while ((i < nameBytes.length) && (nameBytes[i] != 0))
				i++;

			return i;
		}

		private static void loadSettings()
		  {
		    nameBytes = new byte[25];
		    byte[] data;
		    // Record "ts" holds the 25 name bytes, then one UTF string; saveSettings must write
		    // the same order. A failed read leaves the name partly filled.
		    if ((data = readRecord("ts")) != null)
		      try {
		        byteIn = new ByteArrayInputStream(data);
		        dataIn = new DataInputStream(byteIn);
		        for (int i = 0; i < nameBytes.length; i++) {
		          nameBytes[i] = dataIn.readByte();
		        }
		        savedText = dataIn.readUTF();
		        byteIn = null;
		        dataIn = null;
		      } catch (Exception ignored) { }
		    else
		      saveSettings();
		  }
		private static void saveSettings()
		{
			try {
				byteOut = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(byteOut);
				for (int i = 0; i < nameBytes.length; i++) {
					dataOut.writeByte(nameBytes[i]);
				}
				dataOut.writeUTF(savedText);
				byte[] data = byteOut.toByteArray();
				byteOut = null;
				dataOut = null;
				writeRecord("ts", data);
			} catch (Exception ignored) {
			}
		}
		private static void loadLevel(int newLevelIndex)
		  {
		    if (itemPositions == null)
		    {
		      loadTable(0, 2401);
		      itemPositions = new int[3000];
		      intData = loadItemPositions(0, 2498, 48, (int[]) null);
		    }

		    // -1 marks an empty slot and is restored on every level load.
		    for (int i = 0; i < 3000; i++) {
		      itemPositions[i] = -1;
		    }

		    levelIndex = newLevelIndex;
		    drawMessage(stringTable[43 + newLevelIndex]);
		    spriteWaitCount = 0;
		    levelProgress = 0;
		    levelPhase = 0;
		  }
		private static void drawMessage(String message)
		  {
		    // For a font height of 13: top is 84, the box starts at 97 and is 50 high.
		    int top = 80 + 160 % getFontHeight(0);
		    drawTextBox(0, message, 0, top + getFontHeight(0), 128, 160 - top - getFontHeight(0) - getFontHeight(0), 9, 0, 8, true);
		  }
		private static void unloadLevel()
		  {
		    if (itemPositions != null)
		    {
		      itemPositions = null;
		      intData = null;
		      // Clearing itemPositions makes the next loadLevel reload table 0.
		      dataTables[0] = null;
		    }
		  }
}
