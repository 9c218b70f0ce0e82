/*
 * Makes a view draggable sideways and dismisses it when the drag passes half its width or ends in
 * a fling in the drag's direction. Dismissal slides the view off, fades it, shrinks its height and
 * then reports through DismissCallback. onTouch carries state across one gesture: DOWN records the
 * start point and creates a VelocityTracker only if canDismiss allows it. MOVE decides when the
 * gesture becomes a swipe, then moves and fades the view. UP and CANCEL choose between dismissing
 * and snapping back, then clear all tracking state.
 */
package com.hp.apmagent.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.hp.util.Logger;

/**
 * A {@link View.OnTouchListener} that lets a view be swiped horizontally to dismiss it.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener
{
    private static String TAG = SwipeDismissTouchListener.class.getSimpleName();

	// Cached ViewConfiguration and system-wide constant values
	private int touchSlop;
	private int minFlingVelocity;

	private int maxFlingVelocity;

	private long animationDuration;

	// Fixed properties
	private View view;

	private SwipeDismissTouchListener.DismissCallback callback;

	private int viewWidth = 1 ;
	// 1 and not 0 to prevent dividing by zero

	private Object token;

	/**
	 * Raw screen coordinates of the DOWN event; the deltas in MOVE and UP are measured from them.
	 */
	private float downX;

	private float downY;

	private boolean swiping;

	/**
	 * Plus or minus touchSlop, matching the drag direction, and subtracted from the drag so the
	 * view does not jump by the slop distance when the swipe starts.
	 */
	private int swipingSlop;

	/**
	 * Non-null only from a DOWN for which canDismiss returned true until the next UP or CANCEL;
	 * every branch checks it before use.
	 */
	private VelocityTracker velocityTracker;

	/**
	 * Last horizontal drag distance, applied to each incoming event's location and reset to 0 when
	 * the gesture ends.
	 */
	private float translation;

    public interface DismissCallback
    {
		/**
		 * Called to determine whether the view can be dismissed.
		 */
		boolean canDismiss(Object token);

		/**
		 * Called when the user has indicated they she would like to dismiss the view.
		 * 
		 * @param view
		 *            The originating {@link View} to be dismissed.
		 * @param token
		 *            The optional token passed to this object's constructor.
		 */
		void onDismiss(View view, Object token);
	}

	/**
	 * Constructs a new swipe-to-dismiss touch listener for the given view.
	 * 
	 * @param view
	 *            The view to make dismissable.
	 * @param token
	 *            An optional token/cookie object to be passed through to the callback.
	 * @param callback
	 *            The callback to trigger when the user has indicated that she would like to dismiss this view.
	 */
	public SwipeDismissTouchListener(View view, Object token, SwipeDismissTouchListener.DismissCallback callback)
    {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		animationDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.view = view;
		this.token = token;
		this.callback = callback;
	}

	/**
	 * Shrinks the layout height from the current height to 1 pixel, then calls onDismiss. After
	 * the callback it restores alpha, translation and the original height.
	 */
	private void animateHeightCollapse()
    {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		final int originalHeight = view.getHeight();

		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
            {
				callback.onDismiss(view, token);
				// Reset view presentation
				view.setAlpha(1f);
				view.setTranslationX(0);
				lp.height = originalHeight;
				view.setLayoutParams(lp);
			}
		});

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				view.setLayoutParams(lp);
			}
		});

		animator.start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
    {
		boolean consumed = true ;
        event.offsetLocation(translation, 0);
        // Re-reads the width while it is still below 2, which covers events that arrive before the
        // view has a measured width.
        if (viewWidth < 2)
        {
			viewWidth = view.getWidth();
		}
		Logger.log(TAG, "mViewWidth: " + viewWidth);

		switch (event.getActionMasked())
        {
			case MotionEvent.ACTION_DOWN:
			{
				Logger.log(TAG, "Action is DOWN");

				// Remember fingers initial 'DOWN' touch position
				downX = event.getRawX();
				downY = event.getRawY();

				// With no tracker, the MOVE, UP and CANCEL branches all return false for the rest
				// of this gesture.
				if (callback.canDismiss(token))
                {
					// Now that the mouse was pressed we start tracking its velocity
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					Logger.log(TAG, "mVelocityTracker: " + velocityTracker);
				}
				// Not consumed, so the view's own press and click handling see it too
				return false;
			}

			case MotionEvent.ACTION_UP:
			{
				// User just stopped touching the view, 'UP'
				final boolean dismiss;
				final boolean dismissRight;

				Logger.log(TAG, "Action is UP");

				if (velocityTracker == null)
                {
					// We do not want to consume this touch event & all following
					return false;
				}

				final float deltaX = event.getRawX() - downX;
				Logger.log(TAG, "deltaX: " + deltaX);

				// Make sure also this delta translation is consumed
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);

				final float velocityX = velocityTracker.getXVelocity();
				final float absVelocityX = Math.abs(velocityX);
				final float absVelocityY = Math.abs(velocityTracker.getYVelocity());

                // if half of the view was swiped, the swipe is committed
                if (Math.abs(deltaX) > (viewWidth / 2) && swiping)
                {
					dismiss = true;
					dismissRight = deltaX > 0 ? true : false ;
				}

				else if ((minFlingVelocity <= absVelocityX) && (absVelocityX <= maxFlingVelocity) && (absVelocityY < absVelocityX)
						&& (absVelocityY < absVelocityX) && swiping)
				{
					// A fast enough fling dismisses only if it goes the same way as the drag
					dismiss = ((velocityX < 0) == (deltaX < 0));
					// Example: a drag of +60 pixels ending in a mostly horizontal fling of +900
					// pixels per second, inside the fling limits, dismisses to the right. A fling
					// of -900 after the same drag fails the sign check above.
					dismissRight = velocityTracker.getXVelocity() > 0;
				}

                else
                {
					dismiss = false;
					dismissRight = false ;
				}

				// Check if swipe is significant enough to be deemed a dismissal and do the honors...
				if (dismiss)
                {
					// Dismiss
                    view.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0).setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    animateHeightCollapse();
                                }
                            });
                }

                else if (swiping)
                {
					// Cancel if under critical point
					// Snap back
                    view.animate().translationX(0).alpha(1).setDuration(animationDuration)
                            .setListener(null);
				}

				// Tracking state is reset below
				consumed = false ;
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			{
				Logger.log(TAG, "Action is CANCEL");

				if (velocityTracker == null)
                {
					// We do not want to consume this touch event & all following
					return false;
				}

                // snap back and stop tracking touch
                view.animate().translationX(0).alpha(1).setDuration(animationDuration).setListener(null);

				// Returning false also runs the reset below, even if no swipe had started.
				consumed = false ;
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				Logger.log(TAG, "Action is MOVE");

				// User is in the middle of a swipe (no finger-lift)
				if (velocityTracker == null)
                {
					// We do not want to consume this touch event & all following
					return false;
				}

				velocityTracker.addMovement(event);

				float deltaX = event.getRawX() - downX;
				float deltaY = event.getRawY() - downY;

				// The gesture becomes a swipe once the horizontal drag exceeds touchSlop and the
				// vertical drag is under half of it. With a slop of 16, a move of 30 across and 10
				// down qualifies (10 < 15), while 30 across and 20 down does not.
				if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2)
                {
					// User has moved beyond threshold & most struggle indicates to be swipe
					Logger.log(TAG, "MOVE: user is swiping");
					swiping = true ;

					// Assign depending on which direction is positive
					swipingSlop = deltaX > 0.0f ? touchSlop : -touchSlop ;

					Logger.log(TAG, "mSwipingSlop: " + swipingSlop);

					// Disallow parent to handle any touch events, including this
					view.getParent().requestDisallowInterceptTouchEvent(true);

					// Cancel the view's own touch handling
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					// The copied event keeps the pointer index, so the view drops its own handling
					// of this gesture while the listener takes it over.
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					view.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}

                // Until the swipe starts, moves go to the view and its parent while tracking
                // continues.
                if (swiping)
                {
					translation = deltaX ;
					// With swipingSlop 16, a drag of +30 offsets the view by 14 pixels.
					view.setTranslationX(deltaX - swipingSlop);
					// Fade the item out depending on how far the user have slided horizontally
					view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
					// The fade above reaches 0 at half the width; with a width of 400, a drag of
					// 100 gives alpha 0.5.
					consumed = true ;
					break;
				}

				// We did not consume the event, give it to the parent
				return false;
			}

			// Other actions, such as a second pointer going down, return false without touching
			// the tracking state.
			default:
				// We do not consume the event
				return false;
		}

		// Only UP and CANCEL reach here with consumed false, and both have already returned early
		// for a null tracker, so recycle always has a tracker.
		if (!consumed)
        {
			velocityTracker.recycle();
			velocityTracker = null;
			translation = 0f;
			downX = 0f;
			downY = 0f;
			swiping = false ;
		}

		return consumed ;
	}

}
