/*
 * Drives the Arkigen sketch's inner classes through one shared Arkigen instance. Each test gets a
 * fresh Game and DataLoader, steps the current world frame by frame with simulated keys and mouse
 * positions, and asserts on positions, velocities and drawn pixels. Several tests depend on the
 * model order in the world the Game constructor loads. Since app is static, anything a test sets
 * on it, such as mouseX or g, stays set for later tests; only frameRate, width and height are
 * reset before each.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PGraphicsJava2D;

/**
 * Runs the sketch's own classes as the program joins them. Constructing the PApplet needs a
 * display, so the tests run under Xvfb where there is none.
 */
public class ArkigenTest
{
	/**
	 * Inner classes can only be built through an enclosing instance, hence the app.new calls
	 * throughout.
	 */
	static final Arkigen app = new Arkigen();
	Arkigen.Game game;
	Arkigen.DataLoader loader;
	ArrayList models;

	@Before
	public void load()
	{
		app.frameRate = 30;
		// An 800 by 420 screen puts the middle at (400,210), the origin the camera and drag pixel
		// arithmetic below counts from.
		app.width = 800;
		app.height = 420;
		game = app.new Game();
		loader = app.new DataLoader();
		// This is the world's own list, not a copy, so models the world adds later show up here
		// too.
		models = game.currentWorld.models;
	}

	Arkigen.Model model(int i)
	{
		return (Arkigen.Model)models.get(i);
	}

	void frames(int n)
	{
		for(int i=0; i<n; i++) game.currentWorld.frame(game.keys);
	}

	/**
	 * Sets keyCode before keyPressed so the Game records which key is held in game.keys; the key
	 * is released after the n frames.
	 */
	void hold(int keyCode, int n)
	{
		app.keyCode = keyCode;
		game.keyPressed();
		frames(n);
		game.keyReleased();
	}

	Arkigen.Static body(String polygon, String material, float x, float y)
	{
		// The parameter string needs at least one key=value pair, because inputToArray reads each
		// value from after its '='.
		return app.new Static("body", loader.loadPolygon(polygon), loader.loadMaterial(material), app.new Point(x, y), 0, game.settings, "none=0");
	}

	Arkigen.Sheep sheep(float x, float y)
	{
		// With neighbourRadius 50 and neighbourSeparateRadius 20, sheep 20 to 50 apart pull
		// together and those nearer than 20 push apart.
		return app.new Sheep("sheep", loader.loadPolygon("tinyBox"), loader.loadMaterial("wool"), app.new Point(x, y), 0, game.settings, "initialVelocRange=0&neighbourRadius=50&neighbourSeparateRadius=20&separateK=35&stickK=6");
	}

	float distance(Arkigen.Model a, Arkigen.Model b)
	{
		return app.new Vector(a.center.x-b.center.x, a.center.y-b.center.y).length();
	}

	@Test
	public void startLoadsSettingsAndTheMainWorldCameraFirst()
	{
		assertEquals("data/worlds/", game.settings.GAMEWORLD_PATH);
		assertEquals(2, game.settings.PIXELS_PER_METER, 0);
		String[] types = new String[models.size()];
		for(int i=0; i<types.length; i++) types[i] = model(i).getClass().getSimpleName();
		// The camera always comes first and the ship second; model(0) and model(1) rely on that
		// order.
		assertEquals(Arrays.asList("Camera", "HumanAgent", "Drag", "Static", "Static", "SheepDispenser", "Sheep"), Arrays.asList(types));
		assertEquals("camera", model(0).name);
		assertEquals("humanagent", model(1).name);
	}

	@Test
	public void arrowKeysDriveBrakeAndTurnTheShip()
	{
		Arkigen.HumanAgent ship = (Arkigen.HumanAgent)model(1);
		hold(PApplet.UP, 10);
		// Thrust with no rotation moves the ship towards negative y, so up on screen is negative
		// y.
		assertTrue(ship.center.y < -1);
		assertEquals(0, ship.center.x, 1e-3);
		assertFalse(ship.particleManager.particles.isEmpty());
		Arkigen.Particle exhaust = (Arkigen.Particle)ship.particleManager.particles.get(0);
		assertTrue(exhaust.center.y > ship.center.y);
		assertFalse(game.keys[0]);

		hold(PApplet.DOWN, 20);
		// Braking for 20 frames does more than cancel the upward speed, leaving b positive.
		assertTrue(ship.veloc.b > 0);

		hold(PApplet.LEFT, 5);
		assertTrue(ship.rotationSpeed > 0);
		assertTrue(ship.poly.rotation > 0 && ship.poly.rotation < PApplet.PI);
		hold(PApplet.RIGHT, 15);
		assertTrue(ship.rotationSpeed < 0);
	}

