/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space offered by
 * the parent, optionally capped by a named ancestor's size scaled by two ratios. The constructor
 * reads the styled attributes once into final fields. onMeasure then takes the spec sizes minus
 * padding as the available content size and may shrink them with the ancestor cap. It then builds
 * EXACTLY specs for super.onMeasure according to which adjust bits are set. It falls back to the
 * incoming specs when there is no drawable, no adjust bit, or no positive intrinsic size.
 */
package com.dj.soda.populer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth, adjustHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;
    
    /**
     * Two-argument form, as used when inflating from XML, delegates with defStyle 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // defStyle is passed as the default style attribute, and the array must be recycled only
        // after every attribute read below.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // the adjust mode flags: bit 0x01 for the width, bit 0x02 for the height
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        // Both flags come from one int, so a value of 3 turns on both and 0 turns on neither.
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        
        // NO_ID means no ancestor is set and the cap below is skipped.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and when both are exactly 1 the ancestor cap is skipped even
        // if parentId is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed so dW and dH are content sizes; for example, a width spec of 320 with
        // 10 padding on each side gives dW 300.
        double pW = getPaddingLeft() + getPaddingRight();
        double pH = getPaddingTop() + getPaddingBottom();
        
        double dW = widthSpecSize-pW;
        double dH = heightSpecSize-pH;

        if (parentId!=View.NO_ID &&  (widthRatio!=1 || heightRatio!=1)) {
            
            // we must find the parent and measure the dimensions of the parent..
        	View v = getParent() instanceof View ? (View)getParent() : null;
                        
            // Walks up the ancestors until the first one with a matching id; the loop ends at the
            // root, where getParent is no longer a View.
            while(v!=null) {
                if (v.getId()==parentId) {
                    ViewGroup.LayoutParams l = v.getLayoutParams();
                    
                    if (l!=null) {
                        // A positive layout size is preferred, and MATCH_PARENT or WRAP_CONTENT
                        // (both negative) fall back to the measured size; for example, l.width
                        // 400, widthRatio 0.5 and pW 20 give tW 180, which caps a dW of 300 down
                        // to 180.
                        double tW = (l.width>0) ? l.width*widthRatio-pW : v.getMeasuredWidth()*widthRatio-pW;
                        double tH = (l.height>0) ? l.height*heightRatio-pH : v.getMeasuredHeight()*heightRatio-pH;
                        // The cap can only lower the available size, and a non-positive target,
                        // such as from an ancestor not yet measured, is ignored.
                        if (tW>0 && dW > tW) {
                            dW = tW;
                        }
                        if (tH>0 && dH > tH) {
                            dH = tH;
                        }
                    }
                    // The search stops at the first id match even when that view has no layout
                    // params.
                    break;
                }
                v = v.getParent() instanceof View ? (View)(v.getParent()) : null;
            }
        }
                
        Drawable d = getDrawable();
        
        if (d!=null) {

            // The drawable is scaled by the smaller of the two fit ratios so it fits both ways;
            // with dW 300, dH 300 and a 600x200 drawable, rW is 0.5 and rH 1.5, so r is 0.5 and
            // the content becomes 300x100.
            if (adjustWidth && adjustHeight) {
                double dIW = d.getIntrinsicWidth();
                double dIH = d.getIntrinsicHeight();
            
                    if (dIW>0 && dIH>0) {
                    double rW = Math.abs(dW/dIW);
                    double rH = Math.abs(dH/dIH);
                    double r = Math.min(rW, rH);
                                                    
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel, and padding is added back so the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dIW*r+0.5)+(int)pW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(dIH*r+0.5)+(int)pH ,MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double dIW = d.getIntrinsicWidth();
                // Drawables with no intrinsic size report -1, which leads to the default measure.
                if (dIW > 0d) {
                    double dIH = d.getIntrinsicHeight();
                    
                    // The width spec keeps its mode with the capped width, and the height is forced
                    // to match it. With dW 300 and a 600x200 drawable, the content height is 100.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dW+pW), widthSpecMode),
                            MeasureSpec.makeMeasureSpec((int)(0.5+dW*dIH/dIW)+(int)pH, MeasureSpec.EXACTLY));
                    
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // With only the height adjusted, dH 100 and a 600x200 drawable, the content width
                // becomes 300.
                double dIH = d.getIntrinsicHeight();
                
                if (dIH > 0d) {
                    double dIW = d.getIntrinsicWidth();
                    
                    // This mirrors the width case: the width follows the capped height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5+dH*dIW/dIH)+(int)pW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(dH+pH), heightSpecMode)); 
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no adjust bit set, the ancestor cap computed above has no effect and the
                // view measures as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);                
            }
            
        } else {
            // Without a drawable the incoming specs are used unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
