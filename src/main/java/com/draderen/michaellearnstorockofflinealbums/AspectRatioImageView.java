package com.draderen.michaellearnstorockofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// ----------------------------------------------------------------------------
/**
 * An ImageView that adjusts its size based on attributes set in a layout XML
 * file. Its width and/or height can follow the aspect ratio of its drawable,
 * and the available area can be limited to a scaled size of a reference
 * ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    // -------------------------------------------------------------------------
    /**
     * Displays an icon image.
     * @param context the context that is to contain the view.
     * @param attrs parameters set in a layout XML file.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Passing 0 as the style attribute means no default style is looked up from the theme, so
        // only the layout XML attributes apply.
        this(context, attrs, 0);
    }

    // -------------------------------------------------------------------------
    /**
     * Initializes view settings.
     * @param context the context that is to contain the view.
     * @param attrs parameters set in a layout XML file.
     * @param defStyle style definitions to apply.
     */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
    	// get the dimension of this image relative to a reference
		// view and compared to its parent - loading attributes from
		// the layout
        
		TypedArray t = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,
				defStyle, 0);
		
		// adjust is a flag set: ADJUST_WIDTH_MASK (1) enables width adjustment and
		// ADJUST_HEIGHT_MASK (2) enables height adjustment. A value of 3 enables both, and 0, the
		// default, enables neither.
		adjustWidth        = ((t.getInt(R.styleable.AspectRatioImageView_adjust, 0) &
                                 ADJUST_WIDTH_MASK) == ADJUST_WIDTH_MASK);
		adjustHeight       = ((t.getInt(R.styleable.AspectRatioImageView_adjust, 0) &
                                 ADJUST_HEIGHT_MASK) == ADJUST_HEIGHT_MASK);
		// View.NO_ID when the attribute is absent, which turns off the reference view lookup in
		// onMeasure.
		referenceViewId    = t.getResourceId
                                (R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1.0.
		widthRatio         = t.getFloat(R.styleable.AspectRatioImageView_widthRatio,
		                         DEFAULT_RATIO);
		heightRatio        = t.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                                 DEFAULT_RATIO);
        // The TypedArray must be recycled once, after every value has been read out of it.
        t.recycle();
	}

    // -------------------------------------------------------------------------
    /**
     * Called by the layout manager to measure the view.
     * @param widthMeasureSpec the widthMeasureSpec parameter.
     * @param heightMeasureSpec the heightMeasureSpec parameter.
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
        // local variable(s)
        int parentRefWidth;
        int parentRefHeight;
        double paddingWidth;
        double paddingHeight;
        double parentScaledWidth;
        double parentScaledHeight;
        double refScaledWidth;
        double refScaledHeight;
        ViewParent parent;
        View curView;
        ViewGroup.LayoutParams params;
        Drawable drawable;
        double actualWidth;
        double actualHeight;
        double ratio;
        double newWidth;
        double newHeight;
        
		// get the width and height spec values and sizes
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // allow for padding space
        paddingWidth  = getPaddingLeft() + getPaddingRight();
        paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // the allowed size is the size specified
        parentScaledWidth =   MeasureSpec.getSize(widthMeasureSpec) 
                            - paddingWidth;
        // Available content size is the spec size minus padding, e.g. 300 - (10 + 10) = 280. It
        // goes negative when the padding exceeds the spec size.
        parentScaledHeight =   MeasureSpec.getSize(heightMeasureSpec)
                             - paddingHeight;
        
        // if a reference view id and a non-default ratio were given ...
        if (    (    (referenceViewId != View.NO_ID)
                  && ((widthRatio != DEFAULT_RATIO) || (heightRatio != DEFAULT_RATIO)))) {
            
            // iterate through the parent to find the reference view
            
            parent     = getParent();
            
            // Only ancestors are searched, and the first one with the id wins. A ViewParent that
            // is not a View, such as the hierarchy root, is passed over. If no ancestor matches,
            // the available size stays as computed from the spec. With both ratios at 1.0 this
            // search is skipped even when an id is set.
            while (parent != null) {
                
                // if the current parent is not a View ...
                if (!(parent instanceof View)) {
                    
                    // get the next parent
                    
                    parent = parent.getParent();
                } else {
                    
                    // the parent is a view
                    
                    curView = (View)parent;
                    
                    // if the current view has the referenced id ...
                    
                    if (curView.getId() == referenceViewId) {
                        
                        // get the reference view's layout parameters but only
                        // use dimensions if greater than zero as
                        // WRAP_CONTENT (-2) or FILL_PARENT (-1) will
                        // cause problems
                        
                        params = (curView.getLayoutParams());

                        // if we have layout parameters ...
                        if (params != null) {
                            
                            // get the parent width and height
                            
                            parentRefWidth = (params.width > 0)
                                             ? params.width 
                                             : curView.getMeasuredWidth();
                            // The measured size can still be 0 while the ancestor is in its own
                            // measure pass. The positive checks below then leave the available
                            // size alone.
                            parentRefHeight = (params.height > 0)
                                              ? params.height 
                                              : curView.getMeasuredHeight();

                            // rescale the reference dimensions
                            
                            refScaledWidth  =   (parentRefWidth
                                                 * widthRatio)
                                              - paddingWidth;
                            // Example: a reference width of 400, a widthRatio of 0.5 and padding
                            // of 20 give 400 * 0.5 - 20 = 180, which caps an available width of
                            // 280 to 180.
                            refScaledHeight =   (parentRefHeight
                                                 * heightRatio)
                                              - paddingHeight;

                            // do not exceed the available area after scaling
                            
                            if ((refScaledWidth > 0) && (parentScaledWidth > refScaledWidth)) {
                                // The reference can only shrink the available area, never enlarge
                                // it.
                                parentScaledWidth = refScaledWidth;
                            }
                            if ((refScaledHeight > 0) && (parentScaledHeight > refScaledHeight)) {
                                parentScaledHeight = refScaledHeight;
                            }
                        }
                        
                        // exit the loop
                        
                        break;
                    } else {
                        
                        // the parent does not match the reference id - so go up
                        // another level
                        
                        parent = parent.getParent();
                    }
                }
            }
        }
        
        // if the view has a drawable ...
        
        drawable = getDrawable();        
        
    	// Without a drawable there is no aspect ratio to follow, so the default ImageView
    	// measurement is used.
    	if (drawable != null) {

    	    // if the width and height are to be adjusted ...
    	    if (adjustWidth && adjustHeight) {

    	        // set the dimensions to fill the available area
    	        // while retaining the aspect ratio
                
                actualWidth  = drawable.getIntrinsicWidth();
                actualHeight = drawable.getIntrinsicHeight();
                
                // Drawables without an intrinsic size report -1. Falling back here also avoids
                // dividing by zero below.
                if ((actualWidth <= 0) || (actualHeight <= 0)) {
                    
                    // do not resize here
                    
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // get the ratio of the new size to the actual size
                ratio = Math.min(
                    Math.abs(parentScaledWidth / actualWidth),
                    Math.abs(parentScaledHeight / actualHeight));
                            
                // One ratio for both axes keeps the drawable's proportions within both limits.
                // Example: a 100x50 drawable in 180x280 gives min(1.8, 5.6) = 1.8, so 180x90.
                newWidth  = actualWidth * ratio;
                newHeight = actualHeight * ratio;

                // Padding was removed from the available size, so it is added back before the
                // exact specs are built. With padding of 20 each way, 180x90 becomes 200x110, and
                // the 0.5 added before the int cast rounds to nearest.
                newWidth += paddingWidth;
                newHeight += paddingHeight;
                
                // make sure the sizes are updated with integer values

                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5),
                        MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5),
                        MeasureSpec.EXACTLY));
    	    } else if (adjustWidth) {
    	    	
                // get the dimensions of the actual image 
                
                actualWidth  = drawable.getIntrinsicWidth();
                actualHeight = drawable.getIntrinsicHeight();
                
                // Only the width is divided by here, so only it must be positive.
                if (actualWidth <= 0) {
                    
                    // do not resize here
                    
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // scale the height by the ratio of the new width to the
                // actual width, rounded to an integer, then add the padding
                
                newHeight = (int)(0.5 + parentScaledWidth * actualHeight / actualWidth)
                            + paddingHeight;

                // The width spec passes through unchanged and only the height becomes EXACTLY. The
                // height follows the available width, which the reference view may have capped.
                // Example: 180 * 50 / 100 = 90, plus padding 20 = 110.
                super.onMeasure(
                		widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)newHeight,
                            MeasureSpec.EXACTLY));
                
            } else if (adjustHeight) {
            	
                actualWidth  = drawable.getIntrinsicWidth();
                actualHeight = drawable.getIntrinsicHeight();
                
                if (actualHeight <= 0) {
                    
                    // do not resize here
                    
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // scale the width by the ratio of the new height to the
                // actual height, rounded to an integer, then add the padding
                
                newWidth  = (int)(0.5 + parentScaledHeight * actualWidth / actualHeight)
                            + paddingWidth;

                // Mirror of the width case: the height spec passes through and the width is
                // derived from the available height.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)newWidth,
                            MeasureSpec.EXACTLY),
                    		heightMeasureSpec);
                
    	    } else {  // do not change dimensions
                // With neither flag set, the reference view settings have no effect on the
                // measured size.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
                
            
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
    	}
	} //onMeasure
	
	// -------------------------------------------------------------------------
	// Private Constants
	// -------------------------------------------------------------------------
    // define the bitmasks for the adjust flags
    private static final int ADJUST_WIDTH_MASK = 0x00000001;
    /**
     * The flags are combined with OR in the layout attribute; both bits set makes the view fit its
     * drawable on both axes.
     */
    private static final int ADJUST_HEIGHT_MASK = 0x00000002;
    
    /**
     * A ratio of exactly 1.0 on both axes disables the reference view scaling.
     */
    private static final float DEFAULT_RATIO = 1.0F;
	
	// -------------------------------------------------------------------------
	// Private Variables
	// -------------------------------------------------------------------------
	// get the id of a reference view - i.e. this image's width depends on a
    // reference view; to turn this feature off, set referenceViewId = View.NO_ID
	private final int          referenceViewId;

	// get the width and height ratios - default value = 1.0
	private final double       widthRatio;
	private final double       heightRatio;
	
    // determine whether to adjust the width and height of this image
    private final boolean     adjustWidth;
    private final boolean     adjustHeight;	
}
