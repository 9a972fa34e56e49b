/*
 * Drives Main through Robolectric and checks the game's rules: the board layout, shooting,
 * matching, level changes, game over and saving progress. Each test seeds the level and score in
 * SharedPreferences before building the activity. It then idles the main looper so posted work and
 * animations finish. Private state such as values, ballViews, nextViews and the cell sizes is read
 * by reflection, and private methods are invoked the same way. Taps are real touch events
 * dispatched on the GridLayout, aimed at cell centres. The order is always seed, launch, idle,
 * then act, with an idle after each shot before asserting.
 */
package org.dallelio.ballmaze;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/* Plays Main as Robolectric launches it. Ball colours are random, so the
   tests read Main's board to choose their taps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	private static SharedPreferences prefs()
	{
		// Tests seed this preferences file before launch and read it back after play; clearing it
		// gives a first-run start.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BallMaze", Context.MODE_PRIVATE);
	}

	private static ActivityController<Main> launch(int level, int score)
	{
		// commit writes synchronously, so the values are stored before setup runs the activity's
		// lifecycle.
		prefs().edit().putInt("level", level).putInt("score", score).commit();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		idle();
		return controller;
	}

	private static void idle()
	{
		// The paused main looper runs nothing on its own. Advancing its clock ten seconds lets
		// delayed posts and running animations complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Main main, String name) throws Exception
	{
		// getDeclaredField only finds fields declared on Main itself, private ones included.
		Field field = Main.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T)field.get(main);
	}

	private static String text(Main main, int id)
	{
		return ((TextView)main.findViewById(id)).getText().toString();
	}

	private static int balls(Main main) throws Exception
	{
		int count = 0;
		// A zero in values marks an empty cell. Any other value is a ball's colour, so the count
		// is the number of balls on the board.
		for (int[] row : (int[][])get(main, "values"))
		{
			for (int value : row) { count += value != 0 ? 1 : 0; }
		}
		return count;
	}

	private static int children(Main main)
	{
		// The child count covers the edge balls as well as the board balls. On level 1 it is 1
		// board ball plus 4 sides × 5 slots = 21.
		return ((GridLayout)main.findViewById(R.id.gameField)).getChildCount();
	}

	/* The board's back and front frames show; the other size's pair is gone */
	private static void assertFrames(Main main, int back, int front, int otherBack, int otherFront)
	{
		assertEquals(View.VISIBLE, main.findViewById(back).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(front).getVisibility());
		assertEquals(View.GONE, main.findViewById(otherBack).getVisibility());
		assertEquals(View.GONE, main.findViewById(otherFront).getVisibility());
	}

	/* Lifts a finger on grid cell (col, row) of the field, edge ring included */
	private static void tap(Main main, int col, int row) throws Exception
	{
		// Cell pitch is the ball plus a margin on each side. With a size of 40 and a margin of 5,
		// cell is 50 and column 2's centre sits at x = 125.
		int cell = (int)get(main, "ballSize") + 2 * (int)get(main, "ballMargin");
		GridLayout field = main.findViewById(R.id.gameField);
		long now = SystemClock.uptimeMillis();
		// A DOWN and then an UP with the same time and position make a plain tap on the field.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
		{
			field.dispatchTouchEvent(MotionEvent.obtain(now, now, action, col * cell + cell / 2f, row * cell + cell / 2f, 0));
		}
	}

	/* Shoots the ball waiting in edge slot (side, slot) */
	private static void shoot(Main main, int side, int slot) throws Exception
	{
		// Index 0 and gridSize + 1 are the outer ring. On a 5×5 board, side 2 slot 2 maps to cell
		// (6, 3), the right ring in front of board row 2.
		int edge = (int)get(main, "gridSize") + 1;
		int[][] cells = {{0, slot + 1}, {slot + 1, 0}, {edge, slot + 1}, {slot + 1, edge}};
		tap(main, cells[side][0], cells[side][1]);
		idle();
	}

	/* On a fresh level 1 board, shoots two edge balls of the centre ball's colour;
	   they settle against it, so the three touch. Restarts until two such balls wait.
	 */
	private static BallView[] shootMatchingTwo(Main main) throws Exception
	{
		for (int tries = 0; tries < 50; tries++)
		{
			// On a fresh level 1 board the lone ball sits at board cell [2][2], the centre.
			int colour = ((int[][])get(main, "values"))[2][2];
			int[][] nextValues = get(main, "nextValues");
			// found holds (side, slot) pairs, and count counts ints, so a count of 4 means two
			// matching edge balls were found.
			int[] found = new int[4];
			int count = 0;
			for (int side = 0; side < 4 && count < 4; side++)
			{
				for (int slot = 0; slot < 5 && count < 4; slot++)
				{
					if (nextValues[side][slot] == colour) { found[count++] = side; found[count++] = slot; }
				}
			}
			if (count == 4)
			{
				BallView[][] nextViews = get(main, "nextViews");
				// The views are captured before shooting, because each shot refills its edge slot
				// with a new ball.
				BallView[] three = {((BallView[][])get(main, "ballViews"))[2][2], nextViews[found[0]][found[1]], nextViews[found[2]][found[3]]};
				shoot(main, found[0], found[1]);
				shoot(main, found[2], found[3]);
				return three;
			}
			// A new board gives new random edge colours. Fifty tries bounds the search before the
			// test fails.
			main.restart(null);
			idle();
		}
		throw new AssertionError("no two edge balls of the centre colour");
	}

	/* Lays the given colours on the board as Main's own balls */
	private static void board(Main main, int[][] colours) throws Exception
	{
		int[][] values = get(main, "values");
		BallView[][] ballViews = get(main, "ballViews");
		// createBall takes grid positions, so board indices are shifted by one past the edge ring.
		Method createBall = Main.class.getDeclaredMethod("createBall", int.class, int.class, int.class);
		createBall.setAccessible(true);
		for (int row = 0; row < colours.length; row++)
		{
			// colours.length bounds both loops, so the given layout must be square.
			for (int col = 0; col < colours.length; col++)
			{
				// The old view is detached so a replaced ball does not stay in the GridLayout.
				if (ballViews[row][col] != null) { ((GridLayout)ballViews[row][col].getParent()).removeView(ballViews[row][col]); }
				values[row][col] = colours[row][col];
				ballViews[row][col] = colours[row][col] == 0 ? null : (BallView)createBall.invoke(main, col + 1, row + 1, colours[row][col]);
				if (ballViews[row][col] != null) { ballViews[row][col].setSlot(col, row, false); }
			}
		}
	}

	private static void call(Main main, String name) throws Exception
	{
		Method method = Main.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(main);
	}

	@Test
	public void startShowsLevelOneBoard() throws Exception
	{
		// Empty preferences give the first-run start: level 1 and a score of zero.
		prefs().edit().clear().commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals("1", text(main, R.id.level_text));
		assertEquals("00000", text(main, R.id.score_text));
		assertEquals(1, balls(main));
		// One centre ball plus 20 edge balls.
		assertEquals(21, children(main));
		assertFrames(main, R.id.frameBack7, R.id.frameFront7, R.id.frameBack9, R.id.frameFront9);
	}

	@Test
	public void clearingLevel20OpensTheSevenBySevenBoard() throws Exception
	{
		// Level 1's lone ball cannot clear by itself, unlike level 20's seeds
		Main main = launch(1, 0).get();
		// Raising the level by reflection makes this clear count as finishing level 20.
		Field level = Main.class.getDeclaredField("level");
		level.setAccessible(true);
		level.setInt(main, 20);
		// Three 4s in a row in the middle row form the only match, which empties the board.
		board(main, new int[][] {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 4, 4, 4, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}});

		call(main, "removeMatches");
		idle();

		assertEquals("21", text(main, R.id.level_text));
		assertEquals(7, ((int[][])get(main, "values")).length);
		// The 7×7 board has 4 sides × 7 slots = 28 edge balls.
		assertEquals(balls(main) + 28, children(main));
		assertFrames(main, R.id.frameBack9, R.id.frameFront9, R.id.frameBack7, R.id.frameFront7);
	}

	@Test
	public void ballsDriftToTheCentre() throws Exception
	{
		Main main = launch(1, 0).get();

		BallView ball = ((BallView[][])get(main, "ballViews"))[2][2];
		assertNotNull(ball);
		// Board index 2 is grid index 3 because grid column and row 0 are the edge ring.
		assertEquals(GridLayout.spec(3), ((GridLayout.LayoutParams)ball.getLayoutParams()).columnSpec);
		assertEquals(GridLayout.spec(3), ((GridLayout.LayoutParams)ball.getLayoutParams()).rowSpec);
	}

	@Test
	public void shotBallJoinsTheBoardAndEdgeRefills() throws Exception
	{
		Main main = launch(1, 0).get();
		BallView shot = ((BallView[][])get(main, "nextViews"))[0][0];

		shoot(main, 0, 0);

		assertFalse(shot.fromEdge);
		// The shot ball's own row and col must point back to it in ballViews.
		assertSame(shot, ((BallView[][])get(main, "ballViews"))[shot.row][shot.col]);
		assertNotSame(shot, ((BallView[][])get(main, "nextViews"))[0][0]);
		assertEquals(2, balls(main));
		assertEquals(22, children(main));
	}

	@Test
	public void threeTouchingBallsGoForPoints() throws Exception
	{
		Main main = launch(1, 0).get();

		for (BallView ball : shootMatchingTwo(main)) { assertNull(ball.getParent()); }
		// Removing three balls adds 3 points.
		assertEquals(3, prefs().getInt("score", 0));
	}

	@Test
	public void emptyBoardLeadsToTheNextLevel() throws Exception
	{
		Main main = launch(1, 0).get();

		shootMatchingTwo(main);

		assertEquals("2", text(main, R.id.level_text));
		assertEquals("00003", text(main, R.id.score_text));
		assertEquals(View.GONE, main.findViewById(R.id.advert).getVisibility());
		assertEquals(22, children(main));
		assertEquals(2, prefs().getInt("level", 0));
	}

	@Test
	public void matchRule() throws Exception
	{
		Main main = launch(1, 0).get();
		// The 1s make a straight line of three and the 3s an L of three joined side by side. The
		// 2s are only a pair, so they stay. The score is 3 + 3 = 6.
		board(main, new int[][]
			{
				{1, 1, 1, 0, 0},
				{0, 0, 0, 0, 0},
				{3, 0, 0, 0, 0},
				{3, 3, 0, 0, 0},
				{0, 0, 0, 2, 2}
			});

		call(main, "removeMatches");

		int[][] values = get(main, "values");
		assertEquals(0, values[0][0] + values[0][1] + values[0][2]);
		assertEquals(0, values[2][0] + values[3][0] + values[3][1]);
		assertEquals(2, values[4][3]);
		assertEquals(2, values[4][4]);
		assertEquals("00006", text(main, R.id.score_text));
	}

	@Test
	public void fullBoardWithoutMatchEndsTheGameAndRestartBeginsAgain() throws Exception
	{
		// Level 21 gives the 7×7 board.
		Main main = launch(21, 7).get();
		int[][] colours = new int[7][7];
		// Alternating 1 and 2 like a checkerboard gives no cell a neighbour of the same colour, so
		// a full board has no match.
		for (int row = 0; row < 7; row++) { for (int col = 0; col < 7; col++) { colours[row][col] = (row + col) % 2 + 1; } }
		board(main, colours);

		call(main, "removeMatches");

		assertEquals(View.VISIBLE, main.findViewById(R.id.game_over).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.restart).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.gameField).getVisibility());

		main.findViewById(R.id.restart).performClick();
		idle();

		assertEquals(View.GONE, main.findViewById(R.id.game_over).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.gameField).getVisibility());
		assertEquals("1", text(main, R.id.level_text));
		assertEquals("00000", text(main, R.id.score_text));
		assertEquals(21, children(main));
		assertFrames(main, R.id.frameBack7, R.id.frameFront7, R.id.frameBack9, R.id.frameFront9);
		assertEquals(1, prefs().getInt("level", 0));
	}

	@Test
	public void tapsThatShootNothing() throws Exception
	{
		Main main = launch(1, 0).get();
		BallView[][] nextViews = get(main, "nextViews");

		// Cell (0, 0) is a ring corner with no slot, and (2, 2) lies inside the board, so neither
		// tap shoots.
		tap(main, 0, 0);
		tap(main, 2, 2);
		((int[][])get(main, "values"))[0][0] = 1;
		shoot(main, 0, 0);

		assertEquals(2, balls(main));
		assertSame(nextViews[0][0], ((BallView[][])get(main, "nextViews"))[0][0]);
		assertEquals(21, children(main));
		assertTrue((boolean)get(main, "canTouch"));
	}

	@Test
	public void progressIsSavedOnPauseAndResumed() throws Exception
	{
		// Two balls cannot match, so the score stays as saved
		ActivityController<Main> controller = launch(2, 42);
		// Clearing after launch means anything read back must have been written on pause.
		prefs().edit().clear().commit();

		controller.pause();
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals("2", text(main, R.id.level_text));
		assertEquals("00042", text(main, R.id.score_text));
		assertEquals(2, balls(main));
	}

	@Test
	public void textsUseTheGameFonts() throws Exception
	{
		Main main = launch(1, 0).get();

		for (int id : new int[] {R.id.level_text, R.id.game_over, R.id.restart})
		{
			// The test only checks that each text has some typeface set.
			assertNotNull(((TextView)main.findViewById(id)).getTypeface());
		}
	}
}
