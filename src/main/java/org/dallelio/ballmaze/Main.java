package org.dallelio.ballmaze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/* The main Activity of the Ball Maze game. It builds the game field and
   does all the animation work needed to move the balls around. The goal
   is to remove as many balls as possible from the game board; the game
   is over once the board fills up completely.
 */

public class Main extends Activity implements View.OnTouchListener, Animation.AnimationListener
{	
	GridLayout gameField;
	private int 	   level;
	private int 	   score;
	private int 	   ballSize;
	private int 	   ballMargin;
	private int 	   gridSize;

	/**
	 * Indexed [row][col]; 0 means an empty cell and 1 to 5 pick the ball colour.
	 */
	private int[][]   values;
    private BallView[][] ballViews;
	/**
	 * Indexed [side][slot] for the four edges, one slot per board row or column.
	 */
	private int[][]   nextValues;
    private BallView[][] nextViews;

	/**
	 * Counts running removal and slide animations; the next game step runs only when it drops back
	 * to 0. animationAction then picks that step: 0 after a shot, 1 after removals, 2 after
	 * drifting, 3 after the level exit. Only the last value assigned counts.
	 */
	private volatile int 	 pendingAnimations;
	private volatile int 	 animationAction;
	private volatile boolean canTouch;
	private boolean moved = false;
	
	/**
	 * col and row are GridLayout cells that include the edge ring, so board cell (c, r) sits at (c
	 * + 1, r + 1). Any value outside 1 to 5 leaves the ball without an image.
	 */
	private BallView createBall(int col, int row, int value)
	{
		/* First we create the new Ball*/
		BallView newBall = new BallView(this);
		
		/* Set it to the correct colour, based on value */
		switch(value)
		{
			case 1: newBall.setImageResource(R.drawable.ball_1); break;
			case 2: newBall.setImageResource(R.drawable.ball_2); break;
			case 3: newBall.setImageResource(R.drawable.ball_3); break;
			case 4: newBall.setImageResource(R.drawable.ball_4); break;
			case 5: newBall.setImageResource(R.drawable.ball_5); break;
		}
		
		newBall.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		/* Then set its layout as it will be displayed in the game field */
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.height			   = ballSize;
		params.width			   = ballSize;
		params.leftMargin		   = ballMargin;
		params.rightMargin		   = ballMargin;
		params.topMargin		   = ballMargin;
		params.bottomMargin	   = ballMargin;
		params.columnSpec = GridLayout.spec(col);
		params.rowSpec = GridLayout.spec(row);
		
		gameField.addView(newBall, params);
		
		// The fade-in has no listener and is not counted in pendingAnimations, so it never holds
		// back a game step.
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(200);
		newBall.startAnimation(fadeInAnimation);
		
		return newBall;
	}
	
