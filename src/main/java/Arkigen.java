/*
 * Runs a 2D top-down physics sandbox on Processing. Setup builds a Game, which reads a settings
 * file and a world file through DataLoader into a GameWorld of Model objects. Each draw call
 * advances every model in list order, adds any models they spawned, and resolves polygon
 * collisions with a separating-axis test and an impulse response. Renderer then draws the models,
 * their highlights, outlines and particles relative to the model named camera. Key events set a
 * shared boolean array that Game hands to every model's frame.
 */
import java.util.ArrayList;
import java.util.Stack;

import processing.core.PApplet;

/**
 * Processing calls setup once, then draw about 30 times a second, plus the mouse and key
 * callbacks; each is forwarded to the single Game, so game must exist before any callback fires.
 */
public class Arkigen extends PApplet
{
	Game game;
	
	public void setup()
	{
		// width and height from here are used as the screen centre (400, 210) by Renderer and Drag
		// when mapping world metres to pixels.
		size(800, 420);
		smooth();
		// PhysicsModel.move takes dt as 1/frameRate, Processing's measured rate, so physics steps
		// follow the rate actually reached rather than this target.
		frameRate(30);
		
		// Game's constructor reads settings and the world from data files, so it runs here after
		// the window exists.
		game = new Game();
	}
	
	public void draw()
	{
		game.frame();
	}
	
	public void mousePressed()
	{
		game.mousePressed();
	}
	
	public void mouseDragged()
	{
		game.mouseDragged();
	}

	public void keyPressed()
	{
		game.keyPressed();
	}
	
	public void keyReleased()
	{
		game.keyReleased();
	}
	
	/* --- Nested Classes --- */
	
	class AccelHumanParticle extends AccelParticle
	{
		/**
		 * Only the two colour endpoints differ from AccelParticle; render derives each drawn
		 * channel from them and the particle's random heading deviation.
		 */
		AccelHumanParticle(float rotation, Point center, Vector veloc)
		{
			super(rotation, center, veloc);
			r1 = 237; g1 = 27; b1 = 35;
			r2 = 247; g2 = 244; b2 = 28;
		}
	}
	
	/**
	 * Short-lived exhaust dot that moves in a straight line and shrinks and fades to nothing over
	 * maxLifespan frames.
	 */
	class AccelParticle extends Particle
	{
		/**
		 * maxRotationDeviation is in degrees and goes through radians() wherever it is used;
		 * maxLifespan counts frames; initialRadius is in pixels.
		 */
		final static float maxRotationDeviation = 40, maxLifespan = 30, initialRadius = 2.5f;
		float r1,g1,b1,r2,g2,b2, rotationDeviation;
		int lifespan;
		
		/**
		 * Moves by one whole veloc per call, with no dt, so speed is in world units per rendered
		 * frame.
		 */
		public void frame()
		{
			//Update position
			lifespan++;
			// add builds a new Point, so the center object shared by a burst of particles in
			// emitParticles is never changed in place.
			center = veloc.add(center);
			
			//Kill check
			if(lifespan > maxLifespan) die();
		}
		/**
		 * Called by Renderer right after frame, with the particle's screen position already worked
		 * out.
		 */
		public void render(float dispX, float dispY)
		{
			//Calc. effective colour and radius
			float rs = r2-2*abs((r1-r2)*rotationDeviation/radians(maxRotationDeviation));
			// Each channel starts at the second colour when deviation is 0 and moves by |c1-c2|
			// scaled by |deviation|/20°, reaching c2-|c1-c2| at the ±20° limit; red with 237 and
			// 247 goes from 247 straight ahead to 237 at 20°.
			float gs = g2-2*abs((g1-g2)*rotationDeviation/radians(maxRotationDeviation));
			float bs = b2-2*abs((b1-b2)*rotationDeviation/radians(maxRotationDeviation));
			// lifespan is an int but maxLifespan is a float, so this is float division: lifespan
			// 15 of 30 gives alpha 127.5.
			float alpha = 255-255*lifespan/maxLifespan;
			// Diameter shrinks linearly from 5 px at birth to 0 at lifespan 30; at lifespan 15 it
			// is 2.5.
			float size = 2*(initialRadius-initialRadius*lifespan/maxLifespan);
			
			//Render
			noStroke();
			fill(rs, gs, bs, alpha);
			ellipse(dispX, dispY, size, size);
		}
		
		AccelParticle(float rotation, Point center, Vector veloc)
		{
			// renderOnTop is false, so Renderer draws these beneath the owning model's body.
			super(rotation, center, veloc, false);
			
			// Uniform in ±20°, converted to radians; render reads this same value to pick the
			// colour.
			this.rotationDeviation = radians(random(-(maxRotationDeviation/2), maxRotationDeviation/2));
			// Scales speed by 0.5 to 1.5 and turns the heading by the deviation; set changes the
			// passed Vector in place, which is why emitParticles gives each particle its own
			// product vector.
			this.veloc.set(this.veloc.length()*(1+random(-0.5f, 0.5f)), this.veloc.dir()+rotationDeviation);
		}
	}
	
	/**
	 * Base for driven bodies: drive turns boolean controls into forces that move() later sums, and
	 * parseInput fills the gains from the model's input string.
	 */
	class Agent extends PhysicsModel
	{
		float accelK, turnK, brakeK, dampK, smallestModelRadius;
		
		/**
		 * Offsets are rotated by poly.rotation, so (0,-1) is the body's forward axis whatever way
		 * it faces; source is appended to "Accel" to choose the particle type.
		 */
		public void drive(boolean accel, boolean brake, boolean turnLeft, boolean turnRight, String source)
		{
			Point centerPoint = new Point(0, 0); //temp Point
			
			// Back and front points sit 8 units either side of the centre along the body axis;
			// they serve as exhaust origin and turning lever arm.
			Point attachPointBack = new Point(0,8).rotate(poly.rotation);
			Point attachPointFront= new Point(0,-8).rotate(poly.rotation);
			
			// A unit forward force at the centre, so it adds no torque in move().
			Force accelForce = new Force(centerPoint, new Vector(new Point(0,-1).rotate(poly.rotation)));
			// Applied at the front point and sideways, so move() turns it into torque through the
			// lever arm.
			Force turnForce= new Force(attachPointFront, new Vector(new Point(-1,0).rotate(poly.rotation)));
			
			//Acceleration, braking and turning
			if(accel)
			{
				// multiply returns a new Force, leaving accelForce unscaled for the brake line
				// below.
				forces.add(accelForce.multiply(accelK));
				// Exhaust starts at the world-space back point and flies backwards at twice the
				// unit force length; only the "AccelHuman" type produces particles in
				// emitParticles.
				emitParticles("Accel"+source, 0, new Vector(center).add(attachPointBack), accelForce.vector.multiply(-2), 4);
			}
			// Braking pushes backwards along the same axis with a constant force, whatever the
			// current speed.
			if(brake) forces.add(accelForce.multiply(-brakeK));
			// Left and right use the same lever arm with opposite signs, so pressing both cancels
			// out.
			if(turnLeft) forces.add(turnForce.multiply(turnK));
			if(turnRight) forces.add(turnForce.multiply(-turnK));
		}
		
		/**
		 * Values are taken by position, not by key: the input must have at least four key=value
		 * pairs, in the order accel, turn, brake, damp.
		 */
		public void parseInput(String input)
		{
			String[] arr = inputToArray(input);
			this.accelK = Str2Int(arr[0]);
			this.turnK = Str2Flt(arr[1]);
			this.brakeK = Str2Flt(arr[2]);
			this.dampK = Str2Flt(arr[3]);
		}
		
		Agent(String name, Polygon polygon, Material material, Point center, float rotation, Settings settings, String input)
		{
			super(name, "Agent", polygon, material, center, rotation, settings, input);
		}
	}

	class Camera extends Model
	{
		int follow;
		float invSpeed, maxDisp;
		
