/*
 * Converts between data positions and view x positions in two modes. DETAIL multiplies or divides
 * by detailFactor, which is 1, while SUB uses subFactor 10, and toView also adds scrollOffset
 * times 10 and scales pos by viewWidth. Callers set viewWidth and scrollOffset before converting
 * in SUB mode.
 */
package com.caltetro.realtime;

public class ScopeScaler
{
	public enum ScaleMode
	{
		DETAIL, SUB
	}

	int minPos;
	int maxPos;

	int detailFactor;
	int subFactor;
	int viewWidth;
	int dataCount;
	int scrollOffset;
	int zoomLevel;//缩放的等级

	public ScopeScaler()
	{
		this.viewWidth = 0;
		this.minPos = 0;
		this.maxPos = 0;
		this.dataCount = 0;
		this.scrollOffset = 0;
		this.detailFactor = 1;//详细模式：每1点按1倍映射到屏幕的横坐标
		this.subFactor = 10;//非详细模式的缩放倍数
		this.zoomLevel = 0;
	}
	
	public void setViewWidth(int vWidth)
	{
		this.viewWidth = vWidth;
	}
	
	public void setScrollOffset(int scrollOffset) {
		this.scrollOffset = scrollOffset;
	}

	public int getViewWidth()
	{
		return this.viewWidth;
	}

	public int getScrollOffset()
	{
		return this.scrollOffset;
	}

	protected int detailToView(int pos)
	{
		return pos * this.detailFactor;
	}

	protected int subToView(int pos)
	{
		int x = this.scrollOffset * this.subFactor;
		if(x< 0)
		{
			// A negative scroll offset returns -1 instead of a position.
			return -1;
		}
		// E.g. scrollOffset 3, pos 500 and viewWidth 1000 give 30 + 0.5 * 10 = 35.
		return (int)(x + (float)pos / this.viewWidth * this.subFactor);
	}

	/*
	 * 根据ScaleMode的参数，判断这个mode是SUB型，还是DETAIL型。
	 * */
	public int toViewPosition(final ScaleMode scaleMode, final int pos)
	{
		if (scaleMode == ScaleMode.SUB)
		{
			return subToView(pos);
		}
		else if (scaleMode == ScaleMode.DETAIL)
		{
			return detailToView(pos);
		}

		// A null mode matches neither branch and gives 0.
		return 0;
	}

	protected int viewToDetail(int pos)
	{
		return pos / this.detailFactor;
	}

	protected int viewToSub(int pos)
	{
		return pos / this.subFactor;
	}

	public int toDataPosition(final ScaleMode scaleMode, final int pos)
	{
		if (scaleMode == ScaleMode.DETAIL)
		{
			return viewToDetail(pos);
		}
		else if (scaleMode == ScaleMode.SUB)
		{
			return viewToSub(pos);
		}

		return 0;
	}
}
