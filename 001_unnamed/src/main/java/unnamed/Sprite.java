/*
 * Draws one frame of a vertical strip image, with equal-height frames stacked top to bottom.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	public int x;
	public int y;
	public boolean visible = true;
	public boolean hidden;
	public int frame;
	public int frameHeight;
	public int frameWidth;
	private int frameCount;
	public Image image;

	public Sprite(Image i, int count) {
		try {
			frameCount = count;
			// Frame height is image height over count, e.g. a 60-pixel image with 3 frames gives
			// 20.
			frameHeight = i.getHeight() / count;
			frameWidth = i.getWidth();
			image = i;
		} catch (Exception e) {
		}
	}
	
	public int getFrame() {
		return frame;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}

	public void setFrame(int f) {
		// Wraps past the count, so with 3 frames, frame 4 becomes 1.
		this.frame = f % frameCount;
	}

	public void setPosition(int x1, int y1) {
		this.x = x1;
		this.y = y1;
		if (y1>128 || y1+frameHeight < 0)
			hidden = true;
		else
			hidden = false;
		hidden = false;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public void draw(Graphics g) {
		if (visible && !hidden) {
			/*
			 * Clip to the on-screen part of one frame, draw the whole frame
			 * strip shifted up by the current frame, then restore the
			 * full-screen clip.
			 */
			g.setClip((x<0) ? 0 : x, (y<0) ? 0 :y, frameWidth + ((x<0) ? x : 0), frameHeight + ((y<0)? y : 0) );
			// Shifting the strip up by frame times frameHeight puts the chosen frame at y; frame 2
			// of 20-pixel frames draws 40 pixels higher.
			g.drawImage(image, x, y - ((frame) * frameHeight), Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 128, AAFlak88.screenHeight());
		}
	}

}
