/*
 * A WebView whose one addition is drawing: in the Demo build flavor, each draw paints two large
 * grey DEMO labels over the rendered page.
 */
package com.cymefen.yotamap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.webkit.WebView;

public class MapWebView extends WebView
{

	public MapWebView(Context c)
	{
		super(c);
	  }
	
	@Override
    protected void  onDraw (Canvas canvas)
	{
		super.onDraw(canvas);
		if ("Demo".equals(BuildConfig.FLAVOR))
		{
			Paint lp=new Paint();
			lp.setColor(Color.rgb(80, 80, 80));
			lp.setTextSize(180);
	        canvas.drawText("DEMO", 30, 350, lp);
	        canvas.drawText("DEMO", 30, 760, lp);                
	    }
	}
    
}
