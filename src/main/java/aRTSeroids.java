import java.util.ArrayList;

import processing.core.PApplet;

public class aRTSeroids extends PApplet {

	ArrayList<Ship> ships = new ArrayList<Ship>();
	ArrayList<Rock> rocks = new ArrayList<Rock>();
	ArrayList<Bullet> bullets = new ArrayList<Bullet>();
	ArrayList<Ship> shipsToKill = new ArrayList<Ship>();
	ArrayList<Rock> rocksToKill = new ArrayList<Rock>();
	ArrayList<Bullet> bulletsToKill = new ArrayList<Bullet>();
	ArrayList<Rock> rocksToAdd = new ArrayList<Rock>();
	int level=1;
	int extralives=0;
	int score;
	float sx, sy, ex, ey;
	ArrayList<Ship> selectedShips;

	/**
	 * System setup, window-size, frame-rate and initial ships and rocks
	 */
	public void setup() {
		size(800, 800);
		frameRate(30);
		startShips();
		addRocks();
	}

	/**
	 * Init ships.
	 */
	public void startShips() {
		ships = new ArrayList<Ship>();
		for (int i = 0; i < 20; i++) {
			ships.add(new Ship(random(100, 700), random(100, 700)));
		}
	}

	/**
	 * Process key inputs. 's' adds a new ship. 'r' resets the game.
	 */
	public void keyPressed() {
		if (key == 's' || key == 'S') {
			ships.add(new Ship(400, 400));
			extralives++;
		}
		if (key == 'r' || key == 'R') {
			extralives = 0;
			score = 0;
			rocks = new ArrayList<Rock>();
			level = 1;
			addRocks();
			startShips();
			bullets = new ArrayList<Bullet>();
			rocksToAdd = new ArrayList<Rock>();
		}
	}

	/**
	 * Main game loop. Reinitiates asteroids if all asteroids are destroyed.
	 */
	public void draw() {
		shipsToKill = new ArrayList<Ship>();
		rocksToKill = new ArrayList<Rock>();
		bulletsToKill = new ArrayList<Bullet>();
		rocksToAdd = new ArrayList<Rock>();

		background(0);
		fill(255);
		text("aRTSeroids", 20, 20);
		text("(s for extra ship, r to reset)", 120, 20);
		text("score:" + score, 520, 20);
		text("extra ships used:" + extralives, 620, 20);
		for (Ship ship : ships) {
			ship.move();
			ship.draw();
			for (Rock rock : rocks) {
				if (rock.hit(ship)) {
					shipsToKill.add(ship);
					rocksToKill.add(rock);
					rock.split();
				}
			}
		}
		for (Rock rock : rocks) {
			rock.move();
			rock.draw();
		}
		for (Bullet b : bullets) {
			if (!b.move()) {
				bulletsToKill.add(b);
			}
			b.draw();
			for (Rock r : rocks) {
				if (r.hit(b)) {
					rocksToKill.add(r);
					r.split();
					bulletsToKill.add(b);
				}
			}
		}
		stroke(255);
		if (mousePressed) {
			fill(255, 64);
			rect(sx, sy, mouseX - sx, mouseY - sy);
		}
		// Removals and additions are deferred to here because the loops above iterate these lists;
		// changing them inside the loops would throw ConcurrentModificationException.
		rocks.removeAll(rocksToKill);
		bullets.removeAll(bulletsToKill);
		ships.removeAll(shipsToKill);
		// Fragments join after removals, so a fragment never meets the hits of the frame that made
		// it.
		rocks.addAll(rocksToAdd);
		
		if (rocks.size() == 0) {
			level++;
			addRocks();
		}
	}

	/**
	 *  Spawn asteroids according to level.
	 */
	public void addRocks() {
		// Rock count grows with level: level 1 spawns 8, level 2 spawns 11.
		for (int i = 0; i < 5 + level * 3; i++)
			rocks.add(new Rock(random(100, 700), random(100, 700), 3));
	}

	/**
	 * on mouse down start selection rectangle.
	 */
	public void mousePressed() {
		sx = mouseX;
		sy = mouseY;
	}

	/**
	 * on mouse up: if the mouse moved less than 5 units, send the selected ships to the click point,
	 * otherwise select the ships inside the rectangle.
	 */
	public void mouseReleased() {
		// A release within 5 units of the press counts as a click, giving the press point to the
		// current selection as target and keeping the selection.
		if (dist(mouseX, mouseY, sx, sy) < 5) {
			if (selectedShips != null)
				for (Ship ship : selectedShips) {
					ship.tx = sx;
					ship.ty = sy;
				}
			return;
		}
		// A drag replaces the selection; ships outside the rectangle are deselected.
		selectedShips = new ArrayList<Ship>();
		float sx2 = min(sx, mouseX);
		float ex2 = max(sx, mouseX);
		float sy2 = min(sy, mouseY);
		float ey2 = max(sy, mouseY);
		for (Ship ship : ships) {
			if (ship.x > sx2 && ship.x < ex2 && ship.y > sy2 && ship.y < ey2) {
				ship.selected = true;
				selectedShips.add(ship);
			} else {
				ship.selected = false;
			}
		}
	}

	/**
	 * General class for all objects that can have collisions: rocks, ships and bullets.
	 */
	class Thing {
		float x, y, xs, ys, a, sz;

		/**
		 * Wraps positions to the opposite edge of the 800x800 field.
		 */
		public void bounds() {
			if (x < 0)
				x = 800;
			if (y < 0)
				y = 800;
			if (y > 800)
				y = 0;
			if (x > 800)
				x = 0;
		}

		public boolean hit(Thing other) {
			if (dist(x, y, other.x, other.y) < sz + other.sz) {
				return true;
			}
			return false;
		}
	}