	@Test
	public void cameraClosesPartOfTheGapAndStaysWithinMaxDisp()
	{
		Arkigen.Camera camera = (Arkigen.Camera)model(0);
		// follow is an index into the models list.
		model(camera.follow).center = app.new Point(80, -40);
		frames(1);
		// Per frame the camera closes one eighth of the gap: 80/8 = 10 and -40/8 = -5.
		assertEquals(10, camera.center.x, 1e-4);
		assertEquals(-5, camera.center.y, 1e-4);

		model(camera.follow).center = app.new Point(5000, 0);
		frames(100);
		// After 100 frames x has reached the maxDisp limit, while y has converged on the target's
		// 0.
		assertEquals(camera.maxDisp, camera.center.x, 1e-2);
		assertEquals(0, camera.center.y, 1e-2);
	}

	@Test
	public void dragMarkerMovesTowardsTheMouseInWorldUnits()
	{
		Arkigen.Camera camera = (Arkigen.Camera)model(0);
		Arkigen.Drag drag = (Arkigen.Drag)model(2);
		// With invSpeed 0 the camera stays where it is placed, so the mouse's world position does
		// not drift.
		camera.invSpeed = 0;
		camera.center = app.new Point(20, 10);
		// The pixel (500,110) is (100,-100) from the middle (400,210), halved at 2 pixels a unit.
		app.mouseX = 500;
		app.mouseY = 110;
		frames(1);
		// The mouse is at (50,-50) from the camera, so (70,-40) in the world; a quarter of the way.
		assertEquals(17.5f, drag.center.x, 1e-4);
		assertEquals(-10, drag.center.y, 1e-4);
		// Each frame covers a quarter of what is left, so after 60 more frames the marker sits on
		// the target.
		frames(60);
		assertEquals(70, drag.center.x, 1e-2);
		assertEquals(-40, drag.center.y, 1e-2);
	}

	@Test
	public void overlappingBodiesArePushedApartAndBounce()
	{
		Arkigen.Static a = body("box", "wood", 0, 0), b = body("box", "wood", 12, 0);
		a.veloc = app.new Vector(5, 0);
		// The boxes overlap by 4 units (16-unit sides at 12 apart), and each is pushed out half
		// that: a to -2, b to 14; with equal masses the sum of x velocities stays 5.
		game.currentWorld.collide(b, a);
		assertEquals(-2, a.center.x, 1e-4);
		assertEquals(14, b.center.x, 1e-4);
		assertEquals(5, a.veloc.a + b.veloc.a, 1e-3);
		assertTrue(a.veloc.a < 5 && b.veloc.a > 0);

		Arkigen.Static wall = body("wall", "stone", 0, 0), box = body("box", "wood", 0, 12);
		box.veloc = app.new Vector(0, -5);
		// The wall neither moves nor gains speed, so the box takes the whole 1-unit push and all
		// of the speed change.
		game.currentWorld.collide(box, wall);
		assertEquals(0, wall.center.y, 0);
		assertEquals(0, wall.veloc.length(), 0);
		assertEquals(13, box.center.y, 1e-4);
		assertTrue(box.veloc.b > -5 && box.rotationSpeed != 0);

		// A box turned by 0.3 slides along the wall, its lowest corner dug in by its spin: the
		// corner's speed along the normal reverses, scaled by the bounce.
		box = body("box", "wood", 0, 14);
		box.poly = box.poly.rotate(0.3f);
		box.veloc = app.new Vector(1, 0);
		box.rotationSpeed = 2;
		// rx is the contact corner's lever arm after the 0.3 turn; the bounce is the product of
		// both materials' bounce values.
		float rx = app.new Point(8, -8).rotate(0.3f).x, e = box.material.bounce*wall.material.bounce;
		game.currentWorld.collide(box, wall);
		// Before the hit the corner's normal speed is 0 - 2*rx; afterwards it must equal -e times
		// that.
		assertEquals(-e*(-2*rx), box.veloc.b - box.rotationSpeed*rx, 1e-3);
	}

