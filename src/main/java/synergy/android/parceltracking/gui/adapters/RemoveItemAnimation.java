/*
 * Plays a view animation loaded from a resource on one view and runs an optional callback when it
 * ends. Callers chain setAnimation and onFinish, then call start.
 */
package synergy.android.parceltracking.gui.adapters;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class RemoveItemAnimation {
    private final View itemView;

    /**
     * This is the animation resource id that start loads; it must be set through setAnimation
     * before start is called.
     */
    private int animationResId;
    private Runnable onFinish;

    public RemoveItemAnimation(View item) {
        this.itemView = item;
    }

    public RemoveItemAnimation setAnimation(int id) {
        animationResId = id;
        return this;
    }

    public RemoveItemAnimation onFinish(Runnable runnable) {
        onFinish = runnable;
        return this;
    }

    public void start() {
        Animation anim = AnimationUtils.loadAnimation(itemView.getContext(), animationResId);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // onFinish is optional; when it is null, the end of the animation triggers
                // nothing.
                if (onFinish != null) {
                    onFinish.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        itemView.startAnimation(anim);
    }
}
