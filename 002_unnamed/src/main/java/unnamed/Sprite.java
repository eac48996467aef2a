package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite whose frames are stacked vertically in one image.
public class Sprite {

		private Image image;
		private int frames;
		private int frame;
		private int width;
		private int height;
		private int x;
		private int y;
		private boolean visible = true;

		public Sprite(Image image, int frames) {
				this.image = image;
				this.frames = frames;
				width = image.getWidth();
				// frames must be positive; a 64-pixel strip of 3 frames gives 21-pixel frames.
				height = image.getHeight() / frames;
		}

		public void setFrame(int frame) {
				// Frame 5 of 3 wraps to 2; a negative frame stays negative.
				this.frame = frame % frames;
		}

		public void setPosition(int x, int y) {
				this.x = x;
				this.y = y;
		}

		public void setVisible(boolean visible) {
				this.visible = visible;
		}

		// Clips to one frame, draws the strip shifted up to that frame, then restores the screen's
		// clip.
		public void draw(Graphics g) {
				if (visible) {
						g.setClip(x, y, width, height);
						g.drawImage(image, x, y - frame * height, Graphics.LEFT | Graphics.TOP);
						// Later drawing is clipped to 176 by 204, whatever the canvas size.
						g.setClip(0, 0, 176, 204);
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
}
