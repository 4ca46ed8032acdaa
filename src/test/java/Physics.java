/** Sets up a RopeCanvas table for the tests: ball positions in logical pixels. */
final class Physics {

	static void place(RopeCanvas level, int ball, int x, int y) {
		level.positions[ball][0] = (long) x << 16;
		level.positions[ball][1] = (long) y << 16;
		level.velocities[ball][0] = 0;
		level.velocities[ball][1] = 0;
	}
}
