/*
 * Holds an integer rectangle by its four edges, where width is right minus left and height is
 * bottom minus top. It is built from a Graphics clip, another Rect or four edges. intersect
 * narrows it, union widens it, and moveBy or moveTo shift it. clipTo and applyClip then apply it
 * to a Graphics clip.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect
{
	public int	left,
		bottom,
		right,
		top;

	public Rect( Graphics g )
	{
		left = 0;
		bottom = 0;
		right = 0;
		
		left = g.getClipX();
		right = left + g.getClipWidth();
		top = g.getClipY();
		bottom = top + g.getClipHeight();
	}
	
	public Rect( Rect r )
	{
		left = 0;
		bottom = 0;
		right = 0;
		
		top = r.top;
		left = r.left;
		bottom = r.bottom;
		right = r.right;
	}

	public Rect( int left, int top, int right, int bottom )
	{
		this.left = 0;
		this.bottom = 0;
		this.right = 0;
		
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public final boolean isEmpty()
	{
		// Only a width or height of exactly zero counts as empty; a rectangle with negative
		// extents is not empty here.
		return ((width() == 0) || (height() == 0));
	}

	public final boolean intersect( Rect r )
	{
		if( top < r.top )
			top = r.top;

		if( left < r.left )
			left = r.left;

		if( bottom > r.bottom )
			bottom = r.bottom;

		if( right > r.right )
			right = r.right;

		// Edges that crossed during clamping collapse to zero size so the call returns false; e.g.
		// [0,0,10,10] against [20,0,30,10] gives left 20 and right 10, then right becomes 20 and
		// width 0.
		if( top > bottom )
			bottom = top;

		if( left > right )
			right = left;

		return ((height() * width()) != 0);
	}

	public final boolean clipTo( Graphics g )
	{
		g.clipRect( left, top, width(), height() );

		// Returns whether anything of the existing clip survives the intersection with this
		// rectangle.
		return (g.getClipHeight() * g.getClipWidth()) != 0;
	}

	public final void set( Rect r )
	{
		top = r.top;
		left = r.left;
		bottom = r.bottom;
		right = r.right;
	}

	public final void union( Rect r )
	{
		// An empty receiver is replaced by r instead of widened, so a zero-size rectangle at the
		// origin does not stretch the union to 0,0.
		if( isEmpty() )
		{
			top = r.top;
			left = r.left;
			bottom = r.bottom;
			right = r.right;
		}
		else
		{
			if( top > r.top )
				top = r.top;

			if( left > r.left )
				left = r.left;

			if( bottom < r.bottom )
				bottom = r.bottom;

			if( right < r.right )
				right = r.right;
		}
	}

	public final int height()
	{
		return bottom - top;
	}

	public final void extend( int x, int y )
	{
		right += x;
		bottom += y;
	}

	// moves the whole rectangle by x, y
	public final void moveBy( int x, int y )
	{
		left += x;
		right += x;
		bottom += y;
		top += y;
	}

	public final void moveTo( int x, int y )
	{
		// Right and bottom move by the same offset as left and top, so the size is kept; e.g.
		// [10,10,30,20] moved to 0,5 becomes [0,5,20,15].
		right = right + (x - left);
		bottom = bottom + (y - top);
		left = x;
		top = y;
	}

	public final void resize( int width, int height )
	{
		// A negative width or height leaves that edge unchanged.
		if( width >= 0 )
			right = left + width;

		if( height >= 0 )
			bottom = top + height;
	}
	
	public final void applyClip( Graphics g )
	{
		// The clip is first reset to the full 176 by 220 area, so the result is this rectangle
		// within the screen rather than within the previous clip.
		g.setClip( 0, 0, 176, 220 );
		g.clipRect( left, top, width(), height() );
		
	}
	
	public final String toString()
	{
		return "[" + left + ", " + top + ", " + right + ", " + bottom + "]";
	}

	public final int width()
	{
		return right - left;
	}
}
