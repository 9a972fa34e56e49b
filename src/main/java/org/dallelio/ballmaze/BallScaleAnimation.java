/*
 * Shrinks a ball and keeps a reference to it, so one shared listener can take the right ball off
 * the field when the animation ends.
 */
package org.dallelio.ballmaze;

import android.view.animation.ScaleAnimation;

/* This subclassed Animation shrinks a matched Ball away before it is
   removed from the Game Field, remembering which Ball is going.
*/

public class BallScaleAnimation extends ScaleAnimation
{
	/**
	 * One listener serves every removal, so the finished animation carries its ball for
	 * onAnimationEnd to take off the field.
	 */
	public BallView ball = null;
	
	public BallScaleAnimation(BallView ball, float fromX, float toX, float fromY, float toY,
							  float pivotX, float pivotY)
	{
		// The six-float ScaleAnimation constructor treats the pivot as absolute pixel coordinates.
		super(fromX, toX, fromY, toY, pivotX, pivotY);
		
		this.ball = ball;
	}
}
