package hu.garmevex.robowars;

/**
 * Starts a match: two clans of two robots on a 10x10 board, fighting to a winner.
 */
public class RoboWars {

	public static void main(String[] args) {
		// The same costs object goes to both the arena and the master, so the two work from one
		// set of costs.
		MovementCosts costs = new MovementCosts(20, 10, 5, 30, 200);
		ArenaMaster master = new ArenaMaster(new DefaultArena(10, costs), new IdGenerator(), costs);
		master.addRobot(new DefaultRobot("Red-1", "Red"));
		master.addRobot(new DefaultRobot("Red-2", "Red"));
		master.addRobot(new DefaultRobot("Blue-1", "Blue"));
		master.addRobot(new DefaultRobot("Blue-2", "Blue"));
		master.startGame();
	}

}
