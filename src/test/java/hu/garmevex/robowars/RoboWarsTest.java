/*
 * Checks whole matches and single arena rules, building a fresh board for each test. Everything
 * printed to System.out is captured before each test and restored after it, so tests can check the
 * printed text and count robots as '*' characters on a printed board. Helpers build an arena and
 * its master, turn a robot left until it faces a direction, walk it up to the nearest obstacle,
 * and bring two robots side by side on a 3x3 board.
 */
package hu.garmevex.robowars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RoboWarsTest {

	/**
	 * Kept so restoreOutput can put the console back; without it, later tests and the test runner
	 * would print into the buffer.
	 */
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Small costs keep single steps quick; the clone test below expects one deploy to take at
	 * least 100 ms.
	 */
	private final MovementCosts costs = new MovementCosts(1, 1, 1, 1, 100);
	private DefaultArena arena;
	private ArenaMaster master;

	@BeforeEach
	void captureOutput() {
		// Autoflush makes each println reach the buffer at once, so checks see it straight away.
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void restoreOutput() {
		System.setOut(console);
	}

	/**
	 * Replaces the arena and master fields on every call, so a test that calls it twice works on
	 * the second board. Robot i is named clan, dash, i, e.g. "Red-0", and every add must succeed.
	 */
	private DefaultRobot[] arena(int size, String... clans) {
		arena = new DefaultArena(size, costs);
		master = new ArenaMaster(arena, new IdGenerator(), costs);
		DefaultRobot[] robots = new DefaultRobot[clans.length];
		for (int i = 0; i < clans.length; i++) {
			robots[i] = new DefaultRobot(clans[i] + "-" + i, clans[i]);
			assertTrue(master.addRobot(robots[i]));
		}
		return robots;
	}

	/**
	 * Turns left until the arena reports the given name, so the name must be one the arena uses,
	 * or the loop never ends.
	 */
	private void face(Robot robot, String direction) throws InterruptedException {
		while (!direction.equals(arena.directionOf(robot.getId()))) {
			robot.turnLeft();
		}
	}

	/**
	 * Stops when the scan reports distance 0, meaning a wall or a robot is in the next step.
	 */
	private void walk(Robot robot, String direction) throws InterruptedException {
		face(robot, direction);
		while (robot.scan().distance() > 0) {
			robot.move();
		}
	}

	/** On a 3x3 board, two robots that walked North and West twice stand side by side: turns the first to face the other. */
	private ScanResult faceEachOther(Robot robot, Robot other) throws InterruptedException {
		for (int round = 0; round < 2; round++) {
			walk(robot, "North");
			walk(other, "North");
			walk(robot, "West");
			walk(other, "West");
		}
		// Four left turns try every direction; the first scan showing a robot right ahead is
		// returned, so the caller learns where the other robot stands.
		for (int turns = 0; turns < 4; turns++) {
			ScanResult ahead = robot.scan();
			if (DefaultArena.ROBOT.equals(ahead.type()) && ahead.distance() == 0) {
				return ahead;
			}
			robot.turnLeft();
		}
		throw new AssertionError("the robots do not stand side by side");
	}

	private long robotsOnBoard() {
		// Clears earlier output so only this board is counted.
		out.reset();
		arena.printBoard();
		return out.toString().chars().filter(c -> c == '*').count();
	}

	@Test
	void matchPlaysToAWinner() throws InterruptedException {
		RoboWars.main(new String[0]);
		// Polls every 50 ms for up to two minutes; the checks then run on whatever was printed,
		// even if the deadline passed.
		long deadline = System.currentTimeMillis() + 120_000;
		while (!out.toString().contains("Carried out") && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		String printed = out.toString();
		// The output must start with a 10x10 board of '.' and '*'.
		assertTrue(printed.matches("(?s)([.*]{10}\n){10}.*"), printed);
		assertTrue(printed.contains("TAGGED"));
		assertTrue(printed.contains("And the winner"));
		assertTrue(printed.matches("(?s).*Carried out \\d+ operations.*"));
	}

	@Test
	void robotsAreAddedUntilTheBoardIsFull() {
		// Nine robots fill the 3x3 board, so a tenth is refused.
		arena(3, "Red", "Red", "Red", "Red", "Blue", "Blue", "Blue", "Blue", "Blue");
		assertFalse(master.addRobot(new DefaultRobot("Blue-9", "Blue")));
		assertEquals(9, arena.population());
		assertEquals(9, robotsOnBoard());
	}

	@Test
	void wallsAndRobotsStopMovesAndTurnsGoRound() throws InterruptedException {
		DefaultRobot[] robots = arena(3, "Red");
		Robot robot = robots[0];
		face(robot, "North");
		robot.turnLeft();
		assertEquals("West", arena.directionOf(robot.getId()));
		robot.turnRight();
		robot.turnRight();
		assertEquals("East", arena.directionOf(robot.getId()));
		walk(robot, "West");
		// Moving into the wall is refused, so the robot still sees the wall right ahead.
		robot.move();
		assertEquals(0, robot.scan().distance());
		face(robot, "East");
		assertEquals(2, robot.scan().distance());

		Robot other = new DefaultRobot("Red-1", "Red");
		master.addRobot(other);
		faceEachOther(robot, other);
		// A move into an adjacent robot is refused and both stay on the board.
		robot.move();
		assertEquals(0, robot.scan().distance());
		assertEquals(2, robotsOnBoard());
	}

	@Test
	void theLastRowIsFreeUpToTheSouthWall() throws InterruptedException {
		Robot robot = arena(5, "Red")[0];
		face(robot, "North");
		ScanResult north = robot.scan();
		face(robot, "South");
		ScanResult south = robot.scan();
		assertEquals(DefaultArena.WALL, north.type());
		assertEquals(DefaultArena.WALL, south.type());
		// On a 5-row board the robot takes one row, so the free cells to the north and south add
		// up to 4.
		assertEquals(4, north.distance() + south.distance());
		assertEquals(4, south.row());
		for (int i = 0; i < south.distance(); i++) {
			robot.move();
		}
		assertEquals(0, robot.scan().distance());
		assertEquals(1, robotsOnBoard());
		robot.tag();
		assertEquals(1, arena.population());
		assertFalse(out.toString().contains("TAGGED"));
	}

	@Test
	void scanFindsTheNearestWallOrRobot() throws InterruptedException {
		Robot robot = arena(3, "Red")[0];
		walk(robot, "West");
		face(robot, "East");
		ScanResult east = robot.scan();
		assertEquals(DefaultArena.WALL, east.type());
		assertEquals(2, east.distance());
		assertEquals(2, east.column());

		Robot other = new DefaultRobot("Red-1", "Red");
		master.addRobot(other);
		ScanResult seen = faceEachOther(robot, other);
		ScanResult seenBack = faceEachOther(other, robot);
		// Each scan reports the other robot's cell, and the two cells are neighbours, e.g. row 0,
		// columns 0 and 1 give 1.
		assertEquals(1, Math.abs(seen.row() - seenBack.row()) + Math.abs(seen.column() - seenBack.column()));
	}

	@Test
	void taggingSparesAFellowAndKillsARivalToTheWinner() throws InterruptedException {
		DefaultRobot[] fellows = arena(3, "Red", "Red");
		faceEachOther(fellows[0], fellows[1]);
		fellows[0].tag();
		assertEquals(2, arena.population());
		assertTrue(out.toString().contains("attacking a fellow robot"));

		// A second board, so the rival test does not depend on the first pair.
		DefaultRobot[] rivals = arena(3, "Red", "Blue");
		faceEachOther(rivals[0], rivals[1]);
		out.reset();
		rivals[0].tag();
		assertEquals(1, arena.population());
		assertTrue(out.toString().contains("And the winner is Red-0"));
		assertTrue(out.toString().contains("Carried out"));
	}

	@Test
	void aCloneIsDeployedOnceAfterItsCost() throws InterruptedException {
		DefaultRobot[] robots = arena(3, "Red");
		long start = System.currentTimeMillis();
		robots[0].deployClone();
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertEquals(2, arena.population());
		robots[0].deployClone();
		assertEquals(2, arena.population());
		// After one clone the robot produces no more.
		assertNull(robots[0].produceClone());
		master.endGame();
	}

	@Test
	void deathLeavesTheBoardAndTheLastClanWins() throws InterruptedException {
		DefaultRobot[] robots = arena(4, "Red", "Red", "Blue", "Blue");
		robots[2].die();
		assertEquals(3, arena.population());
		assertFalse(out.toString().contains("winner"));
		robots[3].die();
		assertEquals(2, arena.population());
		assertTrue(out.toString().contains("And the winner clan is Red"));
		// Once a winner is declared, a surviving robot's scan throws InterruptedException.
		assertThrows(InterruptedException.class, robots[0]::scan);
	}
}
