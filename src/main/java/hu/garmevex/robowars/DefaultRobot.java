package hu.garmevex.robowars;

import java.util.Random;

/**
 * The program's own robot: it tags what stands right ahead, roams otherwise,
 * and now and then turns or deploys a clone, so that no fellow blocks it for ever.
 */
public class DefaultRobot extends Robot {

	/**
	 * The name is suffixed with an apostrophe for each clone generation.
	 */
	private final String name;
	private final String clanName;
	private final Random random = new Random();
	private boolean cloned;

	public DefaultRobot(String name, String clanName) {
		this.name = name;
		this.clanName = clanName;
	}

	@Override
	public Robot produceClone() {
		// Only the first call yields a clone; later calls return null. A clone starts uncloned, so
		// it may clone once in turn.
		if (cloned) {
			return null;
		}
		cloned = true;
		return new DefaultRobot(name + "'", clanName);
	}

	@Override
	public void execute() throws InterruptedException {
		ScanResult ahead = scan();
		// Of values 0 to 9, one deploys and one turns at random. Otherwise a wall right ahead
		// forces a turn, free space a move, and anything else a tag.
		int chance = random.nextInt(10);
		if (chance == 0) {
			deployClone();
		} else if (chance == 1 || DefaultArena.WALL.equals(ahead.type()) && ahead.distance() == 0) {
			turn();
		} else if (ahead.distance() > 0) {
			move();
		} else {
			tag();
		}
	}

	private void turn() throws InterruptedException {
		if (random.nextBoolean()) {
			turnLeft();
		} else {
			turnRight();
		}
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String clanName() {
		return clanName;
	}

}
