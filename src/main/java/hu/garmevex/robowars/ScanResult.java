/*
 * Holds one scan's outcome: empty cells passed, whether WALL or ROBOT ended it, and the cell where
 * the walk stopped.
 */
package hu.garmevex.robowars;

public class ScanResult {

	private int distance;
	private String type;
	private final int row;
	private final int col;
	
	public ScanResult(int distance, String type, int row, int col) {
		super();
		this.distance = distance;
		this.type = type;
		this.row = row;
		this.col = col;
	}
	
	public int distance() {
		return distance;
	}
	
	public String type() {
		return type;
	}

	public int row() {
		return row;
	}

	public int column() {
		return col;
	}
}
