package hu.garmevex.robowars;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArenaMaster {

	private final Arena arena;
	private final IdGenerator idGenerator;
	private final MovementCosts costs;
	private Map<String, Thread> threads = new ConcurrentHashMap<String, Thread>();
	private Map<String, Robot> robots = new ConcurrentHashMap<String, Robot>();
	private int operations;
	
	public ArenaMaster(Arena arena, IdGenerator idGenerator, MovementCosts costs) {
		super();
		this.arena = arena;
		this.idGenerator = idGenerator;
		this.costs = costs;
	}

	/**
	 * The robot is registered before the arena is asked, and unregistered again if the board is
	 * full, so a refused robot keeps no thread or id entry.
	 */
	public boolean addRobot(Robot robot) {
		this.increaseOperations();
		robot.setId(this.idGenerator.randomId());
		robot.setArenaMaster(this);
		// The thread is only created here; startGame or cloneRobot starts it.
		threads.put(robot.getId(), new Thread(robot));
		robots.put(robot.getId(), robot);
		boolean canAdd = arena.addRobot(robot);
		if (!canAdd) {
			robots.remove(robot.getId());
			threads.remove(robot.getId());
			robot.setArenaMaster(null);
		}
		return canAdd;
	}

	/**
	 * A robot acts in the arena under its own lock, so that die() waits for its action to end;
	 * it is asked for again under the lock, as the robot may have died while waiting.
	 * A robot that died, or whose game is over, is out of the game: its thread stops.
	 */
	private Robot robotInGame(String id) throws InterruptedException {
		Robot robot = robots.get(id);
		if (robot == null) {
			throw new InterruptedException();
		}
		return robot;
	}

	private void increaseOperations() {
		this.operations++;
	}

	public void move(String id) throws InterruptedException {
		synchronized (this.robotInGame(id)) {
			this.robotInGame(id);
			this.increaseOperations();
			arena.move(id);
		}
	}

	public void turnLeft(String id) throws InterruptedException {
		synchronized (this.robotInGame(id)) {
			this.robotInGame(id);
			this.increaseOperations();
			arena.turnRobotLeft(id);
		}
	}

	public void turnRight(String id) throws InterruptedException {
		synchronized (this.robotInGame(id)) {
			this.robotInGame(id);
			this.increaseOperations();
			arena.turnRobotRight(id);
		}
	}

	public ScanResult scan(String id) throws InterruptedException {
		synchronized (this.robotInGame(id)) {
			this.robotInGame(id);
			this.increaseOperations();
			return arena.scan(id);
		}
	}

	public void tag(String id) throws InterruptedException {
		boolean tagged;
		synchronized (this.robotInGame(id)) {
			this.robotInGame(id);
			this.increaseOperations();
			tagged = arena.tag(id);
		}
		// Tagged robots die outside this robot's lock. die() locks each tagged robot, so holding
		// two robot locks could deadlock two robots tagging each other.
		if (tagged) {
			for (String taggedId : arena.getTaggedRobots()) {
				this.die(taggedId);
			}
		}
	}
	
	public void startGame() {
		arena.printBoard();
		for (Map.Entry<String, Thread> entry : threads.entrySet()) {
			entry.getValue().start();
		}
	}
	
	/**
	 * Interrupting ends every robot's run loop. Clearing the maps makes later robot calls throw
	 * InterruptedException and later die() calls return at once.
	 */
	public void endGame() {
		for (Map.Entry<String, Thread> entry : threads.entrySet()) {
			entry.getValue().interrupt();
		}
		threads.clear();
		robots.clear();
		System.out.println();
		System.out.println();
		System.out.println(String.format("Carried out %d operations",operations));
	}
	
	/**
	 * Synchronized so that a robot tagged twice at once is removed only once; the second call
	 * finds it gone.
	 */
	public synchronized void die(String id) {
		Robot robot = robots.get(id);
		if (robot == null) {
			// already dead, or the game is over
			return;
		}
		this.increaseOperations();
		// stop the robot, and let its action end before it leaves the arena
		threads.get(id).interrupt();
		threads.remove(id);
		robots.remove(id);
		boolean over;
		synchronized (robot) {
			over = arena.removeRobot(id);
		}
		if (over) {
			this.endGame();
		}
	}

	public void cloneRobot(String id) throws InterruptedException {
		this.increaseOperations();
		// Throws if the robot is already out, so a dead robot deploys no clone.
		Robot robot = this.robotInGame(id);
		Robot clone = robot.produceClone();
		if (clone == null) {
			// cannot deploy
			return;
		}
		System.out.println(String.format("Robot %s started deploying: %s",robot.name(),clone.name()));
		// The parent's own thread pays the deploy time.
		Thread.sleep(this.costs.deployClone());
		if (this.addRobot(clone)) {
			// startGame has already run, so a clone's thread is started here.
			threads.get(clone.getId()).start();
			System.out.println(String.format("Robot %s deployed: %s",robot.name(),clone.name()));
		}
	}

}
