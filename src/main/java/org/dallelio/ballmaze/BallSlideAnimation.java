package org.dallelio.ballmaze;

import android.view.animation.TranslateAnimation;

/* This subclassed Animation does the actual animating of Balls moving
   across the Game Field, remembering which Ball is currently moving
   along the X/Y axes.
*/

public class BallSlideAnimation extends TranslateAnimation
{
	/**
	 * One listener serves every slide, so the finished animation carries its ball for
	 * onAnimationEnd to relocate.
	 */
	public BallView ball = null;
	
	public BallSlideAnimation(BallView ball, float fromXDelta, float toXDelta, 
							  float fromYDelta, float toYDelta)
	{
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		
		this.ball = ball;
	}
}
