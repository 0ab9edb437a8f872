import ddf.minim.AudioSample;
import ddf.minim.Minim;

import gifAnimation.Gif;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

/*
WASD for moving
k the key to pull nearby sosts to you
*/

public class sost extends PApplet {

	// ************************************* variable declarations *************************************
	PImage ghostpic; // a picture of a ghost
	PImage runner;

	Manager ghosts; // a place to keep all the sosts

	Player player; // where the running man is kept

	boolean[] keys = new boolean[526]; // pressed state for each key code

	float bars; // height of the top red and bottom blue parts

	int score; // number of sosts sorted

	PFont font;

	Minim minim;
	AudioSample ding;
	AudioSample buzz;

	Gif ghosty;
	Gif runny;


	// ************************************* setting up *************************************
	public void settings() {
		size(1000, 600, "processing.opengl.PGraphicsOpenGL");
	}

	public void setup() {
		score = 0;

		// set up the player

		player = new Player();

		// creates new manager

		ghosts = new Manager();

		// puts 5 new ghosts in the manager

		for (int i = 0; i < 5; i = i + 1) {
			ghosts.add(new Ghost());
		}

		// loads pictures

		runner = loadImage("runner.gif");
		ghostpic = loadImage("ghost.gif");
		font = loadFont("myfont.vlw");
		textFont(font);

		ghosty = new Gif(this, "ghost.gif");
		ghosty.play();

		runny = new Gif(this, "runner.gif");
		runny.play();

		// sets box size

		bars = 90;

		// Sound stuff
		minim = new Minim(this);
		ding = minim.loadSample("thanks.wav");
		buzz = minim.loadSample("buzz.wav");
	}


	// ************************************* running *************************************
	public void draw() {


		// The top red part

		// faded out red background to make afterimage
		fill(255, 0, 0, 30);
		// Translucent fills instead of background() leave a fading trail of earlier frames.
		rect(0, 0, width, bars);

		// adding a ghost (with a limit)
		if (ghosts.size() < 5) {
			ghosts.add(new Ghost());
		}

		// The bottom blue part

		// faded out blue background (also afterimage)
		fill(0, 0, 255, 40);
		// The negative height draws upward from the bottom edge, covering the last bars rows.
		rect(0, height, width, -bars);

		// The middle afterimage

		// faded out clear image
		fill(0, 40);
		rect(0, 0, width, height);


		// ************************************* running (actually in motion) *************************************
		player.go();
		ghosts.go();
		ghosts.display();
		player.display();
		// Cleaning after display means a scored ghost is still drawn on the frame it leaves.
		ghosts.clean();


		// ************************************* GUI (processing pls)  *************************************
		fill(255); // white text
		textSize(44); // size 44

		text(score + " SOSTS have been sorted", 10, 40); // score is top left

		textSize(20); // text size is now normal
		text("WASD and K", 10, height - 30); // how to move
	}


	// ******************** other stuff ********************

	// returns whether the key with the given name is currently held down
	public boolean checkKey(String k) {
		// if letter is in keys array, returns its state
		for (int i = 0; i < keys.length; i++) {
			// Matches key names, ignoring case, by scanning every code, up to 526 lookups per
			// call, several calls per frame.
			if (KeyEvent.getKeyText(i).toLowerCase().equals(k.toLowerCase())) {
				return keys[i];
			}
		}

		// if its not there, return false
		return false;
	}

	// When a key is pressed
	public void keyPressed() {
		// keyCode is the index into keys; codes outside it (AltGr, extended keys) are not tracked.
		if (keyCode >= 0 && keyCode < keys.length) {
			keys[keyCode] = true;
		}
		println(KeyEvent.getKeyText(keyCode));
	}

	// When a key is released
	public void keyReleased() {
		if (keyCode >= 0 && keyCode < keys.length) {
			keys[keyCode] = false;
		}
	}


	// ************************************* Generic *************************************
	// gets the angle that thing one has to turn to be facing thing 2
	public float towards(PVector thing1, PVector thing2) {
		// Angle in radians from thing1 to thing2, in the range -PI to PI.
		return atan2(thing2.y - thing1.y, thing2.x - thing1.x);
	}


	// ************************************* Base ************************************* 
	class Base {
		// stuff that the player and sosts share
		boolean remove; // marked for removal

		PVector pos; // the position
		PVector mov; // the movement


		Base() {
			pos = new PVector();
			mov = new PVector();
		}

		// moving this
		public void go() {
		}

		// showing this
		public void display() {
		}

		// checking for touches
		public boolean touch(Base thing, float dist) {
			// Strict comparison, so a distance exactly equal to dist is not a touch.
			if (dist > sqrt(sq(thing.pos.x - pos.x) + sq(thing.pos.y - pos.y))) {
				return true;
			} else {
				return false;
			}
		}
	}

	// ************************************* Ghost *************************************
	class Ghost extends Base {
		boolean isTop; // in the top?

		float angle; // angle ghost is facing

		boolean pulled; // being pulled by player?


		Ghost() {

			super();

			// random position within the middle of the screen

			// only x position that matters is 0 or width
			pos.x = round(random(1)) * width;

			// y position that matters starts a quarter of height, ends three quarter of height
			pos.y = (height / 4.0f) + random(height / 2.0f);

			// random speed in each direction
			mov.x = random(1) - 0.5f;
			mov.y = random(1) - 0.5f;
			// Each component ends up in [-2, 2).
			mov.mult(4);

			// if its in the top
			if (random(1) > 0.5) {
				isTop = true;
			}
		}


