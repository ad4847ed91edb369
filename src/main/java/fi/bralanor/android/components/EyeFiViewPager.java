/*
 * A ViewPager for the image viewer that can turn paging off, loop at the ends, defer drags to
 * SlideImageView children and hand touches to a listener. showPrev, showNext and showItem first
 * tell the fragment at the current position to lose focus and switch to low resolution. Only then
 * do they move to the new page. They cast the adapter to ViewImageActivity.ImageViewAdapter, so
 * they need that adapter type.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fi.bralanor.android.activities.ImageViewFragment;
import fi.bralanor.android.activities.ViewImageActivity;

public class EyeFiViewPager extends ViewPager {
	public static final String TAG = "EyeFiViewPager";
	
	/**
	 * When true, showPrev and showNext wrap around at the ends instead of doing nothing.
	 */
	private boolean loop = false;

    private boolean scrollEnabled = true;
    OnTouchListener touchListener;

	public interface OnTouchListener {
		boolean onTouchEvent(MotionEvent ev);
	}

	public class EyeFiPagerListener {
		
	}
	
	public EyeFiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

    public void setTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setScrollEnable(boolean enable) {
        this.scrollEnabled = enable;
    }

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// On API 11 and up, a view whose class name starts with the SlideImageView name is asked
		// first. A true answer claims the drag so the pager does not page; false falls through to
		// the default check.
		if(Build.VERSION.SDK_INT >= 11) {
			String cls = v.getClass().getName();
			if(cls.startsWith("fi.bralanor.android.components.SlideImageView")) {
				boolean b = ((SlideImageView) v).canScroll(dx,x,y);
				if(b) return true;
			}
		}
		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With scrolling off, every touch is refused. On API 11 and up, a set listener's result
		// replaces the pager's own handling entirely.
		if(scrollEnabled) {
            if (Build.VERSION.SDK_INT >= 11) {
                if(touchListener != null) {
                        return touchListener.onTouchEvent(ev);
                    }
            }

		    return super.onTouchEvent(ev);
        } else {
            return false;
        }
	}
	
	public void init() {	
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	
	public void showPrev(int position) {
		PagerAdapter adapter = getAdapter();
		
		int index = position - 1;
		
		// With 5 pages, position 0 gives -1. That becomes 4 with loop set, and without loop the
		// page stays unchanged.
		if(index<0) {
			if(!loop) {
				return;
			} else {
				index = adapter.getCount()-1;
			}
		}
		ImageViewFragment f = (ImageViewFragment) ((ViewImageActivity.ImageViewAdapter) adapter).getFragment(position);
        if (f != null) {
            f.setFocused(false);
            f.switchToLowRes();
        }
        setCurrentItem(index);		
	}
	
	public void showNext(int position) {
		PagerAdapter adapter = getAdapter();
		
		int index = position + 1;
		
		// With 5 pages, position 4 gives 5, which wraps to 0 only when loop is set.
		if(index>=adapter.getCount()) {
			if(!loop) {
				return;
			} else {
				index = 0;
			}
		}
		ImageViewFragment f = (ImageViewFragment) ((ViewImageActivity.ImageViewAdapter) adapter).getFragment(position);
        if (f != null) {
            f.setFocused(false);
            f.switchToLowRes();
        }
		setCurrentItem(index);
	}

	public void showItem(int current,int item) {
		PagerAdapter adapter = getAdapter();
		
		
		int index = 0;
		int size = adapter.getCount();
		
		// Returns without changing anything when item or current is at or past the page count.
		if(item>=size || current>=size) return;
		
		index = item;

		ImageViewFragment f = (ImageViewFragment) ((ViewImageActivity.ImageViewAdapter) adapter).getFragment(current);
        if (f != null) {
            f.setFocused(false);
            f.switchToLowRes();
        }
        setCurrentItem(index);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With scrolling off the pager never intercepts, so child views get every touch.
		return (scrollEnabled) ? super.onInterceptTouchEvent(ev) : false;
	}
}