	@Test
	public void staticBodyCoastsAndSlows()
	{
		Arkigen.Static crate = (Arkigen.Static)model(4);
		float x = crate.center.x;
		crate.veloc = app.new Vector(30, 0);
		frames(10);
		assertTrue(crate.center.x > x + 5);
		// After 10 frames the crate still moves forward, yet slower than one 0.995 step of damping
		// would leave it.
		assertTrue(crate.veloc.a > 0 && crate.veloc.a < 30*0.995f);
	}

	@Test
	public void dispenserLetsOutOneSheepEverySheepDelayFrames()
	{
		Arkigen.GameWorld world = app.new GameWorld();
		world.addModel(app.new SheepDispenser("pen", loader.loadPolygon("pen"), loader.loadMaterial("outline"), app.new Point(0, 0), 0, game.settings, "numSheep=3&sheepDelay=4"));
		// With sheepDelay 4 the first three frames release nothing and the fourth adds the first
		// sheep.
		for(int i=0; i<3; i++) world.frame(game.keys);
		assertEquals(1, world.models.size());
		world.frame(game.keys);
		assertEquals(2, world.models.size());
		assertEquals("sheep", ((Arkigen.Model)world.models.get(1)).name);
		// After 20 more frames only 3 sheep exist in all, matching numSheep, so the list holds the
		// dispenser plus three.
		for(int i=0; i<20; i++) world.frame(game.keys);
		assertEquals(4, world.models.size());
	}

	@Test
	public void sheepFleeTheNearHumanAndFollowItWhenAlone()
	{
		Arkigen.Model human = model(1);
		// The near sheep starts 20 units from the ship and the alone sheep 100; each runs in its
		// own two-model list so the two never interact.
		Arkigen.Sheep near = sheep(20, 0), alone = sheep(100, 0);
		ArrayList nearWorld = new ArrayList(Arrays.asList(human, near)), aloneWorld = new ArrayList(Arrays.asList(human, alone));
		for(int i=0; i<30; i++)
		{
			near.frame(nearWorld, game.keys);
			alone.frame(aloneWorld, game.keys);
		}
		assertTrue(distance(near, human) > 21);
		assertTrue(distance(alone, human) < 99);
	}

	@Test
	public void neighbouringSheepStickAndSeparate()
	{
		// a and b are 40 apart, within neighbourRadius but outside the separate radius, so they
		// close in; c and d are 10 apart, inside it, so they spread out.
		Arkigen.Sheep a = sheep(0, 0), b = sheep(40, 0), c = sheep(0, 100), d = sheep(10, 100);
		ArrayList flock = new ArrayList(Arrays.asList(a, b, c, d));
		// Sheep update one after another within a step, so later sheep see the moves the earlier
		// ones already made.
		for(int i=0; i<30; i++) for(Object s : flock) ((Arkigen.Sheep)s).frame(flock, game.keys);
		assertTrue(distance(a, b) < 39);
		assertTrue(distance(c, d) > 11);
	}

	@Test
	public void rendererDrawsBodiesRelativeToTheCameraAndGlowLightsSpecularOnes()
	{
		// An offscreen Java2D surface is put in app.g so the renderer's drawing calls land where
		// pg.get can read them back.
		PGraphics pg = new PGraphicsJava2D();
		pg.setParent(app);
		pg.setSize(800, 420);
		app.g = pg;
		Arkigen.Model camera = model(0), marker = model(2);
		camera.center = app.new Point(10, 5);
		marker.center = app.new Point(90, 15);
		pg.beginDraw();
		game.renderer.frame(game.currentWorld);
		pg.endDraw();
		// The crate at (50,20) is 40 and 15 units from the camera: 2 pixels a unit from the middle.
		int lit = brightness(pg, 480, 240);
		// pg.get returns ARGB, so 0xFF in the top byte means an opaque pixel.
		assertEquals(0xFFA06E3C, pg.get(474, 240));
		assertEquals(0xFFFFFFFF, pg.get(474, 270));

		marker.material.glow = 0;
		pg.beginDraw();
		game.renderer.frame(game.currentWorld);
		pg.endDraw();
		// Turning the marker's glow off darkens the crate's area by over 1000 in summed blue, so
		// the glow was lighting it.
		assertTrue(lit > brightness(pg, 480, 240) + 1000);

		// Exhaust lives 30 drawn frames; after that it is dropped from the list.
		hold(PApplet.UP, 1);
		ArrayList exhaust = model(1).particleManager.particles;
		// One frame of thrust gives off 4 exhaust particles; each renderer frame ages them, and 32
		// frames outlast their 30-frame life.
		assertEquals(4, exhaust.size());
		pg.beginDraw();
		for(int i=0; i<32; i++) game.renderer.frame(game.currentWorld);
		pg.endDraw();
		assertEquals(0, exhaust.size());
	}

