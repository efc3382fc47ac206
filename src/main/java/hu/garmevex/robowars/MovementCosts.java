package hu.garmevex.robowars;

/**
 * Each value is a Thread.sleep duration in milliseconds. Scan is multiplied by the scanned
 * distance; the others are paid once per action. A negative value makes Thread.sleep throw.
 */
public class MovementCosts {

	private final int move;
	private final int turn;
	private final int scan;
	private final int tag;
	private final int clone;
	
	/**
	 * Define movement costs in milliseconds
	 *  
	 * @param move cost of moving one tile
	 * @param turn cost of turning
	 * @param scan cost of scanning one tile
	 * @param tag cost of one tagging attempt
	 * @param clone cost of deploying a clone
	 */
	public MovementCosts(int move, int turn, int scan, int tag, int clone) {
		super();
		this.move = move;
		this.turn = turn;
		this.scan = scan;
		this.tag = tag;
		this.clone = clone;
	}
	
	public int move() {
		return move;
	}

	public int turn() {
		return turn;
	}

	public int scan() {
		return scan;
	}

	public int tag() {
		return tag;
	}
	
	public int deployClone() {
		return clone;
	}

}
