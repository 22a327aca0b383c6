/*
 * Static helpers for the game: fixed-point trigonometry from a quarter-wave table, PNG palette
 * recoloring with checksum repair, resource and record-store input and output, string substitution
 * and a point-in-box test. recolorPng builds a palette map and passes it to applyPaletteChunk,
 * which rewrites the PLTE chunk and recomputes its checksum through computeCrc32. cos and tan are
 * built on sin. The CRC table is the only mutable shared state, and it is built on first use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
  private static int[] crcTable;
  /**
   * Sine of each whole degree from 0 to 90, scaled by 10000, so sinTable[30] is 5000 and
   * sinTable[90] is 10000.
   */
  public static final int[] sinTable = {0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000};

  /**
   * Table-driven CRC-32 with the reflected polynomial 0xEDB88320, an initial value and final XOR
   * of all ones, and the result returned unsigned in a long. The lookup table is filled on the
   * first call.
   */
  private static long computeCrc32(byte[] data, int offset, int length) {
      if (GameUtils.crcTable == null) {
          GameUtils.crcTable = new int[256];
          for (int i = 0; i < 256; ++i) {
              int reg = i;
              for (int j = 8; --j >= 0;) {
                  if ((reg & 1) != 0)
                      reg = 0xEDB88320 ^ (reg >>> 1);
                  else
                      reg >>>= 1;
              }
              GameUtils.crcTable[i] = reg;
          }
      }

      int crc = 0xFFFFFFFF;
      while (--length >= 0)
          crc = GameUtils.crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8);
      return (crc ^= 0xFFFFFFFF) & 0xFFFFFFFFL;
  }

  /**
   * The comparisons are strict, so a point on any edge of the box counts as outside.
   */
  public static boolean contains(int x, int y, int x1, int x2, int y1, int y2) {
      if(x > x1 && x < x2 && y > y1 && y < y2)
          return true;
      return false;
  }

  /**
   * Walks the PNG chunks from byte 8, past the signature. Each chunk is a 4-byte big-endian
   * length, a 4-byte type, the data and a 4-byte CRC, hence the step of 8 + length + 4. Only the
   * first PLTE chunk is changed, in place, and false means none was found.
   */
  private static boolean applyPaletteChunk(byte[] data, short[][] colorTable) {
      for (int i = 8; i < data.length;) {
          int length = (data[i] << 24) + (data[i + 1] << 16) + (data[i + 2] << 8) + (data[i + 3] & 0xff);
          if ((data[i + 4] == 'P') && (data[i + 5] == 'L') && (data[i + 6] == 'T') && (data[i + 7] == 'E')) {
              i += 8;
              int maxToChange = colorTable.length;
              for (int j = 0; j < maxToChange; ++j) {
                  // colorTable[j][0] is a palette index, and each palette entry is three bytes:
                  // red, green and blue.
                  int k = i + colorTable[j][0] * 3;
                  data[k] = (byte) (colorTable[j][1] & 0xff);
                  data[k + 1] = (byte) (colorTable[j][2] & 0xff);
                  data[k + 2] = (byte) (colorTable[j][3] & 0xff);
              }

              // The PNG checksum covers the chunk type and the data, so it starts 4 bytes before
              // the data.
              long crc = computeCrc32(data, i - 4, length + 4);
              i += length;
              data[i] = (byte) ((crc & 0xFF000000) >> 24);
              data[i + 1] = (byte) ((crc & 0x00FF0000) >> 16);
              data[i + 2] = (byte) ((crc & 0x0000FFF0) >> 8);
              data[i + 3] = (byte) (crc & 0x000000FF);
              return true;
          }
          i += 8 + length + 4;
      }

      return false;
  }

  /**
   * Each int packs a palette index in its top byte, followed by red, green and blue. For example,
   * 0x02FF0000 sets entry 2 to pure red. The data array is changed in place.
   */
  public static boolean recolorPng(byte[] data, int[] colors) {
      short[][] map = new short[colors.length][4];

      for(int i = 0; i < colors.length; ++i) {
          int c = colors[i];
          map[i][0] = (short)(c >> 24 & 255);
          map[i][1] = (short)(c >> 16 & 255);
          map[i][2] = (short)(c >> 8 & 255);
          map[i][3] = (short)(c & 255);
      }

      return applyPaletteChunk(data, map);
  }

  /**
   * Reads the whole resource in 64-byte chunks. The lookup goes through ByteArrayOutputStream's
   * class, so the name should be an absolute path. A missing resource or a read error gives null.
   */
  public static byte[] readResourceBytes(String s) {
	  byte buffer[] = new byte[64];

      try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          DataInputStream in = new DataInputStream(out.getClass().getResourceAsStream(s));
          int count;
          while ((count = in.read(buffer)) != -1)
              out.write(buffer, 0, count);
          byte[] bytes = out.toByteArray();
          in.close();
          out.close();
          return bytes;
      } catch (Exception e) {
          return null;
      }
  }
  
  /**
   * The lookup goes through the String class, so the name should be an absolute path.
   */
  public static DataInputStream openResourceStream(String s) {
      try {
          return new DataInputStream(s.getClass().getResourceAsStream(s));
      } catch (Exception e) {
          return null;
      }
  }
  
  /**
   * The result is scaled by 10000. The angle is first reduced to 0 through 359 and then mapped to
   * the table by quadrant: 150 reads entry 30 and gives 5000, while 330 reads entry 30 with a
   * negative sign and gives -5000.
   */
  public static int sin(int degree) {
	  int sine = 0;
	  if((degree %= 360) < 0)
		  degree += 360;
	  if(degree <= 90)
		  sine = sinTable[degree];
	  else if(degree > 90 && degree <= 180) {
		  degree -= 90;
		  degree = 90 - degree;
		  sine = sinTable[degree];
	  } else if(degree > 180 && degree <= 270) {
		  degree -= 180;
		  sine = -sinTable[degree];
	  } else {
		  degree = 360 - degree;
		  sine = -sinTable[degree];
	  }
	  
	  return sine;
  }
  
  /**
   * Drops the sign because cos(-x) equals cos(x), then shifts the angle into sin. For example,
   * cos(120) becomes -sin(30), which is -5000.
   */
  public static int cos(int degree) {
	  int cosine = 0;

	  if((degree = Math.abs(degree)) >= 360)
		  degree %= 360;
	  if(degree <= 90) {
		  degree = 90 - degree;
		  cosine = sin(degree);
	  } else if(degree > 90 && degree <= 180) {
		  degree -= 90;
		  cosine = -sin(degree);
	  } else if(degree > 180 && degree <= 270) {
		  degree -= 180;
		  degree = 270 - degree;
		  cosine = sin(degree);
	  } else {
		  degree -= 270;
		  degree = 360 - degree;
		  cosine = -sin(degree);
	  }
	  
	  return cosine;
  }

  /**
   * Scaled by 10000, so tan(45) is 7071 * 10000 / 7071 = 10000. Where the cosine is zero, as at
   * 90, Integer.MAX_VALUE stands in for infinity.
   */
  public static int tan(int degree) {
	  int cosine = cos(degree);
	  return cosine == 0 ? Integer.MAX_VALUE : sin(degree) * 10000 / cosine;
  }
  
  /**
   * Reads length UTF strings and turns each U+00AC into a newline. A failed read leaves that entry
   * null, and the loop carries on.
   */
  public static final String[] readStringArray(DataInputStream dis, int length) {
      String[] arr = new String[length];
      for (int i = 0; i < length; ++i) {
          try {
              arr[i] = replace(dis.readUTF(), "\u00ac", "\n");
          } catch(IOException e) {
				e.printStackTrace();
          }
      }
      return arr;
  }

  /**
   * Keeps a single record under recName. The enumeration is taken before the add and does not
   * track changes, so it lists only the old records. The new record is written first and the old
   * ones deleted afterwards, so a failed add leaves the old data in place. The store is closed
   * whether or not an exception occurred.
   */
  public static void saveRecord(String recName, ByteArrayOutputStream recStream) {
      RecordStore rs = null;
      try {
          rs = RecordStore.openRecordStore(recName, true);
          RecordEnumeration re = rs.enumerateRecords(null, null, false);
          byte[] outBuff = recStream.toByteArray();
          rs.addRecord(outBuff, 0, outBuff.length);
          while (re.hasNextElement()) {
              rs.deleteRecord(re.nextRecordId());
          }
          recStream.close();
      } catch(Exception e) {
			e.printStackTrace();
      } finally {
          try {
              if (rs != null)
                  rs.closeRecordStore();
          } catch(Exception e) {
				e.printStackTrace();
          }
      }
  }

  /**
   * Returns the first enumerated record as a stream, or null if the store does not exist, is empty
   * or cannot be read. The record bytes are already copied out before the store is closed.
   */
  public static DataInputStream openRecord(String recName) {
      try {
          RecordStore rs = RecordStore.openRecordStore(recName, false);
          RecordEnumeration re = rs.enumerateRecords(null, null, false);
          ByteArrayInputStream recStream = new ByteArrayInputStream(re.nextRecord());
          rs.closeRecordStore();
          return new DataInputStream(recStream);
      } catch (Exception e) {
          return null;
      }
  }
  
  /**
   * Replaces every non-overlapping occurrence of s2 in s1 with s3, scanning left to right. For
   * example, "x;y;" with s2 ";" and s3 "," gives "x,y,". An empty s1 or s2 returns s1 unchanged.
   */
  public static String replace(String s1, String s2, String s3) {
      if (s1.length() == 0) {
          return s1;
      }
      int s2len = s2.length();
      if (s2len == 0) {
          return s1;
      }

      StringBuffer sbuf = new StringBuffer();
      int i = s1.indexOf(s2);
      String pre = s1;
      while (i != -1) {
          if (i != 0) {
              // i - s2len + s2.length() equals i, so this appends the text before the match and
              // then s3.
              sbuf.append(pre.substring(0, i - s2len + s2.length()) + s3);
          } else {
              sbuf.append(s3);
          }
          pre = s1.substring(i + s2len);
          s1 = pre;
          i = s1.indexOf(s2);
      }
      sbuf.append(pre);
      return sbuf.toString();
  }
}