	int brightness(PGraphics pg, int x, int y)
	{
		int sum = 0;
		// Adds the low byte (blue) of every pixel in a 25 by 25 square centred on (x,y).
		for(int i=-12; i<=12; i++) for(int j=-12; j<=12; j++) sum += pg.get(x+i, y+j) & 0xFF;
		return sum;
	}

	@Test
	public void separatingAxisTestAndIntervals()
	{
		// [0,4] and [3,6] share [3,4], length 1; intervals that are disjoint or only touch at 3
		// give length 0.
		assertEquals(1, app.new Interval(0, 4).intersect(app.new Interval(3, 6)).length(), 0);
		assertEquals(0, app.new Interval(0, 2).intersect(app.new Interval(3, 6)).length(), 0);
		assertEquals(0, app.new Interval(0, 3).intersect(app.new Interval(3, 6)).length(), 0);

		Arkigen.GameWorld world = game.currentWorld;
		// Boxes 20 apart with 16-unit sides do not overlap, so the translation is zero.
		assertEquals(0, world.calculateMTD(body("box", "wood", 20, 0), body("box", "wood", 0, 0)).length(), 0);
		// The overlap is 4 along x but 15 along y, so the shortest push is 4 along -x.
		Arkigen.Vector MTD = world.calculateMTD(body("box", "wood", 0, 0), body("box", "wood", 12, 1));
		assertEquals(-4, MTD.a, 1e-4);
		assertEquals(0, MTD.b, 1e-4);
	}

	@Test
	public void polygonAreaRotationAndMoment()
	{
		Arkigen.Polygon square = app.new Polygon();
		for(float[] v : new float[][] {{-0.5f,-0.5f}, {0.5f,-0.5f}, {0.5f,0.5f}, {-0.5f,0.5f}}) square.insertVertex(app.new Point(v[0], v[1]));
		assertEquals(1, square.area(), 1e-6);
		// Two turns of 3π/2 add up to 3π, which is kept as π, so rotation wraps within one full
		// turn; square itself keeps its vertices.
		Arkigen.Polygon turned = square.rotate(PApplet.PI+PApplet.HALF_PI).rotate(PApplet.PI+PApplet.HALF_PI);
		assertEquals(PApplet.PI, turned.rotation, 1e-5);
		assertEquals(-0.5f, square.vertices[1].y, 0);
		// A quarter turn takes (1,0) to (0,-1), the screen's y-down sense.
		Arkigen.Point p = app.new Point(1, 0).rotate(PApplet.HALF_PI);
		assertEquals(0, p.x, 1e-6);
		assertEquals(-1, p.y, 1e-6);

		Arkigen.Static unit = app.new Static("unit", square, app.new Material(0, 0, 0, 0, 0, 1, 0), app.new Point(), 0, game.settings, "none=0");
		// A unit square of mass 1 has moment (1+1)/12 = 1/6 about its centre, so the inverse is 6.
		assertEquals(6, unit.invMomentOfInertia, 1e-4);
		unit.material.invDensity = 0;
		// With invDensity 0 the body acts as immovable and its inverse moment is 0.
		assertEquals(0, unit.calculateInvMomentOfInertia(), 0);
	}

	@Test
	public void inputAndWorldLinesAreReadByPosition()
	{
		// Values come back in order of position; keys are ignored.
		assertArrayEquals(new String[] {"1", "2"}, model(0).inputToArray("a=1&b=2"));
		try
		{
			// Without '=' there is no value to read, and the index goes out of bounds.
			model(0).inputToArray("a");
			fail();
		} catch(ArrayIndexOutOfBoundsException e) {}

		// A line of a type the loader does not know adds no model.
		assertEquals(1, game.loadWorld("oddworld").models.size());
	}
}
