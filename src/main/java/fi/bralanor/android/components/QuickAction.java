/*
 * A popup menu anchored to a view and built from a list of ActionItem entries. Items are queued
 * with addActionItem or addActionItemHead. show() then rebuilds one row per item, measures the
 * popup, and places it on the side of the anchor with more room. It also points an arrow at the
 * anchor's center and picks an entrance animation before opening the inherited window. All row
 * clicks go through one shared listener, which finds the item through the ItemTag stored on the
 * row.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.bralanor.android.R;

import java.util.ArrayList;

public class QuickAction extends CustomPopupWindow  {

	/**
	 * The default onClick does nothing, so callers override it to react to a row.
	 */
	public static class OnClickListener {
		public void onClick(View view, ActionItem item) {;};
	}
	
	private View contentRoot;   
	private ImageView arrowUp;    
	private ImageView arrowDown;
	private ViewGroup tracks;
	private ScrollView scroller;
	/**
	 * Pairs a row view with its item so that the single shared click listener can reach both.
	 */
	private final static class ItemTag {
		public ActionItem item;
		public View view;
		
		public ItemTag(View view, ActionItem item) {
			this.item = item;
			this.view = view;
		}
	};
	
	/**
	 * Animation choices. ANIM_AUTO picks left, center or right from where the arrow sits on
	 * screen.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	
	private final Context context;
	private final LayoutInflater inflater;
	private int animStyle;
	private boolean arrowEnabled = true;
	
	private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * Forwards the click to the item's own listener with the row view. Rows without a tag, item or
	 * listener are ignored.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v){
			ItemTag itemTag = (ItemTag)v.getTag();
			if (null != itemTag && null != itemTag.item
					&& null != itemTag.item.listener)
				itemTag.item.listener.onClick(itemTag.view, itemTag.item); 
		}
	};

	public QuickAction(View anchor) {
		super(anchor);
	    
		context = anchor.getContext();
		inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The popup layout must contain the arrow_down, arrow_up, tracks and scroller views looked
		// up below.
		contentRoot = (ViewGroup)inflater.inflate(R.layout.popup, null);
		arrowDown = (ImageView)contentRoot.findViewById(R.id.arrow_down);
		arrowUp = (ImageView)contentRoot.findViewById(R.id.arrow_up);

		setContentView(contentRoot);
		tracks = (ViewGroup)contentRoot.findViewById(R.id.tracks);
		scroller = (ScrollView)contentRoot.findViewById(R.id.scroller);
		
		animStyle = ANIM_AUTO;
	}	    
	public void enableArrow(boolean enable) {
		arrowEnabled = enable;
	}

	public void setAnimStyle(int style) {
		animStyle = style;
	}
	
	public void addActionItem(ActionItem action) {
		actionItems.add(action);
	}

	/**
	 * Row order follows list order, so this item becomes the first row.
	 */
	public void addActionItemHead(ActionItem action) {
		actionItems.add(0, action);
	}

	public void show () {	    
		// The inherited setup runs before anything is measured or positioned.
		preShow();

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);


		// The anchor's bounds in screen coordinates, which all placement below uses.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
	    
		// Rows are rebuilt on every call, so items added after one show appear at the next.
		addItemViews();
		
		contentRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		contentRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootHeight = contentRoot.getMeasuredHeight();
		int rootWidth = contentRoot.getMeasuredWidth();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();       
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		
		int xPos, yPos, arrowPos;
		
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// The popup goes on the side with more space, and a tie puts it below. Example: on an 800
		// px screen, an anchor spanning 500 to 560 has 500 px above and 240 px below, so the popup
		// goes above.
		boolean onTop = (dyTop > dyBottom) ? true : false;
		if (onTop) {
			// If the popup is too tall for the space above, it is pinned at y 15 and the scroller
			// is limited to the space above minus the anchor's height.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height =  dyTop - anchor.getHeight();
				
			} else {
				yPos = anchorRect.top - rootHeight;
			}	        								        	
		} else {
			// Below the anchor, the scroller is capped at the height left beneath it.
			yPos = anchorRect.bottom;

			if (rootHeight > dyBottom) {	        														
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = dyBottom;
			}
		}
	     	        
		// The arrow points down when the popup is above the anchor, and up when it is below.
		arrowPos = onTop ? R.id.arrow_down : R.id.arrow_up;		   

		// If the popup would run off the right edge, its right edge is aligned with the anchor's
		// right edge. Example: a 480 px screen, anchor left 400 and width 60, popup 200 wide: 600
		// > 480, so xPos = 400 - 140 = 260 and the popup ends at 460.
		if (anchorRect.left + rootWidth > screenWidth) 
		{
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
		} 
		else
		{    
			// An anchor wider than the popup centers the popup under it. Otherwise the popup
			// starts at the anchor's left edge.
			if (anchor.getWidth() > rootWidth) 
			{
				xPos = anchorRect.centerX() - (rootWidth / 2);        	            
			} else {        	                	            
				xPos = anchorRect.left;        	        		
			}
		}
		if (!arrowEnabled) {
			arrowUp.setVisibility(View.INVISIBLE);
			arrowDown.setVisibility(View.INVISIBLE);
			
		} else {
			ImageView showArrow = ((arrowPos == R.id.arrow_up) ? arrowUp : arrowDown);
			ImageView hideArrow = ((arrowPos == R.id.arrow_up) ? arrowDown : arrowUp);
			
			// The left margin puts the arrow's center over the anchor's center, relative to the
			// popup's left edge. Example: xPos 260, anchor center 430 and arrow width 20 give a
			// margin of 160.
			int arrowWidth = arrowUp.getMeasuredWidth();
			
			showArrow.setVisibility(View.VISIBLE);
			
			((ViewGroup.MarginLayoutParams)showArrow.getLayoutParams())
				.leftMargin = (anchorRect.centerX() - (xPos)) - (arrowWidth / 2);
			
			hideArrow.setVisibility(View.INVISIBLE);
		}
				
		// The arrow's screen x drives ANIM_AUTO. On a 480 px screen, up to 120 picks left, 121 to
		// 359 picks center and 360 or more picks right.
		int arrowLeft = (anchorRect.centerX()) - (arrowUp.getMeasuredWidth()/2);
		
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
			if (arrowLeft <= screenWidth / 4) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowLeft > screenWidth / 4 && arrowLeft < screenWidth / 4 * 3) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}		
			break;	                    		                 
		}		

		// The scroll to the bottom is posted so that it runs after the popup has been laid out.
		View root = window.getContentView();
		if (null != root) {
			final ScrollView scroller = (ScrollView)root.findViewById(R.id.scroller);
			if (null != scroller) {
				 scroller.post ( new Runnable()
					{  
				        public void  run () 
				        {  
				        	scroller.fullScroll(ScrollView.FOCUS_DOWN);  
				        }  
					}); 
			}
		}
		
		// With NO_GRAVITY, xPos and yPos are offsets from the window's top-left corner.
		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);	
	} 

	/**
	 * Empties the row container, then inflates one action_item row per item. The icon and title
	 * are set only when non-null, and the click listener is attached only to items that have a
	 * listener. Every row gets its ItemTag.
	 */
	private void addItemViews() {
		int i = 0;
		
		tracks.removeAllViews();
		
		for (i = 0; i < actionItems.size(); i++) {
			String title = actionItems.get(i).title;
			Drawable icon = actionItems.get(i).icon;
			OnClickListener listener = actionItems.get(i).listener;

            
			LinearLayout item = (LinearLayout)inflater.inflate(R.layout.action_item, null);
	        ImageView img = (ImageView)item.findViewById(R.id.icon);
	        TextView text = (TextView)item.findViewById(R.id.title);
	            
	        
	 
	           if (icon != null) {
	        	   img.setImageDrawable(icon);
	            }
	            
	            if (title != null) {
	            	text.setText(title);
	            }	            
	            
	            if (listener != null) {	            	
	            	item.setOnClickListener(itemClickListener);
	            }
	            item.setTag(new ItemTag(item, actionItems.get(i)));
	            item.setFocusable(true);
	            item.setClickable(true);
				tracks.addView(item);	            
		}
	}	

}
