/*
 * Loads a sprite sheet from one binary stream, together with its cut-out regions, composed frames
 * and timed animations, and then draws the frame that is due at a given time. The constructor
 * reads the region, frame and timeline tables. It treats the rest of the stream as encoded image
 * bytes and precomputes every frame's bounding size. Drawing goes from drawAtTime to frameAtTime
 * to pick a frame, and then drawFrame places each of its parts through drawRegion, mirroring
 * offsets by the align code. The size queries read the precomputed tables, so they depend on the
 * constructor having finished.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	private int regionCount;
    private int frameCount;
    private int timelineCount;
    private Image image;
    /**
     * Scratch bounds written by computeWidth and computeHeight, so they hold the extents of the
     * most recently measured frame.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * Four shorts per region: the source x and y in the image, then the width and height, each
     * read as 0 to 255.
     */
    private short[] regionRects;
    /**
     * For each frame, three shorts per part: a region index, then the x and y offset from the draw
     * point.
     */
    private short[][] frameParts;
    /**
     * For each animation, slot 0 holds the summed duration, followed by (frame index, duration)
     * pairs, so a timeline of n frames has 2n+1 entries.
     */
    private short[][] timelines;
    private short[] frameWidths;
    private short[] frameHeights;
    
    public AnimatedSprite(DataInputStream dataStream) {
        try {
            // This count and every later count is a single unsigned byte, so there are at most 255
            // regions, frames, parts or timelines.
            regionCount = dataStream.readUnsignedByte(); // Read number of regions
            regionRects = new short[regionCount * 4]; // Declare region variables
            for (int i = 0; i < regionCount; ++i) { // Read regions properties
                short x = dataStream.readShort();
                short y = dataStream.readShort();
                short w = (short) dataStream.readUnsignedByte();
                short h = (short) dataStream.readUnsignedByte();
                regionRects[i * 4 + 0] = x;
                regionRects[i * 4 + 1] = y;
                regionRects[i * 4 + 2] = w;
                regionRects[i * 4 + 3] = h;
            }
            frameCount = dataStream.readUnsignedByte(); // Read frame count
            frameParts = new short[frameCount][]; // Declare frame(s) variables
            for (int i = 0; i < frameCount; ++i) {
                int partCount = dataStream.readUnsignedByte(); // Number of region anchors
                frameParts[i] = new short[partCount * 3];
                for (int j = 0; j < partCount; ++j) {
                    short regNum = (short) dataStream.readUnsignedByte();
                    short x = dataStream.readShort();
                    short y = dataStream.readShort();
                    frameParts[i][j * 3 + 0] = regNum;
                    frameParts[i][j * 3 + 1] = x;
                    frameParts[i][j * 3 + 2] = y;
                }
            }
            timelineCount = dataStream.readUnsignedByte();
            timelines = new short[timelineCount][];
            for (int i = 0; i < timelineCount; ++i) {
                short length = 0;
                int numFrames = dataStream.readUnsignedByte();
                timelines[i] = new short[numFrames * 2 + 1];
                for (int j = 0; j < numFrames; ++j) {
                    short frameId = (short) dataStream.readUnsignedByte();
                    short duration = dataStream.readShort();
                    timelines[i][1 + j * 2 + 0] = frameId;
                    timelines[i][1 + j * 2 + 1] = duration;
                    length += duration;
                }
                // The total duration is kept in slot 0 so that frameAtTime can use it as the loop
                // period.
                timelines[i][0] = length;
            }

            // Everything after the timelines is treated as encoded image data and read until the
            // end of the stream.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] imgBuf = new byte[128];
            int bytesRead = dataStream.read(imgBuf);
            while (bytesRead != -1) {
                outStream.write(imgBuf, 0, bytesRead);
                bytesRead = dataStream.read(imgBuf);
            }
            byte[] imageData = outStream.toByteArray();
            image = Image.createImage(imageData, 0, imageData.length);
            outStream.close();
            dataStream.close();
            // This runs only if every read succeeded. On any exception the trace is printed, and
            // the object keeps whichever tables were already built.
            computeFrameSizes();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    // Precalculate all the frame sizes
    // XXX If frame anchors changes, this method must be called
    private void computeFrameSizes() {
    	// Widths are measured with align 0, the unmirrored layout, and both sizes are narrowed to
    	// short.
    	frameWidths = new short[frameCount];
    	frameHeights = new short[frameCount];
    	for(int i = 0; i < frameCount; ++i) {
    		frameWidths[i] = (short)computeWidth(i, 0);
    		frameHeights[i] = (short)computeHeight(i);
    	}
    }
    
    /**
     * A negative time is replaced by its magnitude before lookup. A bad timeline or frame index is
     * caught here and logged with the time instead of propagating.
     */
    public final void drawAtTime(Graphics g, int timeline, long time, int x, int y, boolean loop, int align) {
        try {
            drawFrame(g, frameAtTime(timeline, Math.abs(time), loop), x, y, align);
        } catch(Exception ex) {
        	ex.printStackTrace();
        	System.out.println("Time = "+time);
        }
    }
    
    /**
     * The align codes match the MIDP Sprite transforms that are passed on to Graphics.drawRegion:
     * 1 flips vertically, 2 flips horizontally and 3 rotates 180 degrees. Part offsets are
     * therefore negated on the matching axes to mirror the layout around (x, y). Any other value
     * leaves the offsets as stored.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int align) {
    	short[] parts = frameParts[frame];
    	int partCount = parts.length / 3;
    	for(int i = 0; i < partCount; ++i) {
    		short region = parts[i * 3 + 0];
    		int rx = parts[i * 3 + 1];
    		int ry = parts[i * 3 + 2];
    		if(align == 1)
    			ry = -ry;
    		else if(align == 2)
    			rx = -rx;
    		else if(align == 3) {
    			rx = -rx;
    			ry = -ry;
    		}
    		drawRegion(g, region, x + rx, y + ry, align);
    	}
    }

	/**
	 * Under a flip, the destination corner is moved back by the region size on that axis, so the
	 * mirrored region ends at the anchor instead of starting there. For example, a region 20 wide
	 * drawn at x 100 with align 2 covers 80 to 100.
	 */
	private void drawRegion(Graphics g, int regionNo, int x, int y, int align) {
        short rx = regionRects[regionNo * 4 + 0];
        short ry = regionRects[regionNo * 4 + 1];
        int rw = regionRects[regionNo * 4 + 2] & 0xFF;
        int rh = regionRects[regionNo * 4 + 3] & 0xFF;
        if(align == 1)
        	y -= rh;
        else if(align == 2)
        	x -= rw;
        else if(align == 3) {
        	x -= rw;
        	y -= rh;
        }

        // The clip is set to the destination box and left there, so anything drawn afterwards
        // through g inherits it.
        g.setClip(x, y, rw, rh);
        g.drawRegion(image, rx, ry, rw, rh, align, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Walks the (frame, duration) pairs, adding durations until the sum passes time, and returns
     * the frame of the last pair added. With durations 100 and 200 on frames 5 and 7, time 150
     * adds 100 and then 200 and returns frame 7. With loop set, time 350 becomes 50 and returns
     * frame 5. Without loop, a time past the total stops at the last pair and holds that frame.
     */
    private int frameAtTime(int timeline, long time, boolean loop) {
        long elapsed = 0;
        if (loop) {
            time = time % timelines[timeline][0];
        }
        int i = 0;
        for (int length = (timelines[timeline].length - 1) >> 1; elapsed <= time && i < length; ++i) {
            elapsed += timelines[timeline][(i << 1) + 2];
        }
        // The shift binds after the subtraction, so this is slot ((i - 1) << 1) + 1, the frame
        // index of the pair added last.
        return timelines[timeline][(i - 1 << 1) + 1];
    }
    
    private int getFrameWidth(int frameID) {
    	return frameWidths[frameID];
    }
    
    /**
     * Finds the leftmost and rightmost edges over all parts and returns the distance between them,
     * leaving the edges in minX and maxX. With align 1, each part's span is mirrored as -rx - rw
     * to -rx. Parts at 0 and 30 with widths 10 and 20 span 0 to 50, giving 50. A frame with no
     * parts keeps the sentinels, and their difference overflows to 1.
     */
    private int computeWidth(int frame, int align) {
    	short[] parts = frameParts[frame];
        int partCount = parts.length / 3;
        minX = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
    	for(int i = 0; i < partCount; ++i) {
    		short region = parts[i * 3 + 0];
    		short rx = parts[i * 3 + 1];
    		int rw = regionRects[region * 4 + 2] & 0xFF;
			if(align == 1) {
				minX = Math.min(minX, -rx - rw);
				maxX = Math.max(maxX, -rx);
			} else {
				minX = Math.min(minX, rx);
				maxX = Math.max(maxX, rx+rw);
			}
    	}
        
        return Math.abs(maxX-minX);
    }
    
    private int getFrameHeight(int frameID) {
    	return frameHeights[frameID];
    }
    
    /**
     * The same bounding pass on the vertical axis, leaving the edges in minY and maxY. It has no
     * align case, so heights always describe the stored layout.
     */
    private int computeHeight(int frame) {
    	short[] parts = frameParts[frame];
        int partCount = parts.length / 3;
        minY = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
    	for(int i = 0; i < partCount; ++i) {
    		short region = parts[i * 3 + 0];
    		short ry = parts[i * 3 + 2];
            int rh = regionRects[region * 4 + 3] & 0xFF;
            minY = Math.min(minY, ry);
            maxY = Math.max(maxY, ry + rh);
    	}

        return Math.abs(maxY - minY);
    }
    
    /**
     * Steps through the odd slots, which hold frame indices, and keeps the largest precomputed
     * width. A timeline with no frames returns Integer.MIN_VALUE.
     */
    public final int getMaxWidth(int timeline) {
        int maxW = Integer.MIN_VALUE;
        for(int i = 1; i < timelines[timeline].length; i += 2) {
            maxW = Math.max(maxW, getFrameWidth(timelines[timeline][i]));
        }
        return maxW;
    }
    
    /**
     * Uses the same odd-slot walk as getMaxWidth, taking the largest precomputed height instead.
     */
    public final int getMaxHeight(int timeline) {
        int maxH = Integer.MIN_VALUE;
        for(int i = 1; i < timelines[timeline].length; i += 2) {
        	maxH = Math.max(maxH, getFrameHeight(timelines[timeline][i]));
        }
        return maxH;
    }
}