		public void go() {

			// if top, stay at around 90
			if (pos.y < bars) {
				// Pulls ghosts back toward the middle, so a ghost must be moving fast enough
				// outward to cross the edge and score.
				mov.y = mov.y + 0.07f;
			}

			// if in the bottom stay at around height-90
			if (pos.y > height - bars) {
				mov.y = mov.y - 0.07f;
			}

			// add to postion
			pos.add(mov);

			// rotate a bit
			angle = angle + 0.03f * (random(1) - 0.5f);

			// if its at the side of the screen, make it move to the other side (like asteroids)
			pos.x = (pos.x + width) % width;

			// if a top ghost leaves the top, remove it and add to score
			if (isTop) {
				if (pos.y < 0) {
					remove = true;
					score = score + 1;
					ding.trigger();
				}
			} 

			// if a bottom ghost leaves th bottom, remove it and add 
			else if (pos.y > height) {
				remove = true;
				score = score + 1;
				ding.trigger();
			}

			// limit the speed
			mov.limit(7);

			// if greater than 3.5, it slowly falls from there, doesnt drop from 7
			if (mov.mag() > 3.5) {
				// Above 3.5 the speed decays 1% per frame instead of dropping at once.
				mov.mult(0.99f);
			}
		}

		public void display() {
			pushMatrix();
			translate(pos.x, pos.y);
			rotate(angle);
			// color

			if (pulled) { // clown barf if being pulled by the player
				tint(random(255), random(255), random(255));
			} else if (isTop) { // red if it came from the top
				tint(255, 100, 100);
			} else { // blue if it came from the bottom
				tint (100, 100, 255);
			}

			// Offsets come from ghostpic, loaded from the same file as ghosty, so the image is
			// centred on pos.
			image(ghosty, -ghostpic.width / 2.0f, -ghostpic.height / 2.0f); // displays pic
			popMatrix();
		}
	}

	// ************************************* Manager *************************************
	class Manager extends ArrayList {
		public void go() {
			// chooses a random element
			int r = PApplet.parseInt(random(size()));

			// removes it and puts it on top
			Base b = (Base)get(r);
			// Moving one random ghost to the end changes update and draw order each frame, so it
			// is drawn on top and the "first ghost in range" check in Player.go varies.
			remove(r);
			add (b);

			// goes from bottom of stack (in view)
			for (int i = 0; i < size (); i = i + 1) {
				((Base)get(i)).go();
			}
		}

		// displays every element
		public void display() {
			for (int i = 0; i < size (); i = i + 1) {
				((Base)get(i)).display();
			}
		}

		// removes everything with remove true
		public void clean() {
			// Walks backwards so a removal never shifts elements not yet checked.
			for (int i = size() - 1; i > -1; i = i - 1 ) {
				if (((Base)get(i)).remove) {
					remove(i);
				}
			}
		}
	}


	// ************************************* Player *************************************
	class Player extends Base {
		// stuff for the player
		float speed; // speed of player (movement)
		float zone; // range player can pull from

		Ghost pulling; // what ghost (if any) is being pulled at the moment


		Player() {

			super();

			speed = 0.4f;
			zone = 100;
		}

		public void go() {

			// movement
			if (checkKey("A")) {
				mov.x -= speed;
			}
			if (checkKey("D")) {
				mov.x += speed;
			}
			if (checkKey("W")) {
				mov.y -= speed;
			}
			if (checkKey("S")) {
				mov.y += speed;
			}

			// if it is above the line, push it down
			if (pos.y < bars) {
				// The 0.7 push beats the 0.4 key speed, so the player cannot stay inside a
				// coloured band.
				mov.y += 0.7f;
			}
			// if it  below the line, push it up
			if (pos.y > height - bars) {
				mov.y -= 0.7f;
			}

			// add movement
			pos.add(mov);

			// if out of boundaries, bring back on other side (like asteroids)
			pos.x = (pos.x + width) % width;
			// Unlike ghosts, the player also wraps vertically.
			pos.y = (pos.y + height) % height;

			// pulling mode yo
			if (pulling == null && checkKey("K")) {
				// Only starts while nothing is held. It takes the first ghost in list order that
				// is strictly closer than zone.
				for (int i = 0; i < ghosts.size(); i++) {
					// goes through all the ghost list and if it reaches one near it, it will pull yo
					Ghost t = (Ghost)ghosts.get(i);

					// takes the first ghost within range
					if (t.touch(this, zone)) {
						pulling = t;
						pulling.pulled = true;
						break;
					}
				}
			} else if (pulling != null) {

				// make that sound
				buzz.trigger();

				// draw a line between yo
				stroke(random(255));
				line(pos.x, pos.y, pulling.pos.x, pulling.pos.y);

				// pull ghost towards the player
				float angle = towards(pulling.pos, pos);
				// Adds 0.4 per frame toward the player, which the ghost's own speed limit of 7
				// still caps.
				pulling.mov.add(new PVector(cos(angle) * 0.4f, sin(angle) * 0.4f));

				// if no longer pulling, or the ghost has left, stop pulling (not destroy)
				if (!checkKey("K") || pulling.remove) {
					pulling.pulled = false;
					pulling = null;
				}
			}

			print(frameRate + "   \n");

			// limit speed
			mov.limit(7);
		}

		public void display() {
			// First, make a bounding circle

			noStroke();

			fill(0, 50, 30, 50);

			// make circle with radius of range
			ellipse(pos.x, pos.y, zone * 2, zone * 2);

			// display pic of player
			image(runny, pos.x - runner.width / 2.0f, pos.y-runner.height / 2.0f);
		}
	}


	// entry point
	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "sost" } );
	}
}