	@SuppressLint("WrongViewCast")
	private void setupLevel()
	{
		/* Dsiplay the current level on the Scoreboard at the top */
		((TextView)findViewById(R.id.level_text)).setText(String.valueOf(level));
		
		/* Set the gameField grid's size, first set to 5x5, bigger mode is only 7x7 */
		gridSize = 5;
		
		// Levels above 20 switch to the 7x7 board.
		if (level > 20)
		{
			gridSize = 7;
		}
		
		/* Find the gameField grid (GridLayout) and listen for touches on it */
		gameField = findViewById(R.id.gameField);
		gameField.setOnTouchListener(this);
		
		/* Size the gameField to a sensible size */
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		
		ballMargin = 3;
		
		if (rect.width() < rect.height())
		{
			// The size leaves room for gridSize + 3 balls plus margins, one ball more than the
			// field holds. With a 1080 px short side on 5x5: (1080 - 3 * 14) / 8 = 129 px.
			ballSize = (rect.width() - (ballMargin * ((gridSize + 2) * 2))) / (gridSize + 3);
		}
		else
		{
			ballSize = (rect.height() - (ballMargin * ((gridSize + 2) * 2))) / (gridSize + 3);
		}

		/* Resize and reposition the gameField (GridLayout) */
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gameField.getLayoutParams();
		// The field holds the board plus one edge slot on each side, each cell ballSize + 2
		// margins wide. With ballSize 129: 129 * 7 + 42 = 945 px.
		params.height = (ballSize * (gridSize + 2)) + (ballMargin * ((gridSize + 2) * 2));
		params.width = (ballSize * (gridSize + 2)) + (ballMargin * ((gridSize + 2) * 2));		
		gameField.setLayoutParams(params);
		
		switch(gridSize)
		{
			case 5:
			{
				/* Reposition and resize the frameFront7 that encloses the gameField (GridLayout) */
				params = (RelativeLayout.LayoutParams)findViewById(R.id.frameFront7).getLayoutParams();
				// The front frame is one ball larger than the field; the back frame covers only
				// the inner board.
				params.height = (ballSize * (gridSize + 3)) + (ballMargin * ((gridSize + 2) * 2));
				params.width  = (ballSize * (gridSize + 3)) + (ballMargin * ((gridSize + 2) * 2));
				findViewById(R.id.frameFront7).setLayoutParams(params);
	
				/* Reposition and resize the frameBack7 that encloses the gameField (GridLayout) */
				params = (RelativeLayout.LayoutParams)findViewById(R.id.frameBack7).getLayoutParams();
				params.height = (ballSize * gridSize) + (ballMargin * (gridSize * 2));
				params.width  = (ballSize * gridSize) + (ballMargin * (gridSize * 2));
				findViewById(R.id.frameBack7).setLayoutParams(params);
				
				break;
			}
			
			case 7:
			{
				/* Reposition and resize the frameFront9 that encloses the gameField (GridLayout) */
				params = (RelativeLayout.LayoutParams)findViewById(R.id.frameFront9).getLayoutParams();
				params.height = (ballSize * (gridSize + 3)) + (ballMargin * ((gridSize + 2) * 2));
				params.width  = (ballSize * (gridSize + 3)) + (ballMargin * ((gridSize + 2) * 2));
				findViewById(R.id.frameFront9).setLayoutParams(params);
	
				/* Reposition and resize the frameBack9 that encloses the gameField (GridLayout) */
				params = (RelativeLayout.LayoutParams)findViewById(R.id.frameBack9).getLayoutParams();
				params.height = (ballSize * gridSize) + (ballMargin * (gridSize * 2));
				params.width  = (ballSize * gridSize) + (ballMargin * (gridSize * 2));
				findViewById(R.id.frameBack9).setLayoutParams(params);
				
				break;
			}
		}
		
		/* Initialize the score */
		((TextView)findViewById(R.id.score_text)).setText(String.format(Locale.ENGLISH, "%05d", score));
		
		/* Show and hide the correct gameField and frame* layouts */
		switch(gridSize)
		{
		case 5:
		{
			findViewById(R.id.frameBack7).setVisibility(View.VISIBLE);
			findViewById(R.id.frameBack9).setVisibility(View.GONE);
			findViewById(R.id.frameFront7).setVisibility(View.VISIBLE);
			findViewById(R.id.frameFront9).setVisibility(View.GONE);
			
			break;
		}
		
		case 7:
		{
			findViewById(R.id.frameBack7).setVisibility(View.GONE);
			findViewById(R.id.frameBack9).setVisibility(View.VISIBLE);
			findViewById(R.id.frameFront7).setVisibility(View.GONE);
			findViewById(R.id.frameFront9).setVisibility(View.VISIBLE);
			
			break;
		}
		}
		
		/* Build and deploy the initial gameField grid */
		values     = new int    [gridSize][gridSize];
		ballViews  = new BallView[gridSize][gridSize];

		nextValues = new int    [4][gridSize];
		nextViews  = new BallView[4][gridSize];

		int col = 0;
		int row = 0;
		
		// Seeds min(level, 45) balls row by row from the top-left. On 5x5 at most 20 are placed
		// (level ≤ 20), and on 7x7 at most 45 of 49 cells. For example, level 7 fills row 0 and
		// two cells of row 1.
		for(int seeded = 0; seeded < (level < 45 ? level : 45); seeded++)
		{
			values[row][col] = (int)((Math.random() * 5) + 1);

			ballViews[row][col] = createBall(col + 1, row + 1, values[row][col]);
			// Only the slot is set here, with the column as index and the row as side; removal
			// relies on this to find the view.
			ballViews[row][col].setSlot(col, row, false);
			
			col++;
			
			if (col == gridSize)
			{
				col = 0;
				row++;
			}
		}
		
		/* Fill the 4 edges (0 left, 1 top, 2 right, 3 bottom) with the
		   balls that can be shot into the gameField. Each edge has one
		   slot per column/row.
		*/
		for(int side = 0; side < 4; side++)
		{
			for(int entryPoint = 0; entryPoint < gridSize; entryPoint++)
			{
				spawnBall(entryPoint, side);
			}
		}
				
		/* Reposition balls to move together if they can */
		moveBalls();
	}
	
