import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** RopeCanvas's fixed-point rules, on tables of its own beside the running program. */
public class PhysicsTest {

	private static final long ONE = 1 << 16;

	@BeforeClass
	public static void startHost() {
		Host.start();
		Host.waitScreen(12);
	}

	/** A fresh level whose balls sit apart in the middle of the table, at rest. */
	private static RopeCanvas table(int levelNo) {
		RopeCanvas level = new RopeCanvas();
		level.levelNo = levelNo;
		level.reset(true);
		for (int n = 0; n < level.nodeCount; n++) {
			Physics.place(level, n, 30 + 20 * (n % 5), 60 + 30 * (n / 5));
		}
		return level;
	}

	@Test
	public void touchingBallsExchangeTheirVelocityAlongTheLineJoiningThem() {
		RopeCanvas level = table(1);
		Physics.place(level, 0, 50, 100);
		Physics.place(level, 1, 66, 100);
		level.velocities[0][0] = 2 * ONE;
		assertTrue(level.separateNodes(0, 1));
		assertTrue(Math.abs(level.velocities[0][0]) < ONE / 100);
		assertTrue(Math.abs(level.velocities[1][0] - 2 * ONE) < ONE / 100);
		// Moving apart, or not touching: nothing changes.
		assertFalse(level.separateNodes(0, 1));
		Physics.place(level, 1, 68, 100);
		level.velocities[0][0] = 2 * ONE;
		assertFalse(level.separateNodes(0, 1));
		assertEquals(2 * ONE, level.velocities[0][0]);
	}

	/** Balls one above the other, the lower one moving away: every version of the level leaves them. */
	@Test
	public void touchingBallsOnAVerticalLineThatMoveApartAreLeftAlone() {
		RopeCanvas level = table(1);
		Physics.place(level, 0, 50, 100);
		Physics.place(level, 1, 50, 112);
		level.velocities[1][1] = ONE;
		assertFalse(level.separateNodes(0, 1));
		assertEquals(ONE, level.velocities[1][1]);

		BubbleGame bubbles = new BubbleGame();
		bubbles.px[0] = new long[] { 50 * ONE, 100 * ONE };
		bubbles.px[1] = new long[] { 50 * ONE, 112 * ONE };
		bubbles.vx[0] = new long[] { 0, 0 };
		bubbles.vx[1] = new long[] { 0, ONE };
		assertFalse(bubbles.resolveCollision(0, 1));
		assertEquals(ONE, bubbles.vx[1][1]);

		BallGame balls = new BallGame();
		balls.positions[0] = new long[] { 50 * ONE, 100 * ONE };
		balls.positions[1] = new long[] { 50 * ONE, 112 * ONE };
		balls.velocities[0] = new long[] { 0, 0 };
		balls.velocities[1] = new long[] { 0, ONE };
		assertFalse(balls.collideBalls(0, 1));
		assertEquals(ONE, balls.velocities[1][1]);
	}

	@Test
	public void cushionsReflectOnlyBallsMovingOutward() {
		RopeCanvas level = table(1);
		Physics.place(level, 1, 19, 100);
		level.velocities[1][0] = -ONE;
		Physics.place(level, 2, 100, RopeCanvas.maxY);
		level.velocities[2][0] = ONE;
		level.velocities[2][1] = ONE;
		level.update(0);
		assertTrue(level.velocities[1][0] > 0);
		assertTrue(level.velocities[2][0] > 0);
		assertTrue(level.velocities[2][1] < 0);
	}

	@Test
	public void aBallWithinTenPixelsOfAPocketDropsIntoIt() {
		RopeCanvas level = table(1);
		Physics.place(level, 1, 24, 14);
		Physics.place(level, 2, 25, RopeCanvas.screenHeight - 14);
		level.update(5000);
		assertTrue(level.pinned[1]);
		assertEquals(14 * ONE, level.positions[1][0]);
		assertEquals(6000, level.releaseTime[1]);
		assertFalse(level.pinned[2]);
		assertEquals(2, level.activeCount);
	}

	@Test
	public void theShotEndsWhenEveryBallHasStoppedAndCostsAShotIfNothingDropped() {
		RopeCanvas level = table(1);
		level.phase = 2;
		level.initialActiveCount = level.activeCount;
		int countdown = level.countdown;
		// Damped to 98% a frame, and stopped below 6553: above it after one frame, below after two.
		level.velocities[1][0] = 6700;
		level.update(0);
		assertEquals(2, level.phase);
		level.update(0);
		assertEquals(0, level.velocities[1][0]);
		assertEquals(0, level.phase);
		assertEquals(countdown - 1, level.countdown);
		assertEquals(0, level.screenState);
	}

	@Test
	public void winAndLossAreDecidedWhenTheShotEnds() {
		int won = GameMidlet.level + 1;
		assertEquals(4, endShot(table(1), new int[] { 1, 2 }, 3));
		assertEquals(won, GameMidlet.level);
		assertEquals(8, endShot(table(1), new int[] { 0 }, 3));
		assertEquals(8, endShot(table(1), new int[0], 1));
		// Ball 11, on a twelve-ball level, dropping while others remain.
		assertEquals(8, endShot(table(10), new int[] { 11 }, 3));
		assertEquals(2, endShot(table(10), new int[] { 10 }, 3));
	}

	/** Drops the given balls during a shot with the given shots left; returns the state after it. */
	private static int endShot(RopeCanvas level, int[] dropped, int countdown) {
		level.screenState = 2;
		level.countdown = countdown;
		level.phase = 2;
		level.initialActiveCount = level.activeCount;
		for (int ball : dropped) {
			level.pinned[ball] = true;
			level.activeCount--;
		}
		level.update(0);
		return level.screenState;
	}
}