		/**
		 * Eases the camera toward models.get(follow) and keeps it within maxDisp of the world
		 * origin; an invSpeed of 0 leaves it where it is.
		 */
		public Model frame(ArrayList models, boolean[] keys)
		{
			if(invSpeed != 0)
			{
				Model followModel = (Model)models.get(follow);
				// Moves 1/invSpeed of the gap each frame: with invSpeed 4 and a target 20 m away,
				// the camera moves 5 m.
				Point newCenter = new Vector(followModel.center.x-center.x, followModel.center.y-center.y).multiply(1/this.invSpeed).add(center);
				// The limit is measured from (0,0), not from the target: with maxDisp 100, a new
				// centre at (120,160) (length 200) is pulled back to (60,80) on the same ray.
				if(new Vector(newCenter).length() > maxDisp)
				{
					float currAngle = atan2(newCenter.y, newCenter.x);
					this.center = new Point(maxDisp*cos(currAngle), maxDisp*sin(currAngle));
				} else
				{
					this.center = newCenter;
				}
			}
			// GameWorld stores whatever frame returns back into this model's slot, so returning
			// this keeps the model.
			return this;
		}
		
		public void parseInput(String input)
		{
			String[] arr = inputToArray(input);
			// Index into the world's model list, in world-file order.
			this.follow = Str2Int(arr[0]);
			this.invSpeed = Str2Flt(arr[1]);
			this.maxDisp = Str2Flt(arr[2]);
		}
		
		Camera(String name, Polygon polygon, Material material, Point center, float rotation, Settings settings, String input)
		{
			super(name, "Camera", polygon, material, center, rotation, settings, input);
		}
	}
	
	/**
	 * Reads text resources with Processing's loadStrings and parses the polygon and material
	 * formats.
	 */
	class DataLoader
	{
		/**
		 * The column count comes from the first line only, and the delimiter is a regex for
		 * String.split; a later line with fewer fields throws ArrayIndexOutOfBoundsException, and
		 * extra fields are dropped.
		 */
		public String[][] loadData(String fileName, String delimiter)
		{
			String[] fileData = loadStrings(fileName);
			// An empty file gives a 0x0 array, so loops over rows simply do nothing.
			if(fileData.length == 0) return new String[0][0]; //empty file case
			String[][] data = new String[fileData.length][fileData[0].split(delimiter).length];
			for(int i=0; i<fileData.length; i++)
			{
				for(int j=0; j<fileData[0].split(delimiter).length; j++)
				data[i][j] = fileData[i].split(delimiter)[j];
			}
			return data;
		}
		
		/**
		 * Returns one entry per line, with no splitting.
		 */
		public String[] loadData(String fileName)
		{
			String[] fileData = loadStrings(fileName);
			String[] data = new String[fileData.length];
			for(int i=0; i<fileData.length; i++) data[i] = fileData[i];
			return data;
		}
		
		//Polygon data extraction from .aip
		public Polygon loadPolygon(String fileName)
		{
			// Vertices are added in file order, which sets the winding and edge order that
			// GameWorld's edge normals and Renderer's outlines depend on.
			Polygon p = new Polygon();
			
			String[][] sArr = loadData("data/polygons/"+fileName+".aip" , ",");
			for(int i=0; i<sArr.length; i++)
			{
				// Str2Flt parses with Integer.parseInt, so each coordinate must be written as a
				// whole number such as 12; "12.5" throws NumberFormatException.
				float x = Str2Flt(sArr[i][0]);
				float y = Str2Flt(sArr[i][1]);
				p.insertVertex(new Point(x,y));
			}
			
			return p;
		}
		
		//Material data extraction from .aim
		public Material loadMaterial(String fileName)
		{
			// A material file has twelve lines: specular, glow, body red/green/blue/alpha, border
			// red/green/blue, stroke weight, inverse density and bounce as a percentage.
			String[] sArr = loadData("data/materials/"+fileName+".aim");
			// Bounce is divided by 100, so a file value of 80 becomes a restitution factor of 0.8.
			return new Material(Str2Flt(sArr[0]), Str2Flt(sArr[1]), color(Str2Int(sArr[2]), Str2Int(sArr[3]), Str2Int(sArr[4]), Str2Flt(sArr[5])), color(Str2Int(sArr[6]), Str2Int(sArr[7]), Str2Int(sArr[8])), Str2Int(sArr[9]), Str2Flt(sArr[10]), Str2Flt(sArr[11])/100);
		}
		
		public int Str2Int(String input)
		{
			return Integer.parseInt(input);
		}
		
		public float Str2Flt(String input)
		{
			return Integer.parseInt(input);
		}
	}
	
	/**
	 * Eases itself toward the mouse pointer, converted to world coordinates.
	 */
	class Drag extends Model
	{
		float invSpeed;
		
		public Model frame(ArrayList models, boolean[] keys)
		{
			Model cameraModel = findCamera(models);
			// The mouse offset from screen centre is divided by pixels per metre and shifted by
			// the camera: with 10 px/m and mouseX 500 on an 800 px window, the target is 10 m
			// right of the camera; the model then closes 1/invSpeed of the gap.
			this.center = new Vector((mouseX-width/2)/settings.PIXELS_PER_METER-this.center.x+cameraModel.center.x, (mouseY-height/2)/settings.PIXELS_PER_METER-this.center.y+cameraModel.center.y).multiply(1/this.invSpeed).add(this.center);
			return this;
		}
		
		public void parseInput(String input)
		{
			String[] arr = inputToArray(input);
			this.invSpeed = Str2Flt(arr[0]);
		}
		
		public Model findCamera(ArrayList models)
		{
			// Takes the first model as the camera, so the world file must list the camera first;
			// Renderer instead searches by name.
			return (Model)models.get(0);
		}
		
		Drag(String name, Polygon polygon, Material material, Point center, float rotation, Settings settings, String input)
		{
			super(name, "Drag", polygon, material, center, rotation, settings, input);
		}
	}
	
	/**
	 * A force vector plus its point of application, given relative to the model centre in world
	 * orientation; move() uses point as the torque arm.
	 */
	class Force
	{
		Point point;
		Vector vector;
		
		public Force multiply(float factor)
		{
			// The new Force shares the same point object, and only the vector is scaled.
			Force force = new Force();
			force.point = this.point;
			force.vector = this.vector.multiply(factor);
			return force;
		}
		
		Force()
		{
			this.point = new Point();
			this.vector = new Vector();
		}
		
		Force(Point point, Vector vector)
		{
			this.point = point;
			this.vector = vector;
		}
	}
	
	/**
	 * Owns settings, the loaded world, the renderer and the key state that links Processing's
	 * events to the models.
	 */
	class Game
	{
		Settings settings;
		GameWorld currentWorld;
		Renderer renderer;
		/**
		 * Slots 0 to 3 hold UP, DOWN, LEFT and RIGHT, matching HumanAgent's accel, brake, turnLeft
		 * and turnRight arguments.
		 */
		boolean[] keys;
		
		public void frame()
		{
			// The world updates before drawing, so each frame shows the state just computed.
			currentWorld.frame(keys);
			renderer.frame(currentWorld);
		}
		
		public void mousePressed()
		{
		}
		
		public void mouseDragged()
		{
		}
		
		public void keyPressed()
		{
			// keyCode is Processing's code for the key of the current event; a key stays true
			// until its release event.
			if(keyCode == UP) keys[0] = true;
			if(keyCode == DOWN) keys[1] = true;
			if(keyCode == LEFT) keys[2] = true;
			if(keyCode == RIGHT) keys[3] = true;
		}
		
		public void keyReleased()
		{
			if(keyCode == UP) keys[0] = false;
			if(keyCode == DOWN) keys[1] = false;
			if(keyCode == LEFT) keys[2] = false;
			if(keyCode == RIGHT) keys[3] = false;
		}
		
