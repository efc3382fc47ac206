/*
 * Simulates a square grid for the robots. board holds which robot is in each cell, robots maps ids
 * to robots, and states gives each robot its position and facing. Adding a robot places it on a
 * random empty cell. move, scan and tag read the facing from the robot's State, walk the board
 * from its cell, and sleep for their MovementCosts value so each action takes time. A successful
 * tag stores the victim id in taggedRobots; the caller fetches it with getTaggedRobots and removes
 * it with removeRobot, whose result says whether one robot or one clan is left.
 */
package hu.garmevex.robowars;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultArena implements Arena {

	/**
	 * Type strings put in a ScanResult to tell whether a scan ended at the edge of the board or at
	 * an occupied cell.
	 */
	public static final String WALL = "WALL";
	public static final String ROBOT = "ROBOT";

	private final MovementCosts costs;
	/**
	 * Robots on the board by id; its size is the population used for the full-board and winner
	 * checks.
	 */
	private Map<String, Robot> robots = new ConcurrentHashMap<String, Robot>();

	/**
	 * Position and facing per robot, keyed by the Robot object rather than its id, so every lookup
	 * first goes through robots.
	 */
	private Map<Robot, State> states = new ConcurrentHashMap<Robot, State>();

	/**
	 * board[row][col] is the robot in that cell, or null when the cell is empty; the board is size
	 * by size.
	 */
	private Robot board[][];
	
	/**
	 * Ids hit by a tag and not yet removed; removeRobot takes an id out of it.
	 */
	private List<String> taggedRobots = new CopyOnWriteArrayList<String>();
	
	public DefaultArena(int size, MovementCosts costs) {
		this.costs = costs;
		this.board = new Robot[size][size];
	}

	@Override
	public synchronized boolean addRobot(Robot robot) {
		// The board is full when the population reaches size squared, e.g. 9 robots for size 3.
		// This check comes before the duplicate check, so re-adding a known id on a full board
		// also returns false.
		if (this.population() == board.length * board.length) {
			System.err.println("Not adding robot, no more space on the board");
			return false;
		}
		// A known id counts as added and is not placed a second time.
		if (robots.containsKey(robot.getId())) {
			return true;
		}
		robots.put(robot.getId(), robot);
		int coords[] = placeRobot(robot, new Random());
		State s = new State(coords);
		states.put(robot, s);
		return true;
	}
	
	@Override
	public boolean removeRobot(String id) {
		// The id must be in the arena: an unknown id gives a null robot, and
		// ConcurrentHashMap.get(null) throws NullPointerException.
		Robot robotForId = getRobotForId(id);
		State s = states.get(robotForId);
		board[s.row][s.col] = null;
		robots.remove(id);
		states.remove(robotForId);
		if (taggedRobots.contains(id)) {
			taggedRobots.remove(id);
		}
		String msg = String.format("Robot died: %s",robotForId.name());
		System.out.println(msg);
		// With exactly one robot left, that robot wins and true is returned.
		if (population()==1) {
			Iterator<Map.Entry<String, Robot>> iterator = robots.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, Robot> entry = iterator.next();
				System.out.println(String.format("And the winner is %s", entry.getValue().name()));
				return true;
			}
		}
		// Otherwise the game is also over when all remaining robots share one clan, e.g. two
		// robots of the same clan. With no robots left the set is empty and the result is false.
		Set<String> clans = new HashSet<String>();
		for (Map.Entry<String, Robot> entry : robots.entrySet()) {
			clans.add(entry.getValue().clanName());
		}
		if (clans.size()==1) {
			System.out.println(String.format("And the winner clan is %s", clans.iterator().next()));
			return true;
		}
		return false;
	}

	@Override
	public ScanResult scan(String id) throws InterruptedException {
		Robot robot = getRobotForId(id);
		State state = states.get(robot);
		int row = state.row();
		int col = state.col();
		ScanResult result = null;
		// Exactly one branch matches, since State only yields North, East, South or West, so
		// result is set before it is used below.
		if ("North".equals(this.directionOf(id))) {
			result = scanNorth(row, col, 0);
		}
		if ("South".equals(this.directionOf(id))) {
			result = scanSouth(row, col, 0);
		}
		if ("West".equals(this.directionOf(id))) {
			result = scanWest(row, col, 0);
		}
		if ("East".equals(this.directionOf(id))) {
			result = scanEast(row, col, 0);
		}
		System.out.println(String.format("Robot %s is scanning %s", robot.name(), state.direction()));
		// The wait grows with the empty cells passed: 3 cells at a scan cost of 100 ms sleeps 300
		// ms, and a wall or robot right ahead costs no wait.
		Thread.sleep(result.distance() * costs.scan());
		System.out.println(String.format("Robot %s finished scanning and found %s in a distance of %d", robot.name(),result.type(),result.distance()));
		return result;
	}

	@Override
	public boolean tag(String id) throws InterruptedException {
		Robot robot = getRobotForId(id);
		State state = states.get(robot);
		System.out.println(String.format("Robot %s is tagging %s",robot.name(), state.direction()));
		// The wait comes before the neighbouring cell is read, so the tag hits whoever stands
		// there after the delay.
		Thread.sleep(costs.tag());
		if ("North".equals(state.direction())) {
			return tagNorth(state.row, state.col, robot);
		}
		if ("South".equals(state.direction())) {
			return tagSouth(state.row, state.col, robot);
		}
		if ("East".equals(state.direction())) {
			return tagEast(state.row, state.col, robot);
		}
		if ("West".equals(state.direction())) {
			return tagWest(state.row, state.col, robot);
		}
		return false;
	}
	
	@Override
	public void printBoard() {
		// Prints one line per row, '.' for an empty cell and '*' for an occupied one.
		for (int i=0; i<board.length; i++) {
			for (int j=0; j<board[i].length; j++) {
				if (this.emptyField(i, j)) {
					System.out.print(".");
				} else {
					System.out.print("*");
				}
			}
			System.out.println();
		}
	}
	
	
	@Override
	public void move(String id) throws InterruptedException {
		// The move cost is paid first, even when the robot then finds a wall and stays put.
		Thread.sleep(costs.move());
		Robot robot = getRobotForId(id);
		State state = states.get(robot);
		int row = state.row();
		int col = state.col();
		// The old cell is kept apart because row and col are shifted to the target cell below.
		int origrow = state.row();
		int origcol = state.col();
		if ("North".equals(this.directionOf(id))) {
			if (row <= 0) {
				// A WALL!
				System.out.println(String.format("Robot %s is facing a wall to north",robot.name()));
				return;
			} else {
				row--;
			}
		}
		if ("South".equals(this.directionOf(id))) {
			if (row >= board.length - 1) {
				// A WALL!
				System.out.println(String.format("Robot %s is facing a wall to south",robot.name()));
				return;
			} else {
				row++;
			}
		}
		if ("West".equals(this.directionOf(id))) {
			if (col <= 0) {
				// A WALL!
				System.out.println(String.format("Robot %s is facing a wall to west",robot.name()));
				return;
			} else {
				col--;
			}
		}
		if ("East".equals(this.directionOf(id))) {
			if (col >= board[0].length - 1) {
				// A WALL!
				System.out.println(String.format("Robot %s is facing a wall to east",robot.name()));
				return;
			} else {
				col++;
			}
		}
		// Checking and claiming the target cell happen under the arena lock, which addRobot also
		// takes, so two robots cannot end up in the same cell. A blocked robot keeps its cell and
		// facing.
		synchronized (this) {
			if (this.emptyField(row,col)) {
				board[row][col] = robot;
				board[origrow][origcol] = null;
				System.out.println(String.format("Robot %s moves to %d,%d",robot.name(),row,col));
				state.newCoords(row, col);
			} else {
				System.out.println(String.format("Robot %s cannot move to %d,%d because it is not empty",robot.name(),row,col));			
			}
		}
	}
	
	@Override
	public String directionOf(String id) {
		return states.get(getRobotForId(id)).direction();
	}

	@Override
	public void turnRobotLeft(String id) throws InterruptedException {
		Robot robot = getRobotForId(id);
		states.get(robot).left();
		System.out.println(String.format("Robot %s turned left",robot.name()));
		Thread.sleep(costs.turn());
	}

	@Override
	public void turnRobotRight(String id) throws InterruptedException {
		Robot robot = getRobotForId(id);
		states.get(robot).right();
		System.out.println(String.format("Robot %s turned right",robot.name()));
		Thread.sleep(costs.turn());
	}

	@Override
	public int population() {
		return robots.size();
	}

	@Override
	public List<String> getTaggedRobots() {
		// Returns a copy, so callers can remove robots while walking the list without changing it.
		List<String> ids = new ArrayList<String>();
		for (String id : this.taggedRobots) {
			ids.add(id);
		}
		return ids;
	}

	private boolean tagIt(Robot robot, int rowToTag, int colToTag) {
		// emptyField also answers false for a cell past the edge, so callers pass only in-range
		// cells.
		if (this.emptyField(rowToTag,colToTag)) {
			return false;
		}
		Robot taggedRobot = this.board[rowToTag][colToTag];
		// The cell is read again without a lock, so it may have been emptied since the check
		// above.
		if (taggedRobot == null) {
			System.out.println(String.format("Robot %s's tagging was unsuccessful.", robot.name()));
			return false;
		} else {
			if (taggedRobot.clanName().equals(robot.clanName())) {
				System.out.println(String.format("Robot %s's tagging was unsuccessful due to attacking a fellow robot.", robot.name()));
				return false;
			}
			// The victim is only recorded here; removing it is left to whoever reads
			// getTaggedRobots.
			this.taggedRobots.add(taggedRobot.getId());
			System.out.println(String.format("\t\tRobot %s TAGGED Robot %s",robot.name(),taggedRobot.name()));
			return true;
		}
	}

	private boolean tagNorth(int row, int col, Robot robot) {
		// Each tag direction targets only the neighbouring cell, and a robot facing the edge tags
		// nothing.
		if (row == 0) {
			// no tagging beyond the walls
			return false;
		} else {
			row--;
		}
		return tagIt(robot, row, col);
	}	

	private boolean tagSouth(int row, int col, Robot robot) {
		if (row == board.length - 1) {
			// no tagging beyond the walls
			return false;
		} else {
			row++;
		}
		return tagIt(robot, row, col);
	}
	
	private boolean tagEast(int row, int col, Robot robot) {
		if (col == board[0].length - 1) {
			// WALL!
			return false;
		} else {
			col++;
		}
		return tagIt(robot, row, col);
	}
	
	private boolean tagWest(int row, int col, Robot robot) {
		if (col == 0) {
			// WALL!
			return false;
		} else {
			col--;
		}
		return tagIt(robot, row, col);
	}
	
	/**
	 * Walks one cell at a time, counting the empty cells passed. From row 3, with rows 2 and 1
	 * empty and a robot in row 0, it returns ROBOT at distance 2 in row 0. With row 0 empty too,
	 * it returns WALL at distance 3 with row 0, the last cell before the edge.
	 */
	private ScanResult scanNorth(int row, int col, int distance) {
		if (row == 0) {
			// A WALL!
			return new ScanResult(distance, WALL, row, col);
		} else {
			row--;
		}
		if (emptyField(row,col)) {
			distance++;
			return scanNorth(row, col, distance);
		} else {
			return new ScanResult(distance, ROBOT, row, col);
		}
	}

	private ScanResult scanSouth(int row, int col, int distance) {
		if (row == board.length-1) {
			// A WALL!
			return new ScanResult(distance, WALL, row, col);
		} else {
			row++;
		}
		if (row == board.length) {
			// WALL
			return new ScanResult(distance, WALL, row, col);
		}
		if (emptyField(row,col)) {
			distance++;
			return scanSouth(row, col, distance);
		} else {
			return new ScanResult(distance, ROBOT, row, col);
		}
	}	

	private ScanResult scanWest(int row, int col, int distance) {
		if (col == 0) {
			// A WALL!
			return new ScanResult(distance, WALL, row, col);
		} else {
			col--;
		}
		if (emptyField(row,col)) {
			distance++;
			return scanWest(row, col, distance);
		} else {
			return new ScanResult(distance, ROBOT, row, col);
		}
	}	

	
	private ScanResult scanEast(int row, int col, int distance) {
		if (col == board[0].length-1) {
			// WALL
			return new ScanResult(distance, WALL, row, col);
		} else {
			col++;
		}
		if (col == board[0].length) {
			// A WALL!
			return new ScanResult(distance, WALL, row, col);
		}
		if (emptyField(row,col)) {
			distance++;
			return scanEast(row, col, distance);
		} else {
			return new ScanResult(distance, ROBOT, row, col);
		}
	}

	/**
	 * Indices past the far edge count as not empty, which stops the walks there. Negative indices
	 * are not checked, so callers keep them at zero or above.
	 */
	private boolean emptyField(int i, int j) {
		if (i >= board.length || j >= board[0].length) {
			return false;
		}
		return board[i][j] == null;
	}

	/**
	 * Draws random cells until it hits an empty one, recursing once for each occupied cell drawn.
	 * The column also uses board.length, which works because the board is square.
	 */
	private int[] placeRobot(Robot robot, Random random) {
		int row = random.nextInt(board.length);
		int col = random.nextInt(board.length);
		if (this.emptyField(row, col)) {
			board[row][col] = robot;
			return new int[] {row, col};
		}
		return placeRobot(robot, random);
	}
	
	private Robot getRobotForId(String id) {
		return robots.get(id);
	}
	
	/**
	 * direction indexes directions, which run clockwise, so right steps one forward and left one
	 * back, wrapping at the ends.
	 */
	private class State {
		private int direction;
		private String directions[] = new String[] { "North", "East", "South", "West" };

		private int row;
		private int col;
		
		public State(int[] coords) {
			Random random = new Random();
			// nextInt(3) gives 0 to 2, so a new robot starts facing North, East or South.
			this.direction = random.nextInt(3);
			row = coords[0];
			col = coords[1];
		}

		public String direction() {
			return directions[this.direction];
		}
		
		public void right() {
			// West (3) plus one equals the length 4, so it wraps to North (0).
			if (this.direction + 1 == directions.length) {
				this.direction = 0;
			} else {
				this.direction++;
			}
		}
		
		public void left() {
			// From North (0) it wraps to West (3).
			if (this.direction == 0) {
				this.direction = directions.length - 1;
			} else {
				this.direction--;
			}
		}
		
		public int col() {
			return col;
		}

		public int row() {
			return row;
		}
		
		/**
		 * Called only from move, under the arena lock, after the board cells have been swapped.
		 */
		public void newCoords(int row, int col) {
			this.row = row;
			this.col=col;
		}
	}
}
