package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
  private static int[] crcTable;
  public static final int[] sinTable = {0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000};

  static {
      // Tangent values scaled by 10000; built but never stored
      int[] tanTable = {0, 174, 349, 524, 699, 874, 1051, 1227, 1405, 1583, 1763, 1943, 2125, 2308, 2493, 2679, 2867, 3057, 3249, 3443, 3639, 3838, 4040, 4244, 4452, 4663, 4877, 5095, 5317, 5543, 5773, 6008, 6248, 6494, 6745, 7002, 7265, 7535, 7812, 8097, 8390, 8692, 9004, 9325, 9656, 9999, 10355, 10723, 11106, 11503, 11917, 12348, 12799, 13270, 13763, 14281, 14825, 15398, 16003, 16642, 17320, 18040, 18807, 19626, 20503, 21445, 22460, 23558, 24750, 26050, 27474, 29042, 30776, 32708, 34874, 37320, 40107, 43314, 47046, 51445, 56712, 63137, 71153, 81443, 95143, 114300, 143006, 190811, 286362, 572899, 2147483647, -572899, -286362, -190811, -143006, -114300, -95143, -81443, -71153, -63137, -56712, -51445, -47046, -43314, -40107, -37320, -34874, -32708, -30776, -29042, -27474, -26050, -24750, -23558, -22460, -21445, -20503, -19626, -18807, -18040, -17320, -16642, -16003, -15398, -14825, -14281, -13763, -13270, -12799, -12348, -11917, -11503, -11106, -10723, -10355, -10000, -9656, -9325, -9004, -8692, -8390, -8097, -7812, -7535, -7265, -7002, -6745, -6494, -6248, -6008, -5773, -5543, -5317, -5095, -4877, -4663, -4452, -4244, -4040, -3838, -3639, -3443, -3249, -3057, -2867, -2679, -2493, -2308, -2125, -1943, -1763, -1583, -1405, -1227, -1051, -874, -699, -524, -349, -174};
  }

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

  public static boolean contains(int x, int y, int x1, int x2, int y1, int y2) {
      if(x > x1 && x < x2 && y > y1 && y < y2)
          return true;
      return false;
  }

  private static boolean applyPaletteChunk(byte[] data, short[][] colorTable) {
      for (int i = 8; i < data.length;) {
          int length = (data[i] << 24) + (data[i + 1] << 16) + (data[i + 2] << 8) + (data[i + 3] & 0xff);
          if ((data[i + 4] == 'P') && (data[i + 5] == 'L') && (data[i + 6] == 'T') && (data[i + 7] == 'E')) {
              i += 8;
              int maxToChange = colorTable.length;
              for (int j = 0; j < maxToChange; ++j) {
                  int k = i + colorTable[j][0] * 3;
                  data[k] = (byte) (colorTable[j][1] & 0xff);
                  data[k + 1] = (byte) (colorTable[j][2] & 0xff);
                  data[k + 2] = (byte) (colorTable[j][3] & 0xff);
              }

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

  public static byte[] readResourceBytes(String s) {
	  byte buffer[] = new byte[64];

      try {
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          DataInputStream l = new DataInputStream(b.getClass().getResourceAsStream(s));
          int z;
          while ((z = l.read(buffer)) != -1)
              b.write(buffer, 0, z);
          byte[] t = b.toByteArray();
          l.close();
          b.close();
          return t;
      } catch (Exception e) {
          return null;
      }
  }
  
  public static DataInputStream openResourceStream(String s) {
      try {
          return new DataInputStream(s.getClass().getResourceAsStream(s));
      } catch (Exception e) {
          return null;
      }
  }
  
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

  public static int tan(int degree) {
	  int cosine = cos(degree);
	  return cosine == 0 ? Integer.MAX_VALUE : sin(degree) * 10000 / cosine;
  }
  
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