		/**
		 * Each world line, split on literal dots, holds name, type, polygon file, material file,
		 * x, y, rotation in degrees, and a key=value input string joined by "&"; no field can
		 * contain a dot.
		 */
		public GameWorld loadWorld(String fileName)
		{
			GameWorld world = new GameWorld();
			DataLoader loader = new DataLoader();

			String[][] sArr = loader.loadData(settings.GAMEWORLD_PATH+fileName+".aiw", "\\.");
			
			for(int i=0; i<sArr.length; i++)
			{
				// Polygon and material load for every line, even when the type matches none of the
				// branches below and no model is added.
				Polygon polygon = loader.loadPolygon(sArr[i][2]);
				Material material = loader.loadMaterial(sArr[i][3]);
				
				// Only one branch matches a line, and models are added in file order; the name in
				// field 0, not the type, is what Renderer and Sheep later search for.
				if(sArr[i][1].equals("camera")) world.addModel(new Camera(sArr[i][0], polygon, material, new Point(Str2Int(sArr[i][4]), Str2Int(sArr[i][5])), radians(Str2Int(sArr[i][6])), settings, sArr[i][7]));
				
				if(sArr[i][1].equals("drag")) world.addModel(new Drag(sArr[i][0], polygon, material, new Point(Str2Int(sArr[i][4]), Str2Int(sArr[i][5])), radians(Str2Int(sArr[i][6])), settings, sArr[i][7]));
				
				if(sArr[i][1].equals("static")) world.addModel(new Static(sArr[i][0], polygon, material, new Point(Str2Int(sArr[i][4]), Str2Int(sArr[i][5])), radians(Str2Int(sArr[i][6])), settings, sArr[i][7]));
				
				if(sArr[i][1].equals("humanagent")) world.addModel(new HumanAgent(sArr[i][0], polygon, material, new Point(Str2Int(sArr[i][4]), Str2Int(sArr[i][5])), radians(Str2Int(sArr[i][6])), settings, sArr[i][7]));

				if(sArr[i][1].equals("sheepdispenser")) world.addModel(new SheepDispenser(sArr[i][0], polygon, material, new Point(Str2Int(sArr[i][4]), Str2Int(sArr[i][5])), radians(Str2Int(sArr[i][6])), settings, sArr[i][7]));

				if(sArr[i][1].equals("sheep")) world.addModel(new Sheep(sArr[i][0], polygon, material, new Point(Str2Int(sArr[i][4]), Str2Int(sArr[i][5])), radians(Str2Int(sArr[i][6])), settings, sArr[i][7]));
			}
			
			return world;
		}
		
		public int Str2Int(String input)
		{
			return Integer.parseInt(input);
		}
		
		public float Str2Flt(String input)
		{
			return Integer.parseInt(input);
		}
		
		Game()
		{
			// Settings come first because loadWorld reads GAMEWORLD_PATH and every model keeps a
			// reference to settings.
			settings = new Settings("settings.ais");
			currentWorld = loadWorld("mainworld");
			renderer = new Renderer(settings);
			keys = new boolean[5];
		}
	}
	
	/**
	 * Holds the live model list and runs per-frame updates plus pairwise collision handling.
	 */
	class GameWorld
	{
		ArrayList models;
		
		public void addModel(Model model)
		{
			models.add(model);
		}
		
		public void frame(boolean[] keys)
		{
			// models.size() is read on every pass, so a model spawned during this loop gets its
			// own frame later in the same pass.
			for(int i=0; i<this.models.size(); i++)
			{
				Model model = ((Model)this.models.get(i)).frame(models, keys);
				this.models.set(i, model);
				
				// Only one queued model is taken per model per frame; any others stay on that
				// model's stack for later frames.
				Model m = model.modelToBeAdded();
				if(m!=null) addModel(m);
				
				// Each physics model is tested only against earlier ones, after it has moved, so
				// each pair is handled once per frame, when the later model of the two updates.
				if(model instanceof PhysicsModel)
					for(int j=i-1; j>=0; j--)
					{
						Model model2 = (Model)this.models.get(j);
						if(model2 instanceof PhysicsModel)
							collide((PhysicsModel)model, (PhysicsModel)model2);
					}
			}
		}
		
		/**
		 * Runs a bounding-circle check, then the separating-axis test, then an impulse along the
		 * minimum translation vector with restitution and spin.
		 */
		public void collide(PhysicsModel m1, PhysicsModel m2)
		{
			float hSeparation = m1.center.x - m2.center.x;
			float vSeparation = m1.center.y - m2.center.y;
			float separation = sqrt(pow(hSeparation, 2) + pow(vSeparation, 2));
			// poly.radius is the farthest vertex from the body's centre, so these circles enclose
			// both polygons and a larger gap means they cannot touch.
			float maxSeparation = m1.poly.radius+m2.poly.radius;
			
			// invDensity 0 gives mass area/0 = Infinity, so such a body never moves; two of them
			// need no response.
			if(m1.material.invDensity == 0 && m2.material.invDensity == 0) return;
			if(separation > maxSeparation) return;
			if(m1.veloc.length() <= 0 && m2.veloc.length() <= 0) return;
			
			Vector MTD = calculateMTD(m1, m2);
			// A zero MTD means some axis separates the shapes.
			if(MTD.length() == 0) return;
			
			Point[] contactPoints = findContactPoints(m1, m2, MTD);
			
			Vector Vab = m1.veloc.add(m2.veloc.multiply(-1)); //relative velocity
			Vector Ra = new Vector(contactPoints[0]); //contact point A
			Vector Rb = new Vector(contactPoints[1]); //contact point B
			// Restitution is the product of both bounces, e.g. 0.8 and 0.5 give 0.4.
			float restitution = m1.material.bounce * m2.material.bounce; //e - coeffient of restitution
			float invm1 = 1/m1.mass, invm2 = 1/m2.mass; //cached inverse masses
			
			// Spin moves each contact point by rotationSpeed·(Ry,-Rx), which is -rotationSpeed·R⊥,
			// as Point.rotate turns; Vab becomes the relative velocity of the contact points.
			Vab = Vab.add(Ra.normal().multiply(-m1.rotationSpeed));
			Vab = Vab.add(Rb.normal().multiply(m2.rotationSpeed));
			
			//calculate impulse magnitude
			float impulse = (-(1 + restitution) * Vab.dot(MTD)) /
							 (MTD.dot(MTD)*(invm1 + invm2) + pow(Ra.normal().dot(MTD),2)*m1.invMomentOfInertia + pow(Rb.normal().dot(MTD),2)*m2.invMomentOfInertia);
			
			//collision response
			if(invm1 != 0) m1.impulse(MTD, 1 - m1.mass/(m1.mass+m2.mass), impulse, Ra);
			if(invm2 != 0) m2.impulse(MTD, m2.mass/(m1.mass+m2.mass) - 1, -impulse, Rb);
		}
				
		/**
		 * Both arms are relative to their own model's centre; a pair where each side gives two
		 * support points falls through and keeps (0,0), applying the impulse through the centres
		 * with no spin.
		 */
		public Point[] findContactPoints(PhysicsModel m1, PhysicsModel m2, Vector MTD)
		{
			Point[] contactPoints = new Point[2];
			contactPoints[0] = new Point();
			contactPoints[1] = new Point();
			
			Point[] spPoints1 = findSupportPoints(m1.poly, MTD);
			Point[] spPoints2 = findSupportPoints(m2.poly, MTD.multiply(-1));
			int numPoints1 = spPoints1.length;
			int numPoints2 = spPoints2.length;
			
			if(numPoints1 == 1 && numPoints2 == 1)
			{
				contactPoints[0] = spPoints1[0];
				contactPoints[1] = spPoints2[0];
			} else if (numPoints1 == 1 && numPoints2 == 2)
			{
				contactPoints[0] = spPoints1[0];
				// A single vertex of m1 against an edge of m2 is reused for m2, re-expressed
				// relative to m2's centre by adding c1 - c2.
				contactPoints[1] = new Point(spPoints1[0].x+m1.center.x-m2.center.x, spPoints1[0].y+m1.center.y-m2.center.y);
			} else if (numPoints1 == 2 && numPoints2 == 1)
			{
				contactPoints[1] = spPoints2[0];
				contactPoints[0] = new Point(spPoints2[0].x+m2.center.x-m1.center.x, spPoints2[0].y+m2.center.y-m1.center.y);
			}
			
			return contactPoints;
		}
		
