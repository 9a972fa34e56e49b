package org.dallelio.ballmaze;

import android.content.Context;
import android.widget.ImageView;

/* This subclassed ImageView stores where the View is currently located,
   and the slot (cell on the 5x5/7x7 grid or cell along the 4 edges) it 
   occupies within the gameField.

  Position can be:
  - 0 Left edge
  - 1 Top edge
  - 2 Right edge or
  - 3 Bottom edge
 */

public class BallView extends ImageView
{
	public int col;
	public int row;
	public int side;
	/**
	 * Board balls get their column in index and their row in side, so side and index then address
	 * ballViews[side][index].
	 */
	public int index;
	
	/**
	 * True while the ball still belongs to an edge slot.
	 */
	public boolean fromEdge;
	
	public BallView(Context context)
	{
		super(context);		
	}
	
	public void setCell(int col, int row)
	{
		this.col = col;
		this.row = row;
	}
	
	public void setSlot(int index, int side, boolean fromEdge)
	{		
		this.index = index;
		this.side = side;
		this.fromEdge = fromEdge;
	}
}
