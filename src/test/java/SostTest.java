/*
 * Runs JUnit tests against one live Processing sketch that stays up for the whole class. start
 * launches the sketch and registers a second object's draw hook with it. frame publishes a
 * Runnable through shared static fields, restarts the sketch loop and waits on a latch. The hook
 * runs the Runnable after the next draw(), stops the loop, keeps any Throwable and releases the
 * latch. Tests share the sketch's state, and only the first is ordered, so it sees the untouched
 * starting state.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;

// One real sketch under Xvfb; every check runs on the sketch's thread, right after a frame's draw().
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SostTest {
	/**
	 * Static because the hook object registered in start is not the instance JUnit makes per test;
	 * the two threads meet only through these fields.
	 */
	static sost game;
	static Runnable task;
	static Throwable failure;
	static CountDownLatch done;

	// registered with the sketch: runs the waiting task after draw(), then stops the loop
	public void draw() {
		if (task != null) {
			// Stopping the loop first means exactly one frame is drawn per frame call; the sketch
			// stays idle until the next loop().
			game.noLoop();
			try {
				task.run();
			} catch (Throwable t) {
				failure = t;
			}
			// Cleared before the latch opens, so frames drawn before the next frame call skip the
			// hook.
			task = null;
			done.countDown();
		}
	}

	// draws one frame, then runs the code on the sketch's thread
	static void frame(Runnable code) throws Throwable {
		failure = null;
		// The new latch exists before the task is set, since the hook counts down whichever latch
		// is current once it sees a task.
		done = new CountDownLatch(1);
		task = code;
		game.loop();
		assertTrue(done.await(30, TimeUnit.SECONDS), "no frame was drawn");
		if (failure != null) {
			// Assertion errors thrown on the sketch thread are rethrown here so JUnit reports them
			// against the test.
			throw failure;
		}
	}

	static void key(int code, boolean down) {
		// The handlers read keyCode, so it is set before they are called directly, as a real key
		// event would.
		game.keyCode = code;
		if (down) {
			game.keyPressed();
		} else {
			game.keyReleased();
		}
	}

	// a ghost at the given place and speed, put in the manager
	static sost.Ghost ghost(float x, float y, float dx, float dy, boolean top) {
		// Ghost is an inner class, so it needs the sketch as its enclosing instance.
		sost.Ghost g = game.new Ghost();
		g.pos.set(x, y);
		g.mov.set(dx, dy);
		g.isTop = top;
		game.ghosts.add(g);
		return g;
	}

	@BeforeAll
	static void start() throws Throwable {
		game = new sost();
		game.registerMethod("draw", new SostTest());
		PApplet.runSketch(new String[] { "sost" }, game);
		// An empty frame blocks until the sketch has finished its first draw, so setup has run
		// before any test.
		frame(() -> {});
	}

	@Test
	@Order(1)
	void startsWithFiveGhostsNoScoreAndLoadedFiles() throws Throwable {
		frame(() -> {
			assertEquals(5, game.ghosts.size());
			assertEquals(0, game.score);
			assertEquals(40, game.ghostpic.width);
			assertEquals(40, game.runny.width);
			assertNotNull(game.font.getGlyph('S'));
		});
	}

	@Test
	void keysMoveTheRunnerOnlyWhileHeld() throws Throwable {
		float[] speed = new float[2];
		frame(() -> {
			game.player.pos.set(500, 300);
			game.player.mov.set(0, 0);
			key(KeyEvent.VK_D, true);
			key(KeyEvent.VK_W, true);
			// AltGr: AWT's code lies past the end of keys, the OpenGL window's code below 0
			key(KeyEvent.VK_ALT_GRAPH, true);
			key(KeyEvent.VK_ALT_GRAPH, false);
			key(-54, true);
			key(-54, false);
		});
		frame(() -> {
			assertTrue(game.player.pos.x > 500 && game.player.pos.y < 300);
			key(KeyEvent.VK_D, false);
			key(KeyEvent.VK_W, false);
			// Once both keys are up, the next frame must leave the speed exactly as recorded,
			// proving released keys no longer steer.
			speed[0] = game.player.mov.x;
			speed[1] = game.player.mov.y;
		});
		frame(() -> {
			assertEquals(speed[0], game.player.mov.x);
			assertEquals(speed[1], game.player.mov.y);
			game.player.mov.set(0, 0);
		});
	}

	@Test
	void kPullsTheFirstGhostInRangeUntilReleased() throws Throwable {
		sost.Ghost[] g = new sost.Ghost[2];
		frame(() -> {
			game.player.pos.set(500, 300);
			game.ghosts.clear();
			// The farther ghost (60 px away) goes in first and the nearer one (30 px) second, so
			// the pull must pick list order, not distance.
			g[0] = ghost(560, 300, 0, 0, true);
			g[1] = ghost(530, 300, 0, 0, true);
			key(KeyEvent.VK_K, true);
		});
		frame(() -> {
			assertSame(g[0], game.player.pulling);
			assertTrue(g[0].pulled);
		});
		frame(() -> {
			assertTrue(g[0].mov.x < 0);
			assertEquals(0, g[1].mov.x);
			key(KeyEvent.VK_K, false);
		});
		frame(() -> {
			assertNull(game.player.pulling);
			assertFalse(g[0].pulled);
			game.ghosts.clear();
			key(KeyEvent.VK_K, true);
		});
		frame(() -> {
			assertNull(game.player.pulling);
			key(KeyEvent.VK_K, false);
		});
	}

	@Test
	void ghostsRefillStartAtASideAndWrap() throws Throwable {
		sost.Ghost[] g = new sost.Ghost[1];
		frame(() -> game.ghosts.clear());
		for (int i = 0; i < 4; i++) {
			frame(() -> {});
		}
		frame(() -> {
			assertEquals(5, game.ghosts.size());
			boolean[] side = new boolean[2];
			for (int i = 0; i < 100; i++) {
				sost.Ghost n = game.new Ghost();
				assertTrue(n.pos.x == 0 || n.pos.x == game.width);
				assertTrue(n.pos.y >= game.height / 4.0f && n.pos.y <= game.height * 3 / 4.0f);
				side[n.pos.x == 0 ? 0 : 1] = true;
			}
			assertTrue(side[0] && side[1]);
			// Starting at x=1 with dx=-2 it reaches -1 and wraps to width-1.
			g[0] = ghost(1, 300, -2, 0, true);
		});
		frame(() -> assertEquals(game.width - 1, g[0].pos.x, 0.01));
	}

	@Test
	void ghostsScoreOnlyThroughTheirOwnBand() throws Throwable {
		sost.Ghost[] g = new sost.Ghost[3];
		int[] score = new int[1];
		frame(() -> {
			score[0] = game.score;
			// A top ghost leaving the top and a bottom ghost leaving the bottom score one each
			// (+2); a top ghost leaving the bottom scores nothing and stays.
			g[0] = ghost(500, 1, 0, -3, true);
			g[1] = ghost(500, game.height - 1, 0, 3, false);
			g[2] = ghost(700, game.height - 1, 0, 3, true);
		});
		frame(() -> {
			assertEquals(score[0] + 2, game.score);
			assertFalse(game.ghosts.contains(g[0]) || game.ghosts.contains(g[1]));
			assertTrue(game.ghosts.contains(g[2]));
		});
	}

	@Test
	void bandsAreRedOnTopAndBlueBelow() throws Throwable {
		for (int i = 0; i < 60; i++) {
			frame(() -> game.ghosts.clear());
		}
		frame(() -> {
			int top = game.get(game.width - 20, 45);
			int bottom = game.get(game.width - 20, game.height - 20);
			// Red must beat twice green plus blue by 20, e.g. red 200 passes with green+blue 80.
			assertTrue(game.red(top) > 2 * (game.green(top) + game.blue(top)) + 20);
			assertTrue(game.blue(bottom) > 2 * (game.red(bottom) + game.green(bottom)) + 20);
		});
	}

	@Test
	void touchCheckKeyAndCleanRules() throws Throwable {
		frame(() -> {
			sost.Base a = game.new Base();
			sost.Base b = game.new Base();
			b.pos.set(3, 4);
			// The 3-4-5 triangle puts b exactly 5 away, so touch needs a distance strictly below
			// the radius.
			assertFalse(a.touch(b, 5));
			assertTrue(a.touch(b, 5.01f));

			game.keys[KeyEvent.VK_K] = true;
			assertTrue(game.checkKey("k") && game.checkKey("K"));
			game.keys[KeyEvent.VK_K] = false;
			assertFalse(game.checkKey("k"));
			assertFalse(game.checkKey("nosuchkey"));

			sost.Manager m = game.new Manager();
			sost.Base[] all = new sost.Base[4];
			for (int i = 0; i < 4; i++) {
				all[i] = game.new Base();
				// Every Base except index 2 is flagged, so clean must leave just that one.
				all[i].remove = i != 2;
				m.add(all[i]);
			}
			m.clean();
			assertEquals(1, m.size());
			assertSame(all[2], m.get(0));
		});
	}
}