		/**
		 * Returns up to two vertices with the smallest projection on ax, i.e. those furthest
		 * toward -ax; two points mean an edge faces that way.
		 */
		public Point[] findSupportPoints(Polygon poly, Vector ax)
		{
			ArrayList supportPoints = new ArrayList(2);
			float min = new Vector(poly.vertices[0]).dot(ax);
			float[] vertDists = new float[poly.vertices.length];
			vertDists[0] = min;
			
			for(int i=1; i<poly.vertices.length; i++)
			{
				vertDists[i] = new Vector(poly.vertices[i]).dot(ax);
				if(vertDists[i] < min) min = vertDists[i];
			}
			
			for(int i=0; i<poly.vertices.length; i++)
			{
				// The tolerance only admits exact or near-exact ties, and vertices are taken in
				// index order.
				if(vertDists[i] - min < 5e-10f)
				{
					supportPoints.add(poly.vertices[i]);
					if(supportPoints.size() == 2) break;
				}
			}
			supportPoints.trimToSize();
			
			return (Point[])supportPoints.toArray(new Point[supportPoints.size()]);			
		}
		
		/**
		 * Separating-axis test: projects both polygons onto every edge normal of each; any axis
		 * with no overlap ends the test, otherwise the shortest overlap becomes the MTD.
		 */
		public Vector calculateMTD(PhysicsModel m1, PhysicsModel m2)
		{
			float interval;
			Vector MTD = new Vector();
			ArrayList intervals = new ArrayList();
			
			for(int i=0; i<m1.poly.numEdges(); i++)
			{
				interval = calculateIntervalIntersection(m1.poly.getEdge(i).normal(), m1, m2); //test for separating axis on each axis perpendicular to every edge of m1
				if(interval == 0) return new Vector(); //has found a separating axis: exit algorithm
				// The normal is not unit length, so set() keeps only its direction and the MTD
				// length equals the overlap.
				MTD = new Vector(); MTD.set(interval, m1.poly.getEdge(i).normal().dir()); //set MTD
				intervals.add(MTD); //record minimum translation distance
			}
			
			for(int i=0; i<m2.poly.numEdges(); i++)
			{
				interval = calculateIntervalIntersection(m2.poly.getEdge(i).normal(), m1, m2); //test for separating axis on each axis perpendicular to every edge of m2
				if(interval == 0) return new Vector(); //has found a separating axis: exit algorithm
				MTD = new Vector(); MTD.set(interval, m2.poly.getEdge(i).normal().dir());
				intervals.add(MTD);
			}
			
			MTD = new Vector();
			for(int i=0; i<intervals.size(); i++)
			{
				Vector temp = (Vector)intervals.get(i);
				// The first entry is taken while MTD is still zero, and later ones only if
				// shorter.
				if(temp.length() < MTD.length() || MTD.length() == 0) MTD = temp;
			}
			
			Vector c1c2 = new Vector();
			c1c2.a = m1.center.x-m2.center.x; c1c2.b = m1.center.y-m2.center.y;
			// Flips the MTD to point from m2 to m1: with m1 at (5,0), m2 at (0,0) and MTD (-1,0),
			// the dot is -5 and MTD becomes (1,0).
			if(c1c2.dot(MTD) < 0) MTD = MTD.multiply(-1);
			
			return MTD;
		}
		
		public float calculateIntervalIntersection(Vector ax, PhysicsModel m1, PhysicsModel m2)
		{
			Interval interval1 = calculateInterval(ax, m1); //projects the polygon vertices onto the axis and creates a vector interval
			Interval interval2 = calculateInterval(ax, m2); //projects the polygon vertices onto the axis and creates a vector interval
			// Returns 0 when the projections only touch or are apart, which calculateMTD reads as
			// a separating axis.
			return interval1.intersect(interval2).length(); //returns the resulting axial intersection between the two polygons
		}
		
		/**
		 * Edge i plus vertex i is vertex i+1, so the loop projects every vertex once; dividing by
		 * ax.length gives distances along an unnormalised axis.
		 */
		public Interval calculateInterval(Vector ax, PhysicsModel m)
		{
			// Starting from (0,0) keeps the body's own centre projection inside the interval.
			Interval interval = new Interval(0,0);
			
			for(int i=0; i<m.poly.numEdges(); i++)
				interval.insert((m.poly.getEdge(i).dot(ax) + new Vector(m.poly.vertices[i]).dot(ax))/ax.length());
			
			// Vertices are centre-relative, so the centre's projection shifts the interval into
			// world position.
			return interval.offset(new Vector(m.center).dot(ax)/ax.length());
		}
		
		GameWorld()
		{
			models = new ArrayList();
		}
	}
	
	class HumanAgent extends Agent
	{
		public Model frame(ArrayList models, boolean[] keys)
		{
			reset();
			drive(keys[0], keys[1], keys[2], keys[3], "Human");
			move();
			damp(dampK/100, 0.9f);
			return this;
			
		}
		
		HumanAgent(String name, Polygon polygon, Material material, Point center, float rotation, Settings settings, String input)
		{
			super(name, polygon, material, center, rotation, settings, input);
		}
	}
	
	class Interval
	{
		float min, max;
		
		/**
		 * Widens the interval to take element; with min <= max a value cannot be above max and
		 * below min at once.
		 */
		public void insert(float element)
		{
			if(element > max)
			{
				max = element;
			} else if (element < min)
			{
				min = element;
			}
		}
		
		public Interval offset(float offSet)
		{
			Interval offsetInterval = new Interval(0,0);
			offsetInterval.min = this.min+offSet; offsetInterval.max = this.max+offSet;
			return offsetInterval;
		}
		
 		public Interval intersect(Interval other)
 		{
 			Interval intersectedInterval;
 			
 			//if this or other are within each other
			if(this.min <= other.max && this.min >= other.min || other.min <= this.max && other.min >= this.min)
				//return a compound intersection
				intersectedInterval = new Interval(max(this.min, other.min), min(this.max, other.max));
			else 
				//no intersection
				intersectedInterval = new Interval(0,0);
			
			return intersectedInterval;
 		}
		
		public float length()
		{
			return max - min;
		}
		
		Interval(float min, float max)
		{
			this.min = min;
			this.max = max;
		}
	}
	
	/**
	 * body and border are Processing colour ints; a stroke, specular or glow of 0 turns off the
	 * outline, the highlight or lighting others; invDensity 0 makes a body immovable.
	 */
	class Material
	{
		float specular, glow;
		int body, border, stroke;
		float invDensity, bounce;
		
		Material(float specular, float glow, int body, int border, int stroke, float invDensity, float bounce)
		{
			this.specular = specular;
			this.glow = glow;
			this.body = body;
			this.border = border;
			this.stroke = stroke;
			this.invDensity = invDensity;
			this.bounce = bounce;
		}
	}
	
	/**
	 * Base for every world object; frame returns the object that replaces this one in the world
	 * list.
	 */
	abstract class Model
	{
		/**
		 * name comes from the world file and is used for lookups such as "camera", "sheep" and
		 * "humanagent"; type is set by each subclass constructor.
		 */
		String name, type;
		Polygon poly;
		Material material;
		Point center;
		Settings settings;
		ParticleManager particleManager;
		Stack toBeAdded;
		
		public abstract Model frame(ArrayList models, boolean[] keys);
		
		public abstract void parseInput(String input);
		
