package unnamed;

import java.util.Random;

// A chance in percent: roll() rolls true at that chance.
public class PercentChance {

		private static Random random = new Random();
		private int percent;

		public PercentChance(int percent) {
				this.percent = percent;
		}

		public void setLimit(int percent) {
				this.percent = percent;
		}

		public boolean roll() {
				// The remainder's absolute value is 0..99: 0 percent never rolls true, 100 always
				// does.
				return Math.abs(random.nextInt() % 100) < percent;
		}
}
