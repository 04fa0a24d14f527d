/*
 * Tests the aRTSeroids sketch without its window loop by building an off-screen sketch and calling
 * its key and mouse handlers and draw() directly, then checking ships, rocks, bullets, score and
 * level. The sketch, drag, ship and rock helpers set up each case, and every test starts from a
 * fresh sketch, so no state is shared between tests.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import processing.core.PGraphicsJava2D;

/**
 * Drives the sketch through its own methods, as the running program calls them. Needs a display
 * (xvfb-run), since Processing 2's PApplet is an AWT Applet.
 */
public class aRTSeroidsTest {

	/**
	 * Gives the sketch an 800 by 800 non-primary Java2D renderer and sets width and height by hand
	 * to match, so draw() can be called directly.
	 */
	static aRTSeroids sketch() {
		aRTSeroids sk = new aRTSeroids();
		PGraphicsJava2D g = new PGraphicsJava2D();
		g.setParent(sk);
		g.setPrimary(false);
		g.setSize(800, 800);
		sk.g = g;
		sk.width = 800;
		sk.height = 800;
		g.beginDraw();
		return sk;
	}

	/**
	 * Sets mouseX and mouseY before each handler call, since the handlers read position from those
	 * fields; a drag of a few pixels acts as a click.
	 */
	static void drag(aRTSeroids sk, int x1, int y1, int x2, int y2) {
		sk.mouseX = x1;
		sk.mouseY = y1;
		sk.mousePressed();
		sk.mouseX = x2;
		sk.mouseY = y2;
		sk.mouseReleased();
	}

	static aRTSeroids.Ship ship(aRTSeroids sk, float x, float y, float power) {
		aRTSeroids.Ship s = sk.new Ship(x, y);
		s.a = 0;
		s.power = power;
		sk.ships.add(s);
		return s;
	}

	/**
	 * Zeroes the speed so the rock stays put unless a test sets xs and ys itself.
	 */
	static aRTSeroids.Rock rock(aRTSeroids sk, float x, float y, int scale) {
		aRTSeroids.Rock r = sk.new Rock(x, y, scale);
		r.xs = 0;
		r.ys = 0;
		sk.rocks.add(r);
		return r;
	}

	static void assertScales(aRTSeroids sk, int count, int scale) {
		assertEquals(count, sk.rocks.size());
		for (aRTSeroids.Rock r : sk.rocks)
			assertEquals(scale, r.scale);
	}

	@Test
	public void startGivesTwentyShipsAndLevelOneRocks() {
		aRTSeroids sk = sketch();
		sk.startShips();
		sk.addRocks();
		assertEquals(20, sk.ships.size());
		assertScales(sk, 8, 3);
		sk.draw();
		assertEquals(1, sk.level);
	}

	@Test
	public void sKeyAddsShipAtCentreAndCountsIt() {
		aRTSeroids sk = sketch();
		sk.startShips();
		sk.key = 's';
		sk.keyPressed();
		sk.key = 'S';
		sk.keyPressed();
		// Lowercase and uppercase each add one ship: 20 + 2 = 22. The newest is last, at index 21,
		// at the centre (400, 400), and extralives counts both.
		assertEquals(22, sk.ships.size());
		aRTSeroids.Ship added = sk.ships.get(21);
		assertEquals(400, added.x, 0);
		assertEquals(400, added.y, 0);
		assertEquals(2, sk.extralives);
	}

	@Test
	public void rKeyResetsShipsCountersAndRocks() {
		// Runs the whole scenario once for each case of the key.
		for (char r : new char[] { 'r', 'R' }) {
			aRTSeroids sk = sketch();
			sk.startShips();
			sk.addRocks();
			sk.key = 's';
			sk.keyPressed();
			sk.keyPressed();
			for (int i = 0; i < 20; i++)
				sk.draw();
			List<aRTSeroids.Ship> before = new ArrayList<aRTSeroids.Ship>(sk.ships);
			sk.score = 5;
			sk.level = 3;
			sk.key = r;
			sk.keyPressed();
			assertEquals(20, sk.ships.size());
			// No ship from before the reset may remain, so the reset must build new Ship objects.
			for (aRTSeroids.Ship s : before)
				assertFalse(sk.ships.contains(s));
			assertEquals(0, sk.score);
			assertEquals(0, sk.extralives);
			assertTrue(sk.bullets.isEmpty());
			assertEquals(1, sk.level);
			assertScales(sk, 8, 3);
			sk.draw();
			assertEquals(1, sk.level);
		}
	}