	/**
	 * A shot fired by a ship, living for a limited number of frames.
	 */
	class Bullet extends Thing {
		Bullet(Ship shp) {
			x = shp.x + shp.sz * cos(shp.a);
			y = shp.y + shp.sz * sin(shp.a);
			xs = shp.xs + 3 * cos(shp.a);
			ys = shp.ys + 3 * sin(shp.a);
			sz = 1;
		}

		/**
		 * Lasts about 100 frames; move() returns false once life drops below zero.
		 */
		int life = 100;

		public boolean move() {
			x += xs;
			y += ys;
			bounds();
			life--;
			if (life < 0)
				return false;
			return true;
		}

		public void draw() {
			stroke(255);
			line(x, y, x, y);
		}
	}

	/**
	 * Class for Rocks, asteroids or smaller parts of these.
	 */
	class Rock extends Thing {
		boolean splitted = false;
		int scale = 3;
		float max = 1;
		float[] ptx = new float[6];
		float[] pty = new float[6];

		/**
		 *  Split asteroids. Quits if already splitted, so each rock scores and splits only once.
		 */
		public void split() {
			// A rock can be hit by several ships or bullets in one frame; this guard keeps it to
			// one point and one pair of fragments, though it may still be queued in rocksToKill
			// more than once.
			if (splitted)
				return;
			splitted = true;
			score++;
			// Only scale-3 rocks split, into two scale-2 rocks at the same spot; scale-2 rocks
			// just vanish, so each starting rock yields at most three points.
			if (scale > 2) {
				rocksToAdd.add(new Rock(x, y, scale - 1));
				rocksToAdd.add(new Rock(x, y, scale - 1));
			}
		}

		Rock(float xi, float yi, int scale) {
			this.scale = scale;
			x = xi;
			y = yi;
			sz = scale * 10;
			// Dividing by scale makes larger rocks slower; a scale-3 rock moves at most a third of
			// a unit per axis per frame.
			xs = random(-max, max) / scale;
			ys = random(-max, max) / scale;
			for (int i = 0; i < 6; i++) {
				float r = random(sz * 0.5f, sz);
				float a = i * TWO_PI / 6.0f;
				ptx[i] = r * cos(a);
				pty[i] = r * sin(a);
			}
		}

		public void draw() {
			noFill();
			stroke(200 + random(50), 100 + random(50), 0);
			pushMatrix();
			translate(x, y);
			line(ptx[5], pty[5], ptx[0], pty[0]);
			for (int i = 1; i < 6; i++)
				line(ptx[i - 1], pty[i - 1], ptx[i], pty[i]);
			popMatrix();
		}

		public void move() {
			x += xs;
			y += ys;
			bounds();
		}
	}

	/**
	 * Managing ship control and rules for each timeslice. Among those:
	 * <li>Go after any rock that comes within danger distance. Drop it once it is split or out of range.
	 * <li>If power>=100 and chasing a rock, shoot.
	 * <li>Otherwise steer towards the target position.
	 */
	class Ship extends Thing {
		float tx=400, ty=400, spd=0.1f, tspd=0.1f;
		Rock followingRock = null;
		float power;
		boolean selected;
		float dangerDist;

		Ship(float x, float y) {
			power = random(100);
			dangerDist = 120;
			sz = 20;
			a = random(TWO_PI);
			this.x = x;
			this.y = y;
		}

		/**
		 *  Main control routine, and biggest part of the class. Implementing spatial and movement rules
		 */
		public void move() {
			if (power < 100)
				power += 10;

			if (followingRock == null) {
				for (Rock r : rocks)
					if (dist(x, y, r.x, r.y) < dangerDist) {
						followingRock = r;
						break;
					}
			} else if (followingRock.splitted || dist(x, y, followingRock.x, followingRock.y) > dangerDist)
				followingRock = null;

			if (followingRock != null)
				if (power >= 100) {
					bullets.add(new Bullet(this));
					power = 0;
				}
			float targx = tx;
			float targy = ty;
			if (followingRock != null) {
				targx = followingRock.x;
				targy = followingRock.y;
			}
			float dx = targx - x;
			float dy = targy - y;
			// Aim through the screen edge when the target is more than half the window away on an
			// axis, since bounds() wraps ships; a dx of 500 on an 800 window flips to -500,
			// steering the other way.
			if (abs(dx) > width / 2)
				dx *= -1;
			if (abs(dy) > height / 2)
				dy *= -1;
			float desiredAngle = atan2(dy, dx);
			
			// Normalise the heading error to half-turns and wrap it into [-1, 1], so the ship
			// turns the short way; e.g. a=3.0, desired=-3.0 gives 1.91, wrapped to -0.09, a turn
			// of under 0.1 half-turns that is left alone.
			float angleDiff = (a - desiredAngle) / PI;
			while (angleDiff > 1)
				angleDiff -= 2;
			while (angleDiff < -1)
				angleDiff += 2;
			if (abs(angleDiff) > 0.1) {
				if (angleDiff > 0)
					a -= tspd;
				else
					a += tspd;
			}
			xs += cos(a) * spd;
			ys += sin(a) * spd;
			// Damping of 1% a frame caps speed near spd / 0.01 = 10 units per frame.
			xs *= 0.99f;
			ys *= 0.99f;
			x += xs;
			y += ys;
			bounds();
		}

		public void draw() {
			pushMatrix();
			noFill();
			if (selected)
				stroke(random(128) + 127);
			else
				stroke(0, 128 + random(127), 0);
			translate(x, y);
			rotate(a);
			triangle(0 + sz, 0, 0 - sz / 2, 0 - sz / 2, 0 - sz / 2, 0 + sz / 2);
			popMatrix();

		}
	}

	public static void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "aRTSeroids" });
	}
}
