/*
 * Rescales views laid out for a fixed design screen size to fit the real display. It multiplies
 * layout sizes, margins, translations, padding and text size by a single factor. The constructor
 * derives two factors from the display, and the mode chosen there decides which one scaleView
 * uses; scaleViewTree applies scaleView to a whole hierarchy. Scaling multiplies the current
 * values, so each view must be scaled only once.
 */
package app.device.net;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewScaler
{
    /**
     * Mode 0 selects minScale and mode 1 selects maxScale; any other value makes scaleView return
     * views unchanged.
     */
    private int mode;
    private double minScale, maxScale;

    //------------------------------------------------------------------------------------------------
	public ViewScaler (Activity activity, int designScreenWidth, int designScreenHeight, int scalemode)
	{
	    mode = scalemode;
	    DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int screenWidth = dm.widthPixels;
	    int screenHeight = dm.heightPixels;
	    // The design size is treated as portrait, so in landscape the screen's short side is still
	    // divided by the design width. Example with a 720x1280 design on a 1080x2400 screen:
	    // minScale = 1080/720 = 1.5 and maxScale = 2400/1280 = 1.875, and the same values come out
	    // when the screen reports 2400x1080.
	    if (screenWidth < screenHeight)
	    {
			minScale = screenWidth/(double)designScreenWidth;
			maxScale = screenHeight/(double)designScreenHeight;
		}
		else
		{
			minScale = screenHeight/(double)designScreenWidth;
			maxScale = screenWidth/(double)designScreenHeight;
		}
	}

    //------------------------------------------------------------------------------------------------
	private int roundScale (double scaledValue)
	{
		// Truncates toward zero but never lets a nonzero value fall to 0: 0.4 gives 1, -0.3 gives
		// -1 and 2.9 gives 2.
		if (scaledValue == 0)
			return 0;
		if (scaledValue > 0  &&  scaledValue < 1)
			return 1;
		if (scaledValue < 0  &&  scaledValue > -1)
			return -1;
		return (int)scaledValue;
	}

    //------------------------------------------------------------------------------------------------
	public View scaleView (View view)
	{
	    ViewGroup.MarginLayoutParams lparam;
	    if (mode == 0)
	    {
	        // Layout params that are not MarginLayoutParams fail the cast, so sizes and margins
	        // are skipped while translation, padding and text are still scaled.
	        try {lparam = (ViewGroup.MarginLayoutParams)view.getLayoutParams();} 
	        catch (Exception e) {lparam = null;}
	        if (lparam != null)
	        {
			    // Only positive sizes are scaled, so the negative sentinel values MATCH_PARENT and
			    // WRAP_CONTENT are kept as they are.
			    if (lparam.width > 0)
			        lparam.width = roundScale(lparam.width * minScale);
			    if (lparam.height > 0)
			        lparam.height = roundScale(lparam.height * minScale);
			    lparam.topMargin = roundScale(lparam.topMargin * minScale);
			    lparam.bottomMargin = roundScale(lparam.bottomMargin * minScale);
			    lparam.leftMargin = roundScale(lparam.leftMargin * minScale);
			    lparam.rightMargin = roundScale(lparam.rightMargin * minScale);
			    // Setting the params back is what makes the changed sizes and margins take effect
			    // in the layout.
			    view.setLayoutParams(lparam);
			}
		    view.setTranslationX(roundScale(view.getTranslationX() * minScale));
		    view.setTranslationY(roundScale(view.getTranslationY() * minScale));
		    view.setPadding(roundScale(view.getPaddingLeft() * minScale),
		                    roundScale(view.getPaddingTop() * minScale),
		                    roundScale(view.getPaddingRight() * minScale),
		                    roundScale(view.getPaddingBottom() * minScale));
		    if (view instanceof TextView)
		    {
		        TextView text = (TextView)view;
		        // getTextSize returns pixels, so the new size is set in pixels too; this avoids
		        // applying the density conversion a second time.
		        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(text.getTextSize() * minScale));
		    }
	    }
	    else if (mode == 1)
	    {
	        // Same steps as mode 0, using maxScale.
	        try {lparam = (ViewGroup.MarginLayoutParams)view.getLayoutParams();} 
	        catch (Exception e) {lparam = null;}
	        if (lparam != null)
	        {
			    if (lparam.width > 0)
			        lparam.width = roundScale(lparam.width * maxScale);
			    if (lparam.height > 0)
			        lparam.height = roundScale(lparam.height * maxScale);
			    lparam.topMargin = roundScale(lparam.topMargin * maxScale);
			    lparam.bottomMargin = roundScale(lparam.bottomMargin * maxScale);
			    lparam.leftMargin = roundScale(lparam.leftMargin * maxScale);
			    lparam.rightMargin = roundScale(lparam.rightMargin * maxScale);
			    view.setLayoutParams(lparam);
			}
		    view.setTranslationX(roundScale(view.getTranslationX() * maxScale));
		    view.setTranslationY(roundScale(view.getTranslationY() * maxScale));
		    view.setPadding(roundScale(view.getPaddingLeft() * maxScale),
		                    roundScale(view.getPaddingTop() * maxScale),
		                    roundScale(view.getPaddingRight() * maxScale),
		                    roundScale(view.getPaddingBottom() * maxScale));
			if (view instanceof TextView)
			{
			    TextView text = (TextView)view;
			    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(text.getTextSize() * maxScale));
			}
		}

		return view;
	}

    //------------------------------------------------------------------------------------------------
	public void scaleViewTree (View view)
	{
	    // A group is scaled before its children, depth first, so every view in the tree is scaled
	    // exactly once per call.
	    if (view instanceof ViewGroup)
	    {
	        ViewGroup group = (ViewGroup)view;
	        scaleView(group);
	        for (int i=0; i<group.getChildCount(); i++)
	            scaleViewTree(group.getChildAt(i));
		}
		else
			scaleView(view);
	}
}
