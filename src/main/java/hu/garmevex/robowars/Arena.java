/*
 * Contract for the grid robots act in: adding and removing robots by id, turning, moving, scanning
 * and tagging, and reading the population and tagged ids.
 */
package hu.garmevex.robowars;

import java.util.List;

public interface Arena {
	
	boolean addRobot(Robot robot);
	
	boolean removeRobot(String id);

	ScanResult scan(String id) throws InterruptedException;

	boolean tag(String id) throws InterruptedException;

	void printBoard();

	void move(String id) throws InterruptedException;

	String directionOf(String id);

	void turnRobotLeft(String id) throws InterruptedException;

	void turnRobotRight(String id) throws InterruptedException;

	int population();

	List<String> getTaggedRobots();
}
