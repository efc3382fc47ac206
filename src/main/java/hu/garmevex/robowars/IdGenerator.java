package hu.garmevex.robowars;

import java.util.UUID;

/**
 * Centrally generates IDs for new robots.
 */
public class IdGenerator {
	/**
	 * Generate a random ID for robots.
	 * 
	 * @return a random UUID string
	 */
	public String randomId() {
		// Random UUIDs make a clash between robot ids practically impossible.
		return UUID.randomUUID().toString();
	}

}