		/**
		 * "a=1&b=2" becomes ["1","2"]: keys are dropped and order alone matters; a pair without
		 * "=" throws ArrayIndexOutOfBoundsException.
		 */
		public String[] inputToArray(String str)
		{
			String[] arr = str.split("&");
			for(int i=0; i<arr.length; i++) arr[i] = arr[i].split("=")[1];
			return arr;
		}
		
		public int Str2Int(String input)
		{
			return Integer.parseInt(input);
		}
		
		public float Str2Flt(String input)
		{
			return Integer.parseInt(input);
		}
		
		/**
		 * Each particle gets its own velocity, scaled by 0.99 to 1.01, and all share
		 * particleCenter; an unknown type leaves the loop on the first pass and emits nothing.
		 */
		public void emitParticles(String type, float rotation, Point particleCenter, Vector particleVeloc, int num)
		{
			for(int i=0; i<num; i++)
			{
				Particle particle;
				float velocNorm = random(0.99f, 1.01f);
				if(type.equals("AccelHuman")) particle = new AccelHumanParticle(rotation, particleCenter, particleVeloc.multiply(velocNorm));
				else break;
				particleManager.addParticle(particle);
			}
		}
		
		public void addModel(Model model)
		{
			// A stack, so several models queued in one frame are added last-first, one per frame,
			// by GameWorld.
			toBeAdded.push(model);
		}
		
		public Model modelToBeAdded()
		{
			if(toBeAdded.size() == 0)
				return null;
			else
				return (Model)toBeAdded.pop();
		}
		
		Model(String name, String type, Polygon poly, Material material, Point center, float rotation, Settings settings, String input)
		{
			this.name = name;
			this.type = type;
			// The polygon is rotated once into a new object, which holds the model's rotation from
			// then on.
			this.poly = poly.rotate(rotation);
			this.material = material;
			this.center = center;
			this.settings = settings;
			this.particleManager = new ParticleManager();
			this.toBeAdded = new Stack();
			
			// parseInput runs inside the superclass constructor, before any subclass field
			// initialisers, which would overwrite the parsed values if added.
			this.parseInput(input);
		}
	}
	
	/**
	 * Base for effect particles owned by a model's ParticleManager; renderOnTop picks whether
	 * Renderer draws it below or above the body.
	 */
	abstract class Particle
	{
		float rotation;
		Point center;
		Vector veloc, accel;
		boolean dead, renderOnTop;
		
		abstract public void frame();
		abstract public void render(float dispX, float dispY);
		
		public void die()
		{
			dead = true;
		}
		
		Particle(float rotation, Point center, Vector veloc, boolean renderOnTop)
		{
			this.rotation = rotation;
			this.center = center;
			this.veloc = veloc;
			this.accel = new Vector();
			this.renderOnTop = renderOnTop;
		}
	}
	
	/**
	 * Holds one model's particles; Renderer advances, draws and prunes them.
	 */
	class ParticleManager
	{
		ArrayList particles;
		
		public void addParticle(Particle particle)
		{
			particles.add(particle);
		}
		
		ParticleManager()
		{
			particles = new ArrayList();
		}
	}
	
	/**
	 * Rigid body with mass, velocity and spin; subclasses call reset, add forces, then move and
	 * damp each frame.
	 */
	class PhysicsModel extends Model
	{
		ArrayList forces;
		Vector veloc, accel;
		float torque, invMomentOfInertia, rotationSpeed;
		float mass;

		public Model frame(ArrayList models, boolean[] keys)
		{
			return this;
		}
		
		public void move()
		{
			// At 30 fps dt is about 0.033 s.
			float dt = 1/frameRate;
			
			//Translational acceleration
			Vector resultantForce = new Vector();
			for(int i=0; i<forces.size(); i++)
			{
				Force force = (Force)forces.get(i);
				resultantForce = resultantForce.add(force.vector);
			}
			// Acceleration is the sum of all forces divided by mass; for an infinite mass it is
			// zero.
			accel = resultantForce.multiply(1/mass);
			
			//Kinematic position eq.
			center = veloc.multiply(dt).add(accel.multiply(pow(dt, 2)/2)).add(center);
			veloc = veloc.add(accel.multiply(dt));
			
			//Rotational acceleration
			for(int i=0; i<forces.size(); i++)
			{
				Force force = (Force)forces.get(i);
				Vector arm = new Vector(force.point);
				// Arm (0,-8) with force (-1,0) gives normal (0,-1)·(0,-8) = 8, a positive torque;
				// reset zeroes the field before the next frame adds to it.
				torque += force.vector.normal().dot(arm);
			}
			// From here the field holds angular acceleration, not torque.
			torque *= invMomentOfInertia;
			
			//Kinematic rotation eq.
			float rotation = rotationSpeed*dt + torque*(pow(dt,2)/2);
			// Steps under 0.1° (about 0.00175 rad) are not applied to the polygon and not carried
			// over, though rotationSpeed still builds.
			if(abs(rotation) > radians(0.1f)) poly = poly.rotate(rotation);
			rotationSpeed += torque*dt;
		}
		
		/**
		 * Polygon moment about the local origin: the sum of |vi×vj|·(vi·vi + vi·vj + vj·vj),
		 * divided by 12 and by invDensity; a square with corners (±1,±1) and density 1 gives 32/12
		 * = 8/3, inverse 0.375.
		 */
		public float calculateInvMomentOfInertia()
		{
			float invMoment = 0;
			
			// Immovable bodies get inverse 0, so torques and impulses never change their spin.
			if(material.invDensity != 0)
			{
				float temp = 0;
				for(int i=0; i<poly.numVertex(); i++)
				{
					Vector currVert = new Vector(poly.vertices[i%poly.numVertex()]);
					Vector nextVert = new Vector(poly.vertices[(i+1)%poly.numVertex()]);
					temp += abs(currVert.dot(nextVert.normal()))*(currVert.dot(currVert) + nextVert.dot(nextVert) + currVert.dot(nextVert));
				}
				invMoment = 1/(temp/material.invDensity/12);
			}
			
			return invMoment;
		}
		
		public void parseInput(String input){}
		
		public void reset()
		{
			forces = new ArrayList();
			accel = new Vector();
			torque = 0;
		}
		
		/**
		 * productOffset is this body's signed share of the MTD for separation; normImpulse along
		 * the MTD changes velocity by j/m and spin through the contact arm.
		 */
		public void impulse(Vector MTD, float productOffset, float normImpulse, Vector contactPoint)
		{
			float invm = 1/mass;
			center = MTD.multiply(productOffset).add(center); //offset the model so it does not intersect
			veloc = veloc.add(MTD.multiply(normImpulse*invm)); //impulse
			rotationSpeed -= MTD.multiply(normImpulse).dot(contactPoint.normal())*invMomentOfInertia;
		}
		
		/**
		 * Applied once per frame: a factor of 0.99 leaves about 0.74 of the speed after 30 frames.
		 */
		public void damp(float velocFactor, float rotationSpeedFactor)
		{
			veloc = veloc.multiply(velocFactor);
			rotationSpeed *= rotationSpeedFactor;
		}
		
		PhysicsModel(String name, String type, Polygon polygon, Material material, Point center, float rotation, Settings settings, String input)
		{
			super(name, type, polygon, material, center, rotation, settings, input);
			
			forces = new ArrayList();
			veloc = new Vector();
			accel = new Vector();
			torque = 0;
			// Must follow super so poly and material are already set.
			invMomentOfInertia = this.calculateInvMomentOfInertia();
			rotationSpeed = 0;
			// invDensity 0 gives Infinity here, which collide and move treat as immovable.
			mass = poly.area()/this.material.invDensity;
		}
	}

	class Point
	{
		float x,y;
		
		Point()
		{
			this.x = 0;
			this.y = 0;
		}
		
		Point(float x, float y)
		{
			this.x = x;
			this.y = y;
		}
		
