// Stand-in for the gifAnimation library, which no registry serves: a PImage that plays the frames of an animated GIF.
package gifAnimation;

import com.madgag.gif.fmsware.GifDecoder;

import processing.core.PApplet;
import processing.core.PImage;

public class Gif extends PImage {
	PImage[] frames; // every frame of the file
	int[] delays; // how long each frame is shown, in milliseconds
	int frame; // the frame shown now
	int shownAt; // when it was shown
	boolean playing;

	public Gif(PApplet parent, String filename) {
		GifDecoder decoder = new GifDecoder();
		decoder.read(parent.createInput(filename));
		frames = new PImage[decoder.getFrameCount()];
		delays = new int[frames.length];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new PImage(decoder.getFrame(i));
			delays[i] = decoder.getDelay(i);
		}
		init(frames[0].width, frames[0].height, ARGB);
		this.parent = parent;
		show(0);
		parent.registerMethod("pre", this);
	}

	public void play() {
		playing = true;
		shownAt = parent.millis();
	}

	// called by the sketch before each frame: moves on (looping) once the shown frame's delay has passed
	public void pre() {
		if (playing && parent.millis() - shownAt >= delays[frame]) {
			show((frame + 1) % frames.length);
		}
	}

	void show(int i) {
		frame = i;
		shownAt = parent.millis();
		System.arraycopy(frames[i].pixels, 0, pixels, 0, pixels.length);
		updatePixels();
	}
}
