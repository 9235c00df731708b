/*
 * Reorders list rows by dragging: pressing a row, once either listener is set, copies the row into
 * a floating overlay window that follows the finger. onInterceptTouchEvent starts the drag and
 * records the offsets. onTouchEvent moves the overlay, maps the finger to a drop position,
 * reshapes rows through showDropGap and scrolls near the edges. On release or cancel it removes
 * the overlay and restores row heights. The drag fields are shared by these calls and hold meaning
 * only between a down on a row and the matching up or cancel, and the listeners receive only
 * positions, so moving the data is left to them.
 */
package com.alromex.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DraggableListview extends ListView {
	
		/**
		 * Overlay holding the row copy; it is non-null only while a drag is active, and
		 * onTouchEvent falls back to normal list handling when it is null.
		 */
		private ImageView dragView;
		private WindowManager.LayoutParams dragLayoutParams;
		private WindowManager windowManager;
		private Bitmap dragBitmap;
		/**
		 * Distance from the touched row's top to the finger, so the overlay keeps the finger at
		 * the same spot on the row copy.
		 */
		private int touchOffsetY;
		/**
		 * Screen y minus view y at the down event, which converts list coordinates into the window
		 * coordinates the overlay is placed in.
		 */
		private int rawYOffset;
		/**
		 * Adapter position where the drag began; it stays fixed until the next down on a row.
		 */
		private int startPosition;
		/**
		 * Latest drop position, passed to the drag listener as each move's origin and to the drop
		 * listener as the target.
		 */
		private int currentPosition;
		private DragListener dragListener;
		private DropListener dropListener;
		/**
		 * Touch slop that keeps the initial scroll zones clear of the touch point.
		 */
		private int dragSlop;
		private int normalHeight;
		private int halfNormalHeight;
		/**
		 * Height given to the row at the drop position to open a gap there.
		 */
		private int expandedHeight;

	

		/**
		 * List height captured at drag start; the scroll zones and the middle row used for
		 * scrolling are computed from it.
		 */
		private int listHeight;
		/**
		 * Scrolling starts when the finger goes above scrollUpperBound or below scrollLowerBound;
		 * both start just beyond the touch point and move out to the outer thirds through
		 * updateScrollBounds.
		 */
		private int scrollUpperBound;
		private int scrollLowerBound;
		/**
		 * Reused by every hit test so move events don't allocate a new Rect.
		 */
		private Rect tempRect = new Rect();
		
		/**
		 * Maps a point to an adapter position, or -1 when no row is under it. A point above the
		 * list is retried one row height lower and reported one position earlier: with
		 * normalHeight 60 and y -20, the probe at 40 hits the first visible row, say position 5,
		 * and 4 is returned.
		 */
		private int getPositionAt(final int x, final int y) {
			if(y < 0) {
				final int deltaY = y + normalHeight;
				final int position = getPositionAt(x, deltaY);
				if(position > 0) return position - 1;
			}
			final Rect rect = tempRect;
			// Children are scanned from last to first, and a hit child's index plus the first
			// visible position gives its adapter position.
			for(int i = getChildCount() - 1; i >= 0; i--) {
				getChildAt(i).getHitRect(rect);
				if(rect.contains(x, y)) {
					return i + getFirstVisiblePosition();
				}
			}
			return -1;
		}
		
		/**
		 * Probes half a row above the dragged row's top. With touchOffsetY 20, halfNormalHeight 30
		 * and y 200, the top is at 180 and the probe at 150; if that probe hits position 2 while
		 * the drag started at 4, the result is 3, and a hit at 6 stays 6.
		 */
		private int getDropPosition(final int y) {
			final int deltaY = y - touchOffsetY;
			final int half_height = halfNormalHeight;
			int position = getPositionAt(0, deltaY - half_height);
			// With no row under the probe, a point above the list means position 0; otherwise -1
			// is returned and onTouchEvent ignores the move.
			if(position < 0) {
				if(deltaY - half_height < 0) position = 0;
			} else {
				// A row at or above the start position puts the drop one slot below it, because
				// the dragged row's own slot sits among the rows counted above.
				if(position <= startPosition) {
					position++;
				}
			}
			return position;
		}
		
		/**
		 * Once the finger has reached the outer third of either half, that bound moves back to the
		 * third. With listHeight 900 and a start at y 100, the upper bound begins at about 84 and
		 * becomes 300 when y reaches 300.
		 */
		private void updateScrollBounds(final int y) {
			if(y >= listHeight / 3) {scrollUpperBound = listHeight / 3;}
			if(y <= listHeight * 2 / 3) {scrollLowerBound = listHeight * 2 / 3;}
		}
		
		/**
		 * Gives every child normalHeight and makes it visible again. With reset set, it first
		 * reattaches the same adapter and restores the first visible position and its top offset.
		 */
		private void resetChildHeights(final boolean reset) {
			final int normal_height = normalHeight;
			int i = 0;
			int first_visible_position;
			View item;
			
			while(true) {
				item = getChildAt(i);
				
				if(item == null) {
					if(reset) {
						first_visible_position = getFirstVisiblePosition();
						int top = getChildAt(0).getTop();
						setAdapter(getAdapter());
						setSelectionFromTop(first_visible_position, top);
					
					}
					// When the children run out, a layout pass may attach more rows, so the same
					// index is tried again, and the loop ends only when it is still empty.
					layoutChildren();
					item = getChildAt(i);
					if(item == null) break;
				}
				
				final ViewGroup.LayoutParams params = item.getLayoutParams();
				params.height = normal_height;
				item.setLayoutParams(params);
				item.setVisibility(View.VISIBLE);
				i++;
			}
		}
		
		/**
		 * Opens a gap at the drop position and hides or collapses the dragged row's own view.
		 */
		private void showDropGap() {
			// The child index is counted from the first visible row, plus one when dropping below
			// the start, because the start row still holds its slot. With the first visible at 0,
			// start 2 and current 5, child 6 is expanded and child 2 collapses.
			int drop_position = currentPosition - getFirstVisiblePosition();
			if(currentPosition > startPosition) {
				drop_position++;
			}
			final int normal_height = normalHeight;
			final int expanded_height = expandedHeight;
			final View start_child = getChildAt(startPosition - getFirstVisiblePosition());
			View item;
			int height;
			int visibility;
			int i = 0;
			while(true) {
				item = getChildAt(i);
				if(item == null) break;
				visibility = View.VISIBLE;
				height = normal_height;
				// The dragged row stays in its slot but is invisible while the drop is back at its
				// origin; otherwise it shrinks to one pixel, which closes its slot.
				if(item.equals(start_child)) {
					if(currentPosition == startPosition) {
						visibility = View.INVISIBLE;
						
					} else {
						height = 1;
						
					}
					
				} else if(i == drop_position && currentPosition < getCount() - 1) {
					height = expanded_height;
					
				}
				ViewGroup.LayoutParams layout_params = item.getLayoutParams();
				layout_params.height = height;
				item.setLayoutParams(layout_params);
				item.setVisibility(visibility);
				i++;
			}
		}
		
		public boolean onTouchEvent(final MotionEvent ev) {
			// Without a listener, or without an active overlay, the list handles the touch as
			// usual.
			if(dragListener == null && dropListener == null || dragView == null) {
				return super.onTouchEvent(ev);
			}
			switch(ev.getAction()) {
				case MotionEvent.ACTION_DOWN: 
				case MotionEvent.ACTION_MOVE: {
					final int x = (int)ev.getX();
					final int y = (int)ev.getY();
					moveDragView(x, y);
					final int drop_position = getDropPosition(y);
					// A negative drop position, such as the finger below every row, leaves the
					// current position, the gap and scrolling unchanged.
					if(drop_position >= 0) {
							// The down event always reports and draws the gap, even at the start
							// position; later moves do so only when the position changes.
							if(ev.getAction() == MotionEvent.ACTION_DOWN ||
								drop_position != currentPosition) {
								if (dragListener != null) {
									dragListener.onItemDragged(currentPosition, drop_position);
								}
								currentPosition = drop_position;
								showDropGap();
							}
							// Speed grows near the edges. With listHeight 900 and bounds 300 and
							// 600, y 700 gives 4 and y 800, past the midpoint 750, gives 16; y 200
							// gives -4 and y 100, under 150, gives -16.
							int speed = 0;
							updateScrollBounds(y);
							if(y > scrollLowerBound) {
								speed = y > (listHeight + scrollLowerBound) / 2 ? 16 : 4;
							} else if(y < scrollUpperBound) {
								speed = y < scrollUpperBound / 2 ? -16 : -4;
							}
							if(speed != 0) {
								// The row at the list's middle is moved up by speed pixels, so a
								// positive speed reveals rows further down and a negative one rows
								// further up.
								int ref = pointToPosition(0, listHeight / 2);
								if(ref == INVALID_POSITION) {
									// the middle of the list may fall on a divider
									ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
								}
								View v = getChildAt(ref - getFirstVisiblePosition());
								if(v != null) {
									final int pos = v.getTop();
									setSelectionFromTop(ref, pos - speed);
								}
							}
						}	
					
					break;
					
				}
				case MotionEvent.ACTION_UP: {
					Rect r = tempRect;
					dragView.getDrawingRect(r);
					// The overlay goes first, the drop is reported only for a position inside the
					// adapter, and row heights are restored last.
					stopDrag();
						if (dropListener != null && currentPosition >= 0 && currentPosition < getCount()) {
							dropListener.onItemDropped(startPosition, currentPosition);
						}
					resetChildHeights(false);
					
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					// A cancelled gesture drops nothing, but the overlay and the row heights go
					// as they do on ACTION_UP.
					stopDrag();
					resetChildHeights(false);
					break;
				}
				
				
			}
		
			return true;
		}
		
		
		/**
		 * Any earlier overlay is removed before the new one is added, so at most one exists. The
		 * overlay is placed with the row's top at offsetY - touchOffsetY in window coordinates.
		 */
		private void startDrag(Bitmap dragbitmap, int offsetY) {
		
			stopDrag();
			dragLayoutParams = new WindowManager.LayoutParams();
			dragLayoutParams.gravity = Gravity.TOP;
			dragLayoutParams.x = 0;
			dragLayoutParams.y = offsetY - touchOffsetY + rawYOffset;
			dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dragLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			// The overlay can't take focus or touches, so the gesture keeps reaching the list
			// underneath it.
			dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			dragLayoutParams.format = PixelFormat.TRANSLUCENT;
			dragLayoutParams.windowAnimations = 0;
			Context context = getContext();
			ImageView v = new ImageView(context);
			v.setBackgroundResource(R.drawable.bg_midle_menu);
			v.setImageBitmap(dragbitmap);
			// Kept so stopDrag can recycle the bitmap once the overlay is gone.
			dragBitmap = dragbitmap;
			
			windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);				
			windowManager.addView(v, dragLayoutParams);
			dragView = v;
		
		}
		
		/**
		 * Only y is used; the overlay spans the full width at x 0.
		 */
		private void moveDragView(final int x, final int y) {
			
				dragLayoutParams.y = y - touchOffsetY + rawYOffset;
				windowManager.updateViewLayout(dragView, dragLayoutParams);
			
		}
		
		/**
		 * A second call does nothing because both references are cleared.
		 */
		private void stopDrag() {
			if(dragView != null) {
				final WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(dragView);
				dragView.setImageDrawable(null);
				dragView = null;
			}
			if(dragBitmap != null) {
				dragBitmap.recycle();
				dragBitmap = null;
			}
		}
		
		
		/**
		 * Row heights come from dimension resources, so the drag math assumes every row is
		 * normalHeight tall.
		 */
		public DraggableListview(Context context, AttributeSet attrs) {
			super(context, attrs);
			final Resources res = getResources();
			normalHeight = res.getDimensionPixelSize(R.dimen.normal_height);
			halfNormalHeight = normalHeight / 2;
			expandedHeight = res.getDimensionPixelSize(R.dimen.expanded_height);
			dragSlop = ViewConfiguration.get(context).getScaledTouchSlop();
						
		}
		
		/**
		 * With any listener set, a down on a row starts a drag at once, with no long press and no
		 * separate handle.
		 */
		public boolean onInterceptTouchEvent(final MotionEvent ev) {
			
			if(dragListener != null || dropListener != null) {
				switch(ev.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						
					int x = (int)ev.getX();
					int y = (int)ev.getY();
					int position = pointToPosition(x, y);
					
					if (position != INVALID_POSITION) 
					{	
						ViewGroup item = (ViewGroup)getChildAt(position - getFirstVisiblePosition());
						
						// touchOffsetY and rawYOffset must be set before startDrag, which uses
						// both to place the overlay.
						touchOffsetY = y - item.getTop();
						
						rawYOffset = (int)ev.getRawY() - y;
						item.setDrawingCacheEnabled(true);
						
						// The drawing cache is copied into a new bitmap that the overlay owns and
						// stopDrag recycles.
						Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
												
						startDrag(bitmap, y);
						currentPosition = position;
						startPosition = currentPosition;
						listHeight = getHeight();
						final int touchSlop = dragSlop;
						// The initial scroll zones sit at least the touch slop beyond the touch
						// point. With listHeight 900, y 100 and slop 16, the upper bound is 84 and
						// the lower bound 600.
						scrollUpperBound = Math.min(y - touchSlop, listHeight / 3);
						scrollLowerBound = Math.max(y + touchSlop, listHeight * 2 / 3);
						
						
						// The down event is not intercepted; the drag state set above is what
						// onTouchEvent reads from then on.
						return false;
					}
					break;
			   
					}
				}
			}
			return super.onInterceptTouchEvent(ev);
		}
		
		public void setDragListener(DragListener dragListener) {
			this.dragListener = dragListener;
		}
		
		public void setDropListener(DropListener dropListener) {
			this.dropListener = dropListener;
		}
		
		
		/**
		 * Called on the down event and on each change of drop position, with the previous and the
		 * new drop position.
		 */
		public interface DragListener {
			void onItemDragged(int fromPosition, int toPosition);
		}
		
		/**
		 * Called once on release, with the start position and the final drop position.
		 */
		public interface DropListener {
			void onItemDropped(int fromPosition, int toPosition);
		}
		
}