		/**
		 * Returns a new point rotated about the origin: (1,0) at 90° becomes (0,-1).
		 */
		public Point rotate(float rotation)
		{
			Point vertex = new Point();
			vertex.x = cos(rotation)*x + sin(rotation)*y;
			vertex.y = -sin(rotation)*x + cos(rotation)*y;
			return vertex;
		}
		
		public Point multiply(float factor)
		{
			Point product = new Point();
			product.x = this.x*factor;
			product.y = this.y*factor;
			return product;
		}
	}
	
	/**
	 * Vertices are relative to the owning model's centre; rotation tracks the total turn applied
	 * so far.
	 */
	class Polygon
	{
		Point[] vertices;
		float rotation;
		
		public int numVertex()
		{
			return vertices.length;
		}
		
		/**
		 * Largest distance from the local origin to any vertex, kept up to date by insertVertex;
		 * collide uses it as a bounding circle.
		 */
		float radius;
		public void insertVertex(Point vertex)
		{
			// Copies into an array one longer on each call, so the vertex array is always full.
			Point[] newVerts = new Point[this.numVertex()+1];
			
			for(int i=0; i<this.numVertex(); i++) newVerts[i] = this.vertices[i];
			
			newVerts[this.numVertex()] = vertex;
			this.vertices = newVerts;
			
			float currRadius = sqrt(pow(vertex.x, 2) + pow(vertex.y, 2));
			if(currRadius > this.radius) this.radius = currRadius;
		}
		
		public float area()
		{
			float area = 0;
			for(int i=0; i<this.numVertex(); i++)
			{
				// Shoelace sum; the final abs makes the result the same for either winding, e.g. 4
				// for a square with corners (±1,±1).
				area += (vertices[i%this.numVertex()].x*vertices[(i+1)%this.numVertex()].y - vertices[(i+1)%this.numVertex()].x*vertices[i%this.numVertex()].y)/2;
			}
			return abs(area);
		}
		
		public Polygon rotate(float rotation)
		{
			Polygon newPoly = new Polygon();
			
			// A single correction keeps the angle in [0, 2π] as long as each step is smaller than
			// a full turn.
			newPoly.rotation = this.rotation + rotation;
			if(newPoly.rotation > TWO_PI) newPoly.rotation = newPoly.rotation - TWO_PI;
			if(newPoly.rotation < 0) newPoly.rotation = newPoly.rotation + TWO_PI;
			
			for(int i=0; i<this.numVertex(); i++)
			{
				// insertVertex also recomputes radius for the rotated copy.
				newPoly.insertVertex(this.vertices[i].rotate(rotation));
			}
			
			return newPoly;
		}
		
		public int numEdges()
		{
			return vertices.length; //return the number of edges (in most cases this is equal to the number of vertices)
		}
		
		public Vector getEdge(int position)
		{
			// Edge from vertex position to the next, with the last wrapping to vertex 0.
			return new Vector(vertices[(position+1)%this.numEdges()].x - vertices[position%this.numEdges()].x, vertices[(position+1)%this.numEdges()].y - vertices[position%this.numEdges()].y);
		}
		
		Polygon()
		{
			this.vertices = new Point[0];
			this.rotation = 0;
		}
		
		Polygon(Point[] vertices)
		{
			this.vertices = vertices;
			this.rotation = 0;
		}
	}
	
	/**
	 * Draws each frame in screen space: screen = pixelsPerMeter·(world - camera) + screen centre,
	 * so at 10 px/m a point 5 m right of the camera lands at x 450.
	 */
	class Renderer
	{
		Settings settings;
		TrigTable trigTable;
		
		public void frame(GameWorld gameWorld)
		{
			drawBackground();
			drawModels(gameWorld.models);
		}
		
		public void drawModels(ArrayList models)
		{
			Model cameraModel = findCamera(models);
			// Models are drawn from last to first, so model 0 ends up on top.
			for(int i=models.size()-1; i>=0; i--) //iterates through all the model objects in the ArrayList in reverse order
			{
				Model m = (Model)models.get(i);
				
				// Particles advance here in the renderer, one step per drawn frame; dead ones are
				// dropped. Those without renderOnTop are drawn beneath the body, the others after its
				// outline.
				for(int j=0; j<m.particleManager.particles.size(); j++)
				{
					Particle p = (Particle)m.particleManager.particles.get(j);
					// remove(j--) keeps the index on the element that slides into the freed slot.
					if(p.dead) m.particleManager.particles.remove(j--);
					if(p.dead || p.renderOnTop) continue;
					p.frame();
					p.render(settings.PIXELS_PER_METER*(p.center.x-cameraModel.center.x)+width/2, settings.PIXELS_PER_METER*(p.center.y-cameraModel.center.y)+height/2);
					m.particleManager.particles.set(j,p);
				}
				
				fill(m.material.body); //set colour
				noStroke(); //disable stroke
				
				beginShape(POLYGON); //begin shape definition
				for(int j=0; j<m.poly.numVertex(); j++) //iterates through vertices (global relative position)
				{
					float dx = m.poly.vertices[j].x, dy = m.poly.vertices[j].y;
					vertex(settings.PIXELS_PER_METER*(m.center.x+dx-cameraModel.center.x)+width/2, settings.PIXELS_PER_METER*(m.center.y+dy-cameraModel.center.y)+height/2);
				}
				endShape();
				
// For each other glowing model, draws a translucent white band on the side of m facing it.
if(m.material.specular != 0)
{
				for(int j=0; j<models.size(); j++)
				{
					Model m2 = (Model)models.get(j); //iterates through all the model objects in the ArrayList
					if(j == i || m2.material.glow ==0) continue; //skip the model itself and models that do not glow
					
					float[] vertexDists = new float[m.poly.numVertex()];
					float maxDist2=0; int maxDistIndex=0;
					
					for(int k=0; k<m.poly.numVertex();k++)
					{
						// Squared distance from m2's centre to each world-space vertex of m; the
						// farthest vertex anchors the highlight.
						vertexDists[k] = pow(m2.center.x-m.poly.vertices[k].x-m.center.x,2)+pow(m2.center.y-m.poly.vertices[k].y-m.center.y,2);
						if(vertexDists[k] > maxDist2)
						{
							maxDistIndex = k;
							maxDist2 = vertexDists[k];
						}
					}
					
					noStroke();
					// Alpha is glow% times specular% of 255: glow 50 and specular 40 give
					// 0.5·0.4·255 = 51.
					fill(255, 255, 255, m2.material.glow/100*(m.material.specular/100) * 255);
					beginShape(POLYGON);
					// Walks all n vertices from the farthest one and back to it, closing the outer
					// edge.
					for(int k=0; k<vertexDists.length+1; k++)
					{
						vertex(settings.PIXELS_PER_METER*(m.center.x+m.poly.vertices[(maxDistIndex+k)%vertexDists.length].x-cameraModel.center.x)+width/2, settings.PIXELS_PER_METER*(m.center.y+m.poly.vertices[(maxDistIndex+k)%vertexDists.length].y-cameraModel.center.y)+height/2);
					}
					// Returns in reverse over copies of the vertices pulled toward m's centre,
					// skipping the anchor; vertices near the light are pulled in most, so the band
					// is widest on that side.
					for(int k=vertexDists.length; k>=0; k--)
					{
						if((maxDistIndex+k)%vertexDists.length != maxDistIndex)
						{
							float scaleFactor = vertexDists[(maxDistIndex+k)%vertexDists.length]/vertexDists[maxDistIndex];
							// A ratio of 0.97 snaps to 1, so that vertex sits on the outline with
							// no band; a ratio of 0.2 with MAX_SPECULAR 50 is raised to 0.5.
							if(scaleFactor > 0.95f) scaleFactor=1;
							if(scaleFactor < settings.MAX_SPECULAR/100) scaleFactor=settings.MAX_SPECULAR/100;
							
							vertex(settings.PIXELS_PER_METER*(m.center.x+     m.poly.vertices[(maxDistIndex+k)%vertexDists.length].x*scaleFactor-cameraModel.center.x)+width/2,
								   settings.PIXELS_PER_METER*(m.center.y+     m.poly.vertices[(maxDistIndex+k)%vertexDists.length].y*scaleFactor-cameraModel.center.y)+height/2);
						}
					}					
					endShape();
				}
}
				// The outline is drawn after the body and highlights, with CLOSE joining the last
				// vertex to the first.
				if(m.material.stroke != 0)
				{
					noFill();
					stroke(m.material.border);
					strokeWeight(m.material.stroke);
					beginShape();
					for(int j=0; j<m.poly.numVertex(); j++)
					{
						float dx = m.poly.vertices[j].x, dy = m.poly.vertices[j].y;
						vertex(settings.PIXELS_PER_METER*(m.center.x+dx-cameraModel.center.x)+width/2, settings.PIXELS_PER_METER*(m.center.y+dy-cameraModel.center.y)+height/2);
					}
					endShape(CLOSE);
				}
				
				for(int j=0; j<m.particleManager.particles.size(); j++)
				{
					Particle p = (Particle)m.particleManager.particles.get(j);
					if(p.dead || !p.renderOnTop) continue;
					p.frame();
					p.render(settings.PIXELS_PER_METER*(p.center.x-cameraModel.center.x)+width/2, settings.PIXELS_PER_METER*(p.center.y-cameraModel.center.y)+height/2);
					m.particleManager.particles.set(j,p);
				}
			}
		}
		
