/*
 * Base class for a player: a subclass supplies execute, name, clanName and produceClone, and the
 * robot's thread runs execute in a loop. The final action methods pass the robot's own id to the
 * ArenaMaster, which sets both id and master when the robot is added.
 */
package hu.garmevex.robowars;

public abstract class Robot implements Runnable {
	
	private String id;
	
	private ArenaMaster arenaMaster;

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final ArenaMaster getArenaMaster() {
		return arenaMaster;
	}

	public final void setArenaMaster(ArenaMaster arenaMaster) {
		this.arenaMaster = arenaMaster;
	}

	public final void move() throws InterruptedException {
		getArenaMaster().move(this.getId());
	}

	public final void turnLeft() throws InterruptedException {
		getArenaMaster().turnLeft(this.getId());
	}
	
	public final void turnRight() throws InterruptedException {
		getArenaMaster().turnRight(this.getId());
	}
	
	public final ScanResult scan() throws InterruptedException {
		return getArenaMaster().scan(this.getId());
	}
	
	public final void tag() throws InterruptedException {
		getArenaMaster().tag(this.getId());
	}
	
	public final void die() throws InterruptedException {
		getArenaMaster().die(this.getId());
		Thread.yield();
	}
	
	@Override
	public void run() {
		// An InterruptedException from any action ends the loop; Thread.interrupted also catches
		// an interrupt that came while execute did not block.
		while (true) {
			try {
				execute();
			} catch (InterruptedException e) {
				break;
			} 
			if (Thread.interrupted()) {
				break;
			}
		}
	}
	
	public final void deployClone() throws InterruptedException {
		getArenaMaster().cloneRobot(this.getId());
	}
	
	/**
	 * Returning null means no clone is deployed.
	 */
	public abstract Robot produceClone();

	public abstract void execute() throws InterruptedException;
	
	public abstract String name();
	
	public abstract String clanName();

}