	@Test
	public void dragSelectsExactlyTheShipsInside() {
		aRTSeroids sk = sketch();
		aRTSeroids.Ship in = ship(sk, 200, 200, 0);
		aRTSeroids.Ship out = ship(sk, 500, 500, 0);
		drag(sk, 450, 450, 550, 550);
		assertTrue(out.selected);
		// Dragging from bottom right to top left still selects the box from 100 to 300, and the
		// ship chosen by the earlier drag must lose its selection.
		drag(sk, 300, 300, 100, 100);
		assertTrue(in.selected);
		assertFalse(out.selected);
		assertEquals(1, sk.selectedShips.size());
		assertSame(in, sk.selectedShips.get(0));
	}

	@Test
	public void clickSendsSelectedShipsAndTheySteerThere() {
		aRTSeroids sk = sketch();
		sk.startShips();
		drag(sk, 100, 100, 102, 103);
		for (aRTSeroids.Ship s : sk.ships) {
			assertFalse(s.selected);
			assertEquals(400, s.tx, 0);
			assertEquals(400, s.ty, 0);
		}

		sk = sketch();
		// A distant rock keeps the rock list non-empty, so draw() does not start the next level.
		rock(sk, 50, 750, 3);
		aRTSeroids.Ship sent = ship(sk, 400, 300, 0);
		aRTSeroids.Ship left = ship(sk, 700, 100, 0);
		drag(sk, 350, 250, 450, 350);
		// The click at (400, 100) retargets only the selected ship; the unselected one keeps ty
		// 400.
		drag(sk, 400, 100, 401, 101);
		assertEquals(400, sent.tx, 0);
		assertEquals(100, sent.ty, 0);
		assertEquals(400, left.ty, 0);
		for (int i = 0; i < 40; i++)
			sk.draw();
		assertTrue(sent.y < 300);
	}

	@Test
	public void shipChasesNearRockAndItsBulletSplitsIt() {
		aRTSeroids sk = sketch();
		ship(sk, 300, 300, 100);
		aRTSeroids.Rock target = rock(sk, 380, 300, 3);
		sk.draw();
		assertEquals(1, sk.bullets.size());
		aRTSeroids.Bullet shot = sk.bullets.get(0);
		// Stops as soon as the score rises, with at most 30 frames.
		for (int i = 0; i < 30 && sk.score == 0; i++)
			sk.draw();
		assertEquals(1, sk.score);
		assertFalse(sk.rocks.contains(target));
		assertFalse(sk.bullets.contains(shot));
		assertScales(sk, 2, 2);
	}

	@Test
	public void smallRockLeavesNoFragmentsAndMissesExpire() {
		aRTSeroids sk = sketch();
		ship(sk, 300, 300, 100);
		rock(sk, 360, 300, 2);
		aRTSeroids.Rock far = rock(sk, 700, 700, 3);
		for (int i = 0; i < 30 && sk.score == 0; i++)
			sk.draw();
		assertEquals(1, sk.score);
		assertEquals(1, sk.rocks.size());
		assertSame(far, sk.rocks.get(0));

		sk = sketch();
		rock(sk, 700, 700, 3);
		// Nothing is near the bullet, so it lives out its time: it is still there after 100 frames
		// and gone on the 101st.
		sk.bullets.add(sk.new Bullet(sk.new Ship(100, 100)));
		for (int i = 0; i < 100; i++)
			sk.draw();
		assertEquals(1, sk.bullets.size());
		sk.draw();
		assertEquals(0, sk.bullets.size());
	}

	@Test
	public void rockTouchingShipsRemovesThemAndSplitsOnce() {
		aRTSeroids sk = sketch();
		ship(sk, 300, 300, 0);
		ship(sk, 300, 380, 0);
		rock(sk, 300, 340, 3);
		// One frame: the rock touches both ships and removes them, but it scores 1 and splits only
		// once, into two scale-2 rocks.
		sk.draw();
		assertEquals(0, sk.ships.size());
		assertEquals(1, sk.score);
		assertScales(sk, 2, 2);
	}

	@Test
	public void lastRockGoneStartsNextLevel() {
		aRTSeroids sk = sketch();
		// An empty rock list makes draw() raise the level from 1 to 2 and add 11 scale-3 rocks.
		sk.draw();
		assertEquals(2, sk.level);
		assertScales(sk, 11, 3);
	}

	@Test
	public void thingsWrapToTheOppositeEdge() {
		aRTSeroids sk = sketch();
		// 799.9 + 0.5 = 800.4 wraps to exactly 0, and 0.1 - 0.5 = -0.4 wraps to exactly 800.
		aRTSeroids.Rock a = rock(sk, 799.9f, 0.1f, 3);
		a.xs = 0.5f;
		a.ys = -0.5f;
		aRTSeroids.Rock b = rock(sk, 0.1f, 799.9f, 3);
		b.xs = -0.5f;
		b.ys = 0.5f;
		sk.draw();
		assertEquals(0, a.x, 0);
		assertEquals(800, a.y, 0);
		assertEquals(800, b.x, 0);
		assertEquals(0, b.y, 0);
	}
}
