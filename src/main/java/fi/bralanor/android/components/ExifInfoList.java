/*
 * Builds and shows a popup listing an image's EXIF properties next to an anchor view. setExifInfo,
 * setAnimStyle and enableArrow only store values, and show() reads them each time it runs, so they
 * must be called before it. show() rebuilds the rows inside tracks from the stored ExifInfo,
 * adding one row per non-null property through createItemView. It then measures the filled popup
 * and decides whether it opens above or below the anchor and where it sits horizontally. Finally
 * it places the pointer arrow, picks an animation and displays the popup through the inherited
 * window.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.commons.utils.ExifInfo;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

public class ExifInfoList extends CustomPopupWindow  { 

	/**
	 * Values for setAnimStyle: the first four pick a fixed animation family, and ANIM_AUTO picks
	 * left, centre or right from where the anchor's centre lies on the screen.
	 */
	public static final int ANIM_GROW_FROM_LEFT 	= 1;
	public static final int ANIM_GROW_FROM_RIGHT 	= 2;
	public static final int ANIM_GROW_FROM_CENTER 	= 3;
	public static final int ANIM_REFLECT 			= 4;
	public static final int ANIM_AUTO 				= 5;
	
	/**
	 * Data shown by the next show(). When it is null the list stays empty, but the popup still
	 * opens.
	 */
	private ExifInfo exifInfo;
	private boolean arrowEnabled = true;
	/**
	 * Root inflated from R.layout.popup. It holds both arrows, the scroller and the tracks
	 * container that rows are added to.
	 */
	private final View popupView;
	private final ImageView arrowUp;
	private final ImageView arrowDown;
	private final ViewGroup tracks;
	private final ScrollView scroller;
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * One of the ANIM_ constants. The switch in show() has no default, so any other value leaves
	 * the window's animation style untouched.
	 */
	private int animStyle;
	
	/**
	 * Constructor for default vertical layout 
	 * 
	 * @param anchor	The view on to what the popup menu should be anchored
	 */
	public ExifInfoList(View anchor) {
		super(anchor);
		
		context = anchor.getContext();
		inflater = (LayoutInflater) context 
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		popupView = (View) inflater.inflate(R.layout.popup, null);
		arrowDown = (ImageView) popupView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) popupView.findViewById(R.id.arrow_up);

		setContentView(popupView);
		
		tracks = (ViewGroup) popupView.findViewById(R.id.tracks);
		scroller = (ScrollView) popupView.findViewById(R.id.scroller);
		
		animStyle = ANIM_AUTO;
	}

	/**
	 * Set animation style
     *
	 * @param animStyle animation style, default is set to ANIM_AUTO
	 */

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void setExifInfo(ExifInfo exifInfo) {
		this.exifInfo = exifInfo;
	}

	/**
	 * Set to enable or disable the arrow view
	 */
	public void enableArrow(boolean enabled) {
		this.arrowEnabled = enabled;
	}
	/**
	 * Show the EXIF info popup. Popup is automatically positioned, on top or bottom of anchor view.
	 *
	 */
	public void show () {
		preShow();
		
        int xPos, yPos, arrowPos;
		
		int[] location = new int[2];
        
		// Screen coordinates of the anchor. anchorRect is its bounds in the same coordinates the
		// popup is later placed in.
		anchor.getLocationOnScreen(location);
 
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 
                                + anchor.getHeight());
        
        //populate list
        tracks.removeAllViews();
        // Rows are appended in a fixed order. Clearing tracks first keeps a second show() from
        // duplicating them.
        if (exifInfo != null) {
			if(exifInfo.getMediaName()!=null) {
				String str = exifInfo.getMediaName();
				View v = createItemView(context.getString(R.string.exifName),str);
				tracks.addView(v);
			}
			if(exifInfo.getDate()!=null) {
				
				// The date is taken as milliseconds since the epoch and formatted in the default
				// locale as a short date with a medium time.
				DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(exifInfo.getDate());
				
				String str = ""+f.format(c.getTime());
				View v = createItemView(context.getString(R.string.exifDateTaken),str);
				tracks.addView(v);
	
			}
        	if (exifInfo.getImageWidth()!=null 
					&& exifInfo.getImageLength()!=null
		        ) {
				// For example, width 4000 and length 3000 gives "4000 x 3000".
				String str = exifInfo.getImageWidth().toString()+" x "+exifInfo.getImageLength().toString();
				View v = createItemView(context.getString(R.string.exifResolution),str);
				tracks.addView(v);
		    			        
	        }
	        if (exifInfo.getSize()!=null) {
	    		// Integer division truncates: 2500000 bytes shows as 2441 KB, and anything under
	    		// 1024 bytes shows as 0 KB.
	    		Long size = exifInfo.getSize()/1024L;
	    		View v = createItemView(context.getString(R.string.exifSize),size.toString()+" KB");
	        	tracks.addView(v);
			}
	        if(exifInfo.getOrientation()!=null) {
	    		// The orientation code is narrowed to a short and passed to ExifUtils, and
	    		// whatever it returns is shown as text.
	    		View v = createItemView(context.getString(R.string.exifOrientation),""+ExifUtils.exifDecodeOrientationToDegrees(exifInfo.getOrientation().shortValue()));
	        	tracks.addView(v);
			}
			if (exifInfo.getAperture()!=null) {
	    		View v = createItemView(context.getString(R.string.exifAperture),"f/"+exifInfo.getAperture());
	        	tracks.addView(v);
			}
			if (exifInfo.getFocalLength()!=null) {
	    		View v = createItemView(context.getString(R.string.exifFocalLength),exifInfo.getFocalLength().toString()+"mm");
	        	tracks.addView(v);
			}
			if (exifInfo.getIso()!=null) {
	    		View v = createItemView(context.getString(R.string.exifISO),exifInfo.getIso());
	        	tracks.addView(v);
			}
			if (exifInfo.getExposureTime()!=null) {
				double e = 0;
				try {
					e = Double.parseDouble(exifInfo.getExposureTime());
				} catch(Exception e_){ }
				// an unparsable or zero exposure time only skips this entry
				if(e!=0 && Build.VERSION.SDK_INT>8) {
					// Rounds 1/e half-up to a whole number. "0.004" gives 250 and the row "0.004s
					// (1/250)"; "0.003" gives 333.33, shown as 1/333.
					DecimalFormat df = new DecimalFormat("#");
					df.setRoundingMode(RoundingMode.HALF_UP);
				    int eval = Integer.valueOf(df.format(1/e));
				    View v = createItemView(context.getString(R.string.exifExposureTime),exifInfo.getExposureTime()+"s (1/"+eval+")");
		        	tracks.addView(v);
				
				}
			}
			if (exifInfo.getMake()!=null) {
	    		View v = createItemView(context.getString(R.string.exifMake),exifInfo.getMake());
	        	tracks.addView(v);
			}
			if (exifInfo.getModel()!=null) {
	    		View v = createItemView(context.getString(R.string.exifModel),exifInfo.getModel());
	        	tracks.addView(v);
			}
			if (exifInfo.getFlash()!=null) {
				//Flash data
				boolean b=((exifInfo.getFlash().intValue() & 0x1)==1);
				String str="";

				if(b) {
					View v = createItemView(context.getString(R.string.exifFlash),context.getString(R.string.yes));
		        	tracks.addView(v);
		          
		            // Bits 1 and 2 pick the strobe text. For example, a flash value of 0x19
		            // (binary 11001) gives 0 here, and so the nostrobe string.
		            switch ((exifInfo.getFlash().intValue()>>>1)&0x3){ 
		                case 0x0: str=context.getString(R.string.nostrobe); break;
		                case 0x1: str=context.getString(R.string.unknown); break; 
		                case 0x2: str=context.getString(R.string.detected); break; 
		                case 0x3: str=context.getString(R.string.notdetected); break;
		            }
		            v = createItemView(context.getString(R.string.exifFlashStrobe),str);
		        	tracks.addView(v);
		          
		            // Bits 3 and 4 pick the mode text. For 0x19 they are 11, giving the flashauto
		            // string.
		            switch((exifInfo.getFlash().intValue()>>>3)&0x3){ 
		                  case 0x0: str=context.getString(R.string.unknown); break; 
		                  case 0x1: str=context.getString(R.string.compulsory); break; 
		                  case 0x2: str=context.getString(R.string.suppress); break; 
		                  case 0x3: str=context.getString(R.string.flashauto); break; 
		            } 
		            v = createItemView(context.getString(R.string.exifFlashMode),str);
		        	tracks.addView(v);
		         
				}

				// Added whether or not the flash fired, with bit 5 giving yes or no. A flash value
				// of 0x19 gives no.
				View v = createItemView(context.getString(R.string.exifRedEye),(((exifInfo.getFlash().intValue()>>>5)&0x1)==1)?context.getString(R.string.yes):context.getString(R.string.no));
	        	tracks.addView(v);
			
			}
			if (exifInfo.getWhiteBalance()!=null) {
				String str="";
		        // Only -1, 0 and 1 have text. Any other value leaves this row's value empty.
		        if(exifInfo.getWhiteBalance().intValue()==-1) str=context.getString(R.string.unknown);
		        else if(exifInfo.getWhiteBalance().intValue()==0) str=context.getString(R.string.flashauto);
		        else if(exifInfo.getWhiteBalance().intValue()==1) str=context.getString(R.string.manual); 
		        View v = createItemView(context.getString(R.string.exifWhiteBalance),str);
	        	tracks.addView(v);
			}

			if (exifInfo.getAlt()!=null) {
				// Altitude is shown by toString, with no unit.
				View v = createItemView(context.getString(R.string.exifAltitude),exifInfo.getAlt().toString());
	        	tracks.addView(v);
			}
		
			
		}
        
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Measured after the rows are added, so rootWidth and rootHeight include every row.
		int rootHeight = popupView.getMeasuredHeight();
		int rootWidth = popupView.getMeasuredWidth();
		
        
        
        // The screen size comes from the inherited windowManager's default display and bounds all
        // placement below.
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
       
        
        
        
        //automatically get X coord of popup (top left)
        if ((anchorRect.left + rootWidth) > screenWidth) {
        	// Right-aligns the popup with the anchor when it would run off the right edge. With
        	// screen 480, anchor left 400, anchor width 60 and popup 200, xPos is 260, so both
        	// right edges sit at 460.
        	xPos = anchorRect.left - (rootWidth - anchor.getWidth());
        } else {
        	if (anchor.getWidth() > rootWidth) {
        		// An anchor wider than the popup gets the popup centred on it; otherwise the left
        		// edges line up.
        		xPos = anchorRect.centerX() - (rootWidth/2);
        	} else {
        		xPos = anchorRect.left;
        	}
        }
         
        int dyTop            	= anchorRect.top;
        int dyBottom         	= screenHeight - anchorRect.bottom;
        
        // The popup opens on the side with more room, and a tie puts it below.
        boolean onTop 		 	= (dyTop > dyBottom) ? true : false;
       
       
        String pps="rootH:"+rootHeight+", rootW:"+rootWidth+", screenH:"+screenHeight+", screenW:"+screenWidth+"\nanchorRectLeft:"+anchorRect.left+", anchorW:"+anchor.getWidth()+", xpos:"+xPos;

        if (onTop) {
        	if (rootHeight > dyTop) {
        		// When the popup is too tall for the space above, it is pinned 15 pixels from the
        		// top and the scroller's height is cut to the room above minus the anchor height.
        		yPos = 15;
        		ViewGroup.LayoutParams l = scroller.getLayoutParams();
        		l.height = dyTop - anchor.getHeight();      		

        	} else {
        		
        		// When it fits above, its bottom edge meets the anchor's top.
        		yPos = anchorRect.top - rootHeight;
        	}
        } else {
        	// Below the anchor, the top edge meets the anchor's bottom, and the scroller is capped
        	// at the room left underneath.
        	yPos = anchorRect.bottom;
        	
        	if (rootHeight > dyBottom) { 
        		ViewGroup.LayoutParams l = scroller.getLayoutParams();
        		l.height = dyBottom;
        	}
        }
        
        // The arrow that points at the anchor: down when the popup is above, up when it is below.
        int arrowId = 0;
        if (onTop) {
        	arrowId = R.id.arrow_down;
        } else {
        	arrowId = R.id.arrow_up;
        }
        
        // Anchor centre relative to the popup's left edge. Subtracting half the arrow width from
        // it gives the left margin that centres the shown arrow there.
        arrowPos = anchorRect.centerX()-xPos;
        if(!arrowEnabled) {
        	arrowUp.setVisibility(View.INVISIBLE);
        	arrowDown.setVisibility(View.INVISIBLE);
        } else {
	        View showArrow = ( arrowId == R.id.arrow_up) ? arrowUp : arrowDown;
	        View hideArrow = ( arrowId == R.id.arrow_up) ? arrowDown : arrowUp;
	        
	        // The width is read from arrowUp for either arrow, after the measure pass above.
	        final int arrowWidth = arrowUp.getMeasuredWidth();
	
	        showArrow.setVisibility(View.VISIBLE);
	        
	        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
	        param.leftMargin = arrowPos - arrowWidth / 2;
	        
	        hideArrow.setVisibility(View.INVISIBLE);
        }
        
        final int arrowWidth = arrowUp.getMeasuredWidth();
        // Unlike arrowPos, this is an absolute screen x: the anchor's centre minus half the arrow
        // width.
        final int arrrowPosRel = (anchorRect.centerX()-(arrowWidth/2));
       
        switch (animStyle) {
			case ANIM_GROW_FROM_LEFT:
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				break;
					
			case ANIM_GROW_FROM_RIGHT:
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
				break;
					
			case ANIM_GROW_FROM_CENTER:
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;
					
			case ANIM_REFLECT:
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
				
			case ANIM_AUTO:
				// The screen is split into quarters. On a 480-wide screen, values up to 120 give
				// the left animation, 121 to 359 the centre one, and 360 or more the right one.
				if (arrrowPosRel <= screenWidth/4) {
					window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				} else if (arrrowPosRel > screenWidth/4 && arrrowPosRel < screenWidth/4*3) {
					window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
				} else {
					window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
				}
				break;
		}
        
        // The scroll to the bottom is queued with post rather than run now, so it happens after
        // this method has shown the popup.
        final View pp = window.getContentView();
        if (pp != null) {
        	final ScrollView contentScroller = (ScrollView)pp.findViewById(R.id.scroller);
        	if (contentScroller != null) {
        		contentScroller.post(new Runnable() {
        	        @Override
        	        public void run() {
        	        	contentScroller.fullScroll(View.FOCUS_DOWN);
        	        }
        	    });
        	}	
        }
       
        // xPos and yPos place the popup's top-left corner, measured from the screen's top-left
        // because of NO_GRAVITY.
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			
		}
	
	
	/**
	 * Create a row view showing one EXIF property
	 * 
	 * @param txt property title
	 * @param val property value
	 * @return row view
	 */
	private View createItemView(String txt,String val)
	{		
		// Each row is inflated fresh with no parent, and show() adds it to tracks. If the layout
		// lacks the title or value view, that text is simply left unset.
		LinearLayout container	= (LinearLayout) inflater.inflate(R.layout.exifinfo_item, null);
		TextView text 			= (TextView) container.findViewById(R.id.title);
		TextView textVal		= (TextView) container.findViewById(R.id.value);

		if (text != null) {
			
			text.setText(txt);
		}		

		if (textVal != null) {
			
			textVal.setText(val);
		}		
		
		return container;
	}
	
	
}