		/**
		 * Matches the world-file name "camera", not the type; returns null when no model has that
		 * name.
		 */
		public Model findCamera(ArrayList models)
		{
			for(int i=0; i<models.size(); i++)
			{
				Model m = (Model)models.get(i);
				if(m.name.equals("camera")) return m;
			}
			// No camera found
			return null;
		}
	
		public void drawBackground()
		{
			background(255); //clear screen
		}
		
		Renderer(Settings settings)
		{
			this.settings = settings;
			trigTable = new TrigTable(1);
		}
	}
	
	/**
	 * Reads a .ais file whose first six lines are header, then "KEY = value" lines in fixed order:
	 * world path, pixels per metre, max specular percentage.
	 */
	class Settings
	{
		String GAMEWORLD_PATH; float PIXELS_PER_METER, MAX_SPECULAR;
		
		public int Str2Int(String input)
		{
			return Integer.parseInt(input);
		}
	
		public float Str2Flt(String input)
		{
			return Integer.parseInt(input);
		}
		
		Settings(String fileName)
		{
			int initDataBuffer = 6;
			
			//Skip the header lines of the .ais file
			
			String[] fileData = loadStrings(fileName);
			// Each line from index 6 on is replaced by the text after " = "; keys are ignored, and
			// a line without " = " throws ArrayIndexOutOfBoundsException.
			for(int i=initDataBuffer; i<fileData.length; i++) fileData[i] = fileData[i].split(" = ")[1];
			
			GAMEWORLD_PATH = fileData[initDataBuffer+0];
			// Read with Integer.parseInt through Str2Flt, so it must be a whole number.
			PIXELS_PER_METER = Str2Flt(fileData[initDataBuffer+1]);
			MAX_SPECULAR = Str2Flt(fileData[initDataBuffer+2]);
		}
	}
	
	/**
	 * Flocking body: each frame it sums steering rules into one force, then integrates and damps
	 * like any PhysicsModel.
	 */
	class Sheep extends PhysicsModel
	{
		float initVelocRange, neighbourRadius, separateK, stickK, neighbourSeparateRadius;
		Vector steer;
		
		public Model frame(ArrayList models, boolean[] keys)
		{
			reset();
			
			// Neighbours come from the whole world list; with none in range the sheep heads for
			// any human agent instead.
			ArrayList neighbours = findNeighbours(models);
			if(neighbours.size()>0)
			{
				stick(neighbours);
				separate(neighbours);
				escape(neighbours);
				wander();
			} else
			{
				// The full model list is passed, so follow searches every model named humanagent,
				// however far away.
				follow(models);
			}
			steer();
			
			move();
			damp(0.98f, 0.9f);
			
			return this;
		}
		
		public void steer()
		{
			// The offset (0,10) turns with the body, so any part of steer across that arm also
			// produces torque in move().
			Point attachPointFront= new Point(0,10).rotate(poly.rotation);
			Force steerForce = new Force(attachPointFront, steer);
			
			forces.add(steerForce);
		}
		
		public ArrayList findNeighbours(ArrayList models)
		{
			ArrayList neighbours = new ArrayList();
			
			for(int i=0; i<models.size(); i++)
			{
				Model m = (Model)models.get(i);
				float dist2 = pow(this.center.x-m.center.x,2) + pow(this.center.y-m.center.y,2);
				// dist2 != 0 excludes the sheep itself; names are compared, and spawned sheep are
				// named "sheep"; with neighbourRadius 50 the test is dist2 < 2500.
				if((m.name.equals("sheep") || m.name.equals("humanagent")) && dist2 != 0 && dist2 < pow(neighbourRadius,2)) neighbours.add(m);
			}
			
			return neighbours;
		}
		
		public void separate(ArrayList neighbours)
		{
			if(neighbours.size() == 0) return; //ignore this rule in cases with no neighbours 

			//Find the average position of all neighbour models
			int nearNeighbours = 0; // number of neighbours within the separation range
			Point averagePos = new Point();
			for(int i=0; i<neighbours.size(); i++)
			{
				Model m = (Model)neighbours.get(i);
				float dist2 = pow(this.center.x-m.center.x,2) + pow(this.center.y-m.center.y,2);
				// Only neighbours inside the smaller separation radius count toward the average
				// that the sheep moves away from.
				if(dist2 < pow(neighbourSeparateRadius,2))
				{
					averagePos = new Point(averagePos.x+m.center.x, averagePos.y+m.center.y);
					nearNeighbours++;
				}
			}
			if(nearNeighbours == 0) return; //ignore this rule in cases with no near neighbours
			averagePos = averagePos.multiply(1/(float)nearNeighbours);
			
			//Find the force vector needed to move this model away from the average pos. by the separateK
			Vector separateAxis = new Vector(this.center.x-averagePos.x, this.center.y-averagePos.y);
			// With separateK 35 and the near average 10 m to the left, the push is 3.5 to the
			// right.
			Vector separateForce = separateAxis.multiply(separateK/100);
			
			//Move the average steer
			steer = steer.add(separateForce);
		}
		
		public void escape(ArrayList neighbours)
		{
			if(neighbours.size() == 0) return; //ignore this rule in cases with no neighbours 

			for(int i=0; i<neighbours.size(); i++)
			{
				Model m = (Model)neighbours.get(i);
				if(m.name.equals("humanagent"))
				{
					Vector escapeAxis = new Vector(this.center.x-m.center.x, this.center.y-m.center.y);
					// The push is 0.1 times the offset, so within the neighbour radius a human 40
					// m away pushes with 4 and one 10 m away with 1.
					Vector escapeForce = escapeAxis.multiply(0.1f);
					steer = steer.add(escapeForce);
				}
			}
		}
		
		public void follow(ArrayList neighbours)
		{
			if(neighbours.size() == 0) return; //ignore this rule in cases with no neighbours 

			for(int i=0; i<neighbours.size(); i++)
			{
				Model m = (Model)neighbours.get(i);
				if(m.name.equals("humanagent"))
				{
					Vector followAxis = new Vector(this.center.x-m.center.x, this.center.y-m.center.y);
					// The negative factor pulls toward each human, growing with distance: 100 m
					// away gives a pull of 2.
					Vector followForce = followAxis.multiply(-0.02f);
					steer = steer.add(followForce);
				}
			}
		}
		
