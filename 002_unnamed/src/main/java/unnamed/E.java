package unnamed;

import java.util.Random;

// A chance in percent: a() rolls true at that chance.
public class E {

		private static Random random = new Random();
		private int percent;

		public E(int percent) {
				this.percent = percent;
		}

		public void a(int percent) {
				this.percent = percent;
		}

		public boolean a() {
				return Math.abs(random.nextInt() % 100) < percent;
		}
}