	/**
	 * Draws a new value 1 to 5 for one edge slot and places its view in the outer ring. The
	 * previous nextViews entry is overwritten, so it must already have been taken onto the board.
	 */
	private void spawnBall(int entryPoint, int where)
	{
		/* Select entryPoint value for ball spawning */
		nextValues[where][entryPoint] = (int)((Math.random() * 5) + 1);
		
		/* Display entryPoint on whichever outside edge the ball will be spawning from */
		switch(where)
		{
		case 0: nextViews[where][entryPoint] = createBall(0, entryPoint + 1, nextValues[where][entryPoint]); break;
		case 1: nextViews[where][entryPoint] = createBall(entryPoint + 1, 0, nextValues[where][entryPoint]); break;
		case 2: nextViews[where][entryPoint] = createBall(gridSize + 1, entryPoint + 1, nextValues[where][entryPoint]); break;
		case 3: nextViews[where][entryPoint] = createBall(entryPoint + 1, gridSize + 1, nextValues[where][entryPoint]); break;
		}
		
		nextViews[where][entryPoint].setSlot(entryPoint, where, true);
	}
	
	/**
	 * A ball with at least two same-coloured orthogonal neighbours is removed together with those
	 * neighbours. Three in a line all go, because the middle ball has two matches; a lone pair
	 * stays.
	 */
	private void removeMatches()
	{
		int[][] toRemove = new int[gridSize][gridSize];
		
		for(int row = 0; row < gridSize; row++)
		{
			for(int col = 0; col < gridSize; col++)
			{
				/* Don't count empty balls as part of the keep
				   group mechanic
				 */
				if (values[row][col] != 0)
				{
					/* Check all neighbour balls to see if they are of same type */
					int hasTop     = row <= 0 || values[row - 1][col] != values[row][col] ? 0 : 1;
					int hasBottom  = row >= gridSize - 1 || values[row + 1][col] != values[row][col] ? 0 : 1;
					int hasLeft    = col <= 0 || values[row][col - 1] != values[row][col] ? 0 : 1;
					int hasRight   = col >= gridSize - 1 || values[row][col + 1] != values[row][col] ? 0 : 1;
				
					/* If there is more than one needed neighbour, set flag to destroy */
					if (hasTop + hasBottom + hasLeft + hasRight > 1) 
					{
						/* Set flags for this ball and all other neighbours to destroy */
						toRemove[row][col] = 1;
						if (hasTop == 1) { toRemove[row - 1][col] = 1; }
						if (hasBottom == 1) { toRemove[row + 1][col] = 1; }
						if (hasLeft == 1) { toRemove[row][col - 1] = 1; }
						if (hasRight == 1) { toRemove[row][col + 1] = 1; }
					}
				}
			}
		}

		// Touch comes back only if this pass removes nothing; any removal keeps it off until the
		// board settles again.
		canTouch = true;
		int balls = 0;
		
		for(int row = 0; row < gridSize; row++)
		{
			for(int col = 0; col < gridSize; col++)
			{
				// balls counts occupied cells before removal and is decremented for each removal,
				// so it ends as the number left.
				if (values[row][col] != 0) { balls++; }
				
				if (toRemove[row][col] == 1)
				{
					score++;
				
					canTouch = false;
					
					values[row][col] = 0;
					
					BallScaleAnimation removeAnimation = new BallScaleAnimation(ballViews[row][col], 1f, 0f,1f, 0f, 50f, 50f);
				
					removeAnimation.setAnimationListener(this);
					removeAnimation.setDuration(200);
					
					pendingAnimations++;
					
					animationAction = 1;
					
					ballViews[row][col].startAnimation(removeAnimation);
					
					balls--;
				}
			}
		}		

		// Progress is saved every time the board settles.
		getSharedPreferences("BallMaze", MODE_PRIVATE).edit().putInt("level", level).putInt("score", score).apply();
		((TextView)findViewById(R.id.score_text)).setText(String.format(Locale.ENGLISH, "%05d", score));
		
		// An empty board sends the edge balls out and leads to the next level. A full board can
		// only occur with no removals, so the game is over.
		if (balls == 0)
		{
			animateExit();
		}
		else if (balls == gridSize * gridSize)
		{
			findViewById(R.id.game_over).setVisibility(View.VISIBLE);
			findViewById(R.id.restart).setVisibility(View.VISIBLE);
			findViewById(R.id.gameField).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Slides every edge ball one cell outward, away from the board. Action 3 makes onAnimationEnd
	 * skip relocation and call nextLevel once all of them finish.
	 */
	private void animateExit()
	{
		for(int slot = 0; slot < gridSize; slot++)
		{
			BallSlideAnimation moveOut = new BallSlideAnimation(nextViews[0][slot], 0f, - (ballSize + (ballMargin * 2)), 0f, 0f);
			
			moveOut.setAnimationListener(this);
			moveOut.setDuration(200);
			
			pendingAnimations++;
			
			animationAction = 3;
			
			nextViews[0][slot].startAnimation(moveOut);
		}
		
		for(int slot = 0; slot < gridSize; slot++)
		{
			BallSlideAnimation moveOut = new BallSlideAnimation(nextViews[1][slot], 0f, 0f, 0f, - (ballSize + (ballMargin * 2)));
			
			moveOut.setAnimationListener(this);
			moveOut.setDuration(200);
			
			pendingAnimations++;
			
			animationAction = 3;
			
			nextViews[1][slot].startAnimation(moveOut);
		}
		
		for(int slot = 0; slot < gridSize; slot++)
		{
			BallSlideAnimation moveOut = new BallSlideAnimation(nextViews[2][slot], 0f, ballSize + (ballMargin * 2), 0f, 0f);
			
			moveOut.setAnimationListener(this);
			moveOut.setDuration(200);
			
			pendingAnimations++;
			
			animationAction = 3;
			
			nextViews[2][slot].startAnimation(moveOut);
		}
		
		for(int slot = 0; slot < gridSize; slot++)
		{
			BallSlideAnimation moveOut = new BallSlideAnimation(nextViews[3][slot], 0f, 0f, 0f, ballSize + (ballMargin * 2));
			
			moveOut.setAnimationListener(this);
			moveOut.setDuration(200);
			
			pendingAnimations++;
			
			animationAction = 3;
			
			nextViews[3][slot].startAnimation(moveOut);
		}
	}
	
	private void moveBalls()
	{
		moved = false;
		
		// Each cell's drift direction: 1 right, 2 down, 3 left, 4 up, 0 centre stays. Together
		// they wind balls toward the centre. No 1 sits in the last column, no 2 in the last row,
		// no 3 in the first column and no 4 in the first row, which keeps neighbour lookups inside
		// the array.
		int[][] moveDirection = new int[0][0];

		switch(gridSize)
		{
			case 5:
			{
				moveDirection = new int[][]
			    				{
									{1, 1, 1, 2, 2},
									{1, 1, 2, 2, 2},
									{4, 1, 0, 3, 2},
									{4, 4, 4, 3, 3},
									{4, 4, 3, 3, 3}
				    			};
				break;
			}
			
			case 7:
			{
				moveDirection = new int[][]
			    				{
									{1, 1, 1, 1, 2, 2, 2},
									{1, 1, 1, 1, 2, 2, 2},
									{1, 1, 1, 2, 2, 2, 2},
									{4, 4, 1, 0, 3, 2, 2},
									{4, 4, 4, 4, 3, 3, 3},
									{4, 4, 4, 3, 3, 3, 3},
									{4, 4, 4, 3, 3, 3, 3}
				    			};
				break;
			}
		}
				
		// Cells that receive a ball in this call are frozen, so each ball advances at most one
		// cell per call. Further steps come when the slides end and moveBalls runs again.
		int[][] objectMoved = new int[gridSize][gridSize];
		boolean repeatMove = true;
		
		// The scan repeats because a cell emptied later in the scan can let an earlier ball move
		// in the same call.
		while(repeatMove)
		{
			repeatMove = false;
			for(int row = 0; row < gridSize; row++)
			{
				for(int col = 0; col < gridSize; col++)
				{
					/* If the position is not occupied by a ball, no need to
					   move, otherwise, go ahead */
					if (objectMoved[row][col] == 1 || values[row][col] == 0) { continue; }
	
					boolean wasMoved = false;
					BallSlideAnimation moveTo = null;
					BallView queueBall = null;
	
					switch(moveDirection[row][col])
					{
						case 1:
						{
							/* Check to see if the left-right neighbour ball is absent */
							if (values[row][col + 1] == 0)
							{						
								/* Entry for checks which allow moving of objects left to right */
								objectMoved[row][col + 1] = 1;
	
								/* Calculate where the object will be moving to */
								values[row][col + 1] = values[row][col];
								ballViews[row][col + 1] = ballViews[row][col];
								
								// Only the logical cell changes now; the layout position is
								// updated in onAnimationEnd after the slide.
								ballViews[row][col + 1].setCell(col + 1, row);
								ballViews[row][col + 1].setSlot(col + 1, row, false);
								
								/* Nullify original position and view */
								values[row][col] = 0;
								ballViews[row][col] = null;
	
								/* Create an animation for this object to move one space */							
								moveTo = new BallSlideAnimation(ballViews[row][col + 1], 0f, (ballSize + (ballMargin * 2)), 0f, 0f);
								queueBall = ballViews[row][col + 1];								
								wasMoved = true;
							}
							
							break;
						}
						
						case 2:
						{
							/* Check to see if the top-down neighbour ball is absent */
							if (values[row + 1][col] == 0)
							{						
								/* Entry for checks which allow moving of objects top to bottom */
								objectMoved[row + 1][col] = 1;
	
								/* Calculate where the object will be moving to */
								values[row + 1][col] = values[row][col];
								ballViews[row + 1][col] = ballViews[row][col];
								
								ballViews[row + 1][col].setCell(col, row + 1);
								ballViews[row + 1][col].setSlot(col, row + 1, false);
								
								/* Nullify original position and view */
								values[row][col] = 0;
								ballViews[row][col] = null;
	
								/* Create an animation for this object to move one space */							
								moveTo = new BallSlideAnimation(ballViews[row + 1][col], 0f, 0f, 0f, ballSize + (ballMargin * 2));
								queueBall = ballViews[row + 1][col];								
								wasMoved = true;
							}
							
							break;
						}
	
						case 3:
						{
							/* Check to see if the right-left neighbour ball is absent */
							if (values[row][col - 1] == 0)
							{						
								/* Entry for checks which allow moving of objects right to left */
								objectMoved[row][col - 1] = 1;
	
								/* Calculate where the object will be moving to */
								values[row][col - 1] = values[row][col];
								ballViews[row][col - 1] = ballViews[row][col];
								
								ballViews[row][col - 1].setCell(col - 1, row);
								ballViews[row][col - 1].setSlot(col - 1, row, false);
								
								/* Nullify original position and view */
								values[row][col] = 0;
								ballViews[row][col] = null;
	
								/* Create an animation for this object to move one space */							
								moveTo = new BallSlideAnimation(ballViews[row][col - 1], 0f, -(ballSize + (ballMargin * 2)), 0f, 0f);
								queueBall = ballViews[row][col - 1];								
								wasMoved = true;
							}
							
							break;
						}
	
						case 4:
						{
							/* Check to see if the bottom-up neighbour ball is absent */
							if (values[row - 1][col] == 0)
							{						
								/* Entry for checks which allow moving of objects bottom to top */
								objectMoved[row - 1][col] = 1;
	
								/* Calculate where the object will be moving to */
								values[row - 1][col] = values[row][col];
								ballViews[row - 1][col] = ballViews[row][col];
								
								ballViews[row - 1][col].setCell(col, row - 1);
								ballViews[row - 1][col].setSlot(col, row - 1, false);
								
								/* Nullify original position and view */
								values[row][col] = 0;
								ballViews[row][col] = null;
	
								/* Create an animation for this object to move one space */							
								moveTo = new BallSlideAnimation(ballViews[row - 1][col], 0f, 0f, 0f, -(ballSize + (ballMargin * 2)));
								queueBall = ballViews[row - 1][col];								
								wasMoved = true;
							}
							
							break;
						}
					}
					
					/* Move has been calculated for this ball, start its animation and check the board again */
					if (wasMoved)
					{
						moved = true;
						moveTo.setAnimationListener(this);
						moveTo.setDuration(200);
						moveTo.setInterpolator( new LinearInterpolator() );
						pendingAnimations++;
						animationAction = 2;
						queueBall.startAnimation(moveTo);
						queueBall = null;
						repeatMove = true;
					}
				}
			}
		}
		
		// Nothing drifted, so the board is settled and matches are checked. Otherwise the end of
		// the slides drives the next step.
		if (!moved) { removeMatches(); }
	}
	
	private void nextLevel()
	{
		findViewById(R.id.advert).setVisibility(View.GONE);
		
		level++;
		
		// Must run before setupLevel, which reallocates the arrays and may change gridSize; the
		// old views are reached only through the current arrays.
		clearBoard();

		setupLevel();
		
		getSharedPreferences("BallMaze", MODE_PRIVATE).edit().putInt("level", level).putInt("score", score).apply();
	}
	
	private void clearBoard()
	{
		for(int row = 0; row < gridSize; row++)
		{
			for(int col = 0; col < gridSize; col++)
			{
				if (values[row][col] != 0)
				{
					values[row][col] = 0;
				}
				
				if (ballViews[row][col] != null)
				{
					((GridLayout)ballViews[row][col].getParent()).removeView(ballViews[row][col]);					
					ballViews[row][col] = null;
				}
								
				// Reuses the board loop for the four edge arrays. This needs gridSize of at least
				// 4, which holds for 5 and 7, and covers every slot of each edge.
				if (row < 4)
				{
					if (nextValues[row][col] != 0)
					{
						nextValues[row][col] = 0;
					}
					
					if (nextViews[row][col] != null)
					{
						((GridLayout)nextViews[row][col].getParent()).removeView(nextViews[row][col]);
						nextViews[row][col] = null;
					}
				}
			}
		}
	}
	
	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		pendingAnimations--;

		BallView objectMoved;
		GridLayout.LayoutParams params;
		
		// Exact class comparison; during the level exit (action 3) the balls are not relocated,
		// since clearBoard removes them.
		if (animation.getClass() == BallSlideAnimation.class && animationAction != 3)
		{		
			/* Select BallView which is in motion - note that animation sizes across its full range
			   (from one object to another) have no effect in terms of actual listener called at the
			   end on the animation - it is always called at the end of the time for the animation, 
			   regardless of the distance of the animation
			*/
			objectMoved = ((BallSlideAnimation)animation).ball;
			
			/* Clear the animation that was fired, to allow it to work again */
			objectMoved.clearAnimation();
				 
		/* Move will differ if the object came from another slot */
		if (objectMoved.fromEdge)
		{
			params = (GridLayout.LayoutParams)objectMoved.getLayoutParams();
			
			params.columnSpec = GridLayout.spec(objectMoved.col + 1);
			params.rowSpec = GridLayout.spec(objectMoved.row + 1);
			objectMoved.setLayoutParams(params);
								
			// A ball shot in from an edge becomes a board ball. spawnBall must run before setSlot,
			// because it still reads the old side and index to refill that edge slot.
			ballViews[objectMoved.row][objectMoved.col] = nextViews[objectMoved.side][objectMoved.index];
			ballViews[objectMoved.row][objectMoved.col].fromEdge = false;
								
			spawnBall(objectMoved.index, objectMoved.side);
			ballViews[objectMoved.row][objectMoved.col].setSlot(objectMoved.col, objectMoved.row, false);
		}
		else
		{
			params = (GridLayout.LayoutParams)objectMoved.getLayoutParams();
			
			params.columnSpec = GridLayout.spec(objectMoved.col + 1);
			params.rowSpec = GridLayout.spec(objectMoved.row + 1);
			objectMoved.setLayoutParams(params);								
		}
		}
		
		if (animation.getClass().equals(BallScaleAnimation.class))
		{
			objectMoved = ((BallScaleAnimation)animation).ball;
			objectMoved.clearAnimation();
			
			((GridLayout)ballViews[objectMoved.side][objectMoved.index].getParent()).removeView(ballViews[objectMoved.side][objectMoved.index]);
			ballViews[objectMoved.side][objectMoved.index] = null;
		}
				
		/* Once every pending animation has finished, go on with the next step */
		
		if (pendingAnimations == 0)
		{
			// 0 and 1 let balls drift into place after a shot or removal; 2 keeps drifting until a
			// pass moves nothing; 3 starts the next level.
			switch(animationAction)
			{
				case 0: moveBalls(); break;
				case 1: moveBalls(); break;
				case 2: if (moved) { moveBalls(); } else { removeMatches(); } break;
				case 3: nextLevel(); break;
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		
		SharedPreferences settings = getSharedPreferences("BallMaze", MODE_PRIVATE);
		// The first run starts at level 1 with score 0.
		level = settings.getInt("level", 1);
		score = settings.getInt("score", 0);
		
		canTouch = true;
		pendingAnimations = 0;
		
		setupLevel();
	}
    
	@Override
	protected void onPause()
	{
		super.onPause();
		
		getSharedPreferences("BallMaze", MODE_PRIVATE).edit().putInt("level", level).putInt("score", score).apply();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		/* Only react when the finger is lifted and touching is currently enabled */		
		if (event.getAction() != MotionEvent.ACTION_UP || !canTouch) { return true; }
		
		int selectSlot, selectSide;
		
		// Converts pixels to grid cells, where cells 0 and gridSize + 1 are the edge ring. With
		// 135 px cells, x = 140 gives column 1. Corners and inner cells are ignored.
		int clickX = (int)(event.getX() / (ballSize + (ballMargin * 2)));
		int clickY = (int)(event.getY() / (ballSize + (ballMargin * 2)));
		
		if (clickX == 0 && clickY > 0 && clickY < gridSize + 1) 
		{ 
			selectSlot = clickY - 1;
			selectSide = 0;
		}
		else if (clickX == gridSize + 1 && clickY > 0 && clickY < gridSize + 1) 
		{ 
			selectSlot = clickY - 1;
			selectSide = 2;
		}
		else if (clickY == 0 && clickX > 0 && clickX < gridSize + 1) 
		{ 
			selectSlot = clickX - 1;
			selectSide = 1;
		}
		else if (clickY == gridSize + 1 && clickX > 0 && clickX < gridSize + 1) 
		{ 
			selectSlot = clickX - 1;
			selectSide = 3;
		}
		else { return true; }
				
		// Blocks further shots until removeMatches finds the settled board without matches.
		canTouch = false;
		
		/* Only use edge slots whose neighbouring cell on the board is free */
		switch(selectSide)
		{
			// The board cell next to the chosen slot is taken, so nothing is shot and touch is
			// re-enabled.
			case 0: if (values[selectSlot][0] != 0) { canTouch = true; return false; } break;
			case 1: if (values[0][selectSlot] != 0) { canTouch = true; return false; } break;
			case 2: if (values[selectSlot][gridSize - 1] != 0) { canTouch = true; return false; } break;
			case 3: if (values[gridSize - 1][selectSlot] != 0) { canTouch = true; return false; } break;
		}
		
		BallSlideAnimation moveTo = null;
		BallView queueBall = nextViews[selectSide][selectSlot];
		
		switch(selectSide)
		{
			/* Ball is entering from the left, so animate a Left-to-Right Animation */
			case 0: 
					// The value goes onto the board at once so moveBalls sees it. The view stays
					// in its edge cell until onAnimationEnd relocates it.
					queueBall.setCell(0, selectSlot);
					values[selectSlot][0] = nextValues[selectSide][selectSlot];
					moveTo = new BallSlideAnimation(queueBall, 0f, ballSize + (ballMargin * 2), 0f, 0f);
					break;

			/* Ball is entering from the top, so animate a Top-to-Bottom Animation */
			case 1: 
					queueBall.setCell(selectSlot, 0);
					values[0][selectSlot] = nextValues[selectSide][selectSlot];
					moveTo = new BallSlideAnimation(queueBall, 0f, 0f, 0f, ballSize + (ballMargin * 2));
					break;

			/* Ball is entering from the right so animate a Right-to-Left Animation */
			case 2:
					queueBall.setCell(gridSize - 1, selectSlot);
					values[selectSlot][gridSize - 1] = nextValues[selectSide][selectSlot];
					moveTo = new BallSlideAnimation(queueBall, 0f, -(ballSize + (ballMargin * 2)), 0f, 0f);
					break;

			/* Ball is entering from the bottom so animate a Bottom-to-Top Animation */
			case 3: 
					queueBall.setCell(selectSlot, gridSize - 1);					
					values[gridSize - 1][selectSlot] = nextValues[selectSide][selectSlot];
					moveTo = new BallSlideAnimation(queueBall, 0f, 0f, 0f, -(ballSize + (ballMargin * 2)));
					break;
		}
        		
		moveTo.setAnimationListener(this);
        moveTo.setDuration(200);
        
		pendingAnimations++;

		animationAction = 0;
		
        queueBall.startAnimation(moveTo);
        
		return true;
	}
	
	/**
	 * Saves the reset progress before rebuilding. clearBoard still uses the old gridSize to remove
	 * the existing views.
	 */
	public void restart(View view)
	{
		findViewById(R.id.game_over).setVisibility(View.GONE);
		findViewById(R.id.restart).setVisibility(View.GONE);
		findViewById(R.id.gameField).setVisibility(View.VISIBLE);
		level = 1;
		score = 0;
		getSharedPreferences("BallMaze", MODE_PRIVATE).edit().putInt("level", level).putInt("score", score).apply();
		clearBoard();
		
        gridSize = 5;
        setupLevel();
	}
}