		public void stick(ArrayList neighbours)
		{
			if(neighbours.size() == 0) return; //ignore this rule in cases with no neighbours 

			//Find the average position of all neighbour models
			Point averagePos = new Point();
			for(int i=0; i<neighbours.size(); i++)
			{
				Model m = (Model)neighbours.get(i);
				// Human agents within range count in this average too.
				averagePos = new Point(averagePos.x+m.center.x, averagePos.y+m.center.y);
			}
			averagePos = averagePos.multiply(1/(float)neighbours.size());
			
			//Find the force vector needed to move this model towards the average pos. by the stickK
			Vector stickAxis = new Vector(averagePos.x-this.center.x, averagePos.y-this.center.y);
			Vector stickForce = stickAxis.multiply(stickK/100);
			
			//Move the average steer
			steer = steer.add(stickForce);
		}
		
		public void wander()
		{
			Vector effect;
			Vector normWand = veloc.normal();
			// A random sideways part up to ±10% of the velocity length; veloc (10,0) yields an
			// effect between (0.35,-0.035) and (0.35,0.035).
			effect = normWand.multiply(random(-0.1f,0.1f));
			effect = veloc.add(effect);
			effect = effect.multiply(0.035f);
			steer = steer.add(effect);
		}
		
		/**
		 * Also clears steer, so the rules in frame start from zero each frame.
		 */
		public void reset()
		{
			steer = new Vector();
			forces = new ArrayList();
			accel = new Vector();
			torque = 0;
		}
		
		public void parseInput(String input)
		{
			String[] arr = inputToArray(input);
			// By position: initial speed range, neighbour radius, separation radius, separateK,
			// stickK; any extra pairs such as wanderK are not read.
			this.initVelocRange = Str2Int(arr[0]);
			this.neighbourRadius = Str2Flt(arr[1]);
			this.neighbourSeparateRadius = Str2Flt(arr[2]);
			this.separateK = Str2Flt(arr[3]);
			this.stickK = Str2Flt(arr[4]);
		}
		
		Sheep(String name, Polygon polygon, Material material, Point center, float rotation, Settings settings, String input)
		{
			super(name, "Sheep", polygon, material, center, rotation, settings, input);
			// Each component is uniform in ±initVelocRange/2, which parseInput has already set
			// inside the super call.
			this.veloc = new Vector(random(-this.initVelocRange/2,this.initVelocRange/2), random(-this.initVelocRange/2,this.initVelocRange/2));
			this.steer = new Vector();
		}
	}
	
	/**
	 * Spawns Sheep at its own centre on a timer until numSheep have been made, handing each to
	 * GameWorld through the addModel queue.
	 */
	class SheepDispenser extends Model
	{
		int frame, numSheepCurrent, numSheep, sheepDelay;
		Polygon sheepPolygon;
		Material sheepMaterial;
		
		public Model frame(ArrayList models, boolean[] keys)
		{
			frame++;

			// With sheepDelay 15, sheep appear at frames 15, 30, 45 and so on.
			if(numSheepCurrent < numSheep && frame%sheepDelay == 0)
			{
				// The sheep shares this.center, but move() assigns new Point objects, so the
				// dispenser's position never changes; the input string supplies five values by
				// position.
				this.addModel(new Sheep("sheep", sheepPolygon, sheepMaterial, this.center, 0, settings, "initialVelocRange=50&neighbourRadius=50&neighbourSeparateRadius=20&separateK=35&stickK=6&wanderK=20"));
				numSheepCurrent++;
			}
			
			return this;
		}
		
		/**
		 * parseInput runs from the Model constructor, before the template sheep polygon and
		 * material below are loaded.
		 */
		public void parseInput(String input)
		{
			String[] arr = inputToArray(input);
			this.numSheep = Str2Int(arr[0]);
			this.sheepDelay = Str2Int(arr[1]);
		}
		
		SheepDispenser(String name, Polygon polygon, Material material, Point center, float rotation, Settings settings, String input)
		{
			super(name, "SheepDispenser", polygon, material, center, rotation, settings, input);
			
			DataLoader loader = new DataLoader();
			
			// Loaded once per dispenser; each Sheep's Model constructor rotates it into a new
			// Polygon, so sheep do not share vertices.
			sheepPolygon = loader.loadPolygon("tinyBox");
			sheepMaterial = loader.loadMaterial("wool");
		}
	}
	
	/**
	 * A physics body that adds no forces of its own; only collision impulses move or spin it, and
	 * damp slows it again.
	 */
	class Static extends PhysicsModel
	{
		public Model frame(ArrayList models, boolean[] keys)
		{
			move();
			damp(0.99f, 0.98f);
			
			return this;
		}
		
		public void parseInput(String input){}
		
		Static(String name, Polygon polygon, Material material, Point center, float rotation, Settings settings, String input)
		{
			super(name, "Static", polygon, material, center, rotation, settings, input);
		}
	}
	
	/**
	 * Lookup tables with numSeg entries per degree, filled with Math values at construction.
	 */
	class TrigTable
	{
		int numSeg;
		float[] sinTable, cosTable, tanTable;
		
		public float sin(float angle)
		{
			return sinTable[tableIndex(angle)];
		}
		
		public float cos(float angle)
		{
			return cosTable[tableIndex(angle)];
		}
		
		public float tan(float angle)
		{
			return tanTable[tableIndex(angle)];
		}
		
		public int tableIndex(float angle)
		{
			// Angles are rounded to whole degrees and wrapped into [0,360): 1.2 rad is 68.75°, so
			// index 69·numSeg.
			int temp = round(degrees(angle));
			while(temp < 0) temp += 360;
			while(temp >= 360) temp -= 360;
			return temp*this.numSeg;
		}
		
		TrigTable(int numSeg)
		{
			this.numSeg = max(numSeg, 1);
			sinTable = new float[360*this.numSeg];
			cosTable = new float[360*this.numSeg];
			tanTable = new float[360*this.numSeg];
			
			for(int i=0; i<360*this.numSeg; i++)
			{
				// Entry i holds the value at i/numSeg degrees.
				float angle = (float)i/this.numSeg;
				sinTable[i] = (float)Math.sin(radians(angle));
				cosTable[i] = (float)Math.cos(radians(angle));
				tanTable[i] = (float)Math.tan(radians(angle));
			}
		}
	}
	
	/**
	 * Two-component vector; every operation returns a new object except set, which changes this
	 * one.
	 */
	class Vector
	{
		float a, b;
		
		public float length()
		{
			return sqrt(pow(this.a, 2)+pow(this.b, 2));
		}
		
		public float dir()
		{
			// atan2 gives the direction in radians within -π to π, the form set() takes.
			return atan2(this.b, this.a);
		}
		
		public Vector multiply(float factor)
		{
			return new Vector(factor*a, factor*b);
		}
		
		public Vector add(Vector v2)
		{
			return new Vector(a+v2.a, b+v2.b);
		}
		
		/**
		 * Translates a point by this vector and returns a Point, which is how centres are moved.
		 */
		public Point add(Point p)
		{
			return new Point(a+p.x, b+p.y);
		}
		
		public float dot(Vector v2)
		{
			return this.a*v2.a + this.b*v2.b;
		}
		
		public Vector normal()//anticlockwise
		{
			// (a,b) becomes (-b,a): (1,0) gives (0,1).
			return new Vector(-this.b, this.a);
		}
		
		public void set(float length, float dir)
		{
			// Polar form: length 2 at direction 0 gives (2,0).
			this.a = length*cos(dir); this.b = length*sin(dir);
		}
		
		Vector()
		{
			a = 0;
			b = 0;
		}
		
		Vector(float a, float b)
		{
			this.a = a;
			this.b = b;
		}
		
		Vector(Point p)
		{
			this.a = p.x;
			this.b = p.y;
		}
	}
	
	
	static public void main(String args[])
	{
		// Starts Processing with this sketch class, which then calls setup and draw.
		PApplet.main(new String[] { "Arkigen" });
	}
	
}
