/*
 * Rolls a yes-or-no chance against a limit, using one shared random source.
 */
package unnamed;

import java.util.Random;

public class PercentChance {

	private int limit;
	private static Random random = new Random();

	public PercentChance(int limit1) {
		if (limit1 > 100)
			limit1 = limit1 % 100;
		limit = limit1 - 1;
	}

	public void setLimit(int limit1) {
		limit = limit1;
	}

	public boolean roll() {
		// The remainder can be negative, so abs folds it into 0 to 99.
		if (Math.abs(random.nextInt() % 100) < limit)
			return true;
		return false;
	}
}
