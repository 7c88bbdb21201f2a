/*
 * Stand-in for recyclerview-animators' ScaleInAnimator (jp.wasabeef.recyclerview.animators.ScaleInAnimator): the
 * support library's DefaultItemAnimator does the item animations; on top of its fades, added items grow from
 * nothing to full size and removed items shrink to nothing over the same durations. Written from this app's calls
 * only.
 */
package jp.wasabeef.recyclerview.animators;

import android.animation.ValueAnimator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ScaleInAnimator extends DefaultItemAnimator {

    private final Map<RecyclerView.ViewHolder, ValueAnimator> mScaleAnimators =
            new HashMap<RecyclerView.ViewHolder, ValueAnimator>();

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        boolean queued = super.animateAdd(holder);
        holder.itemView.setScaleX(0f);
        holder.itemView.setScaleY(0f);
        return queued;
    }

    @Override
    public void onAddStarting(RecyclerView.ViewHolder holder) {
        startScale(holder, 0f, 1f, getAddDuration());
    }

    @Override
    public void onAddFinished(RecyclerView.ViewHolder holder) {
        endScale(holder);
    }

    @Override
    public void onRemoveStarting(RecyclerView.ViewHolder holder) {
        startScale(holder, 1f, 0f, getRemoveDuration());
    }

    @Override
    public void onRemoveFinished(RecyclerView.ViewHolder holder) {
        // the view may be reused, so it goes back to full size
        endScale(holder);
    }

    private void startScale(RecyclerView.ViewHolder holder, float from, float to, long duration) {
        cancelScale(holder);
        final View view = holder.itemView;
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue();
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
        mScaleAnimators.put(holder, animator);
        animator.start();
    }

    private void cancelScale(RecyclerView.ViewHolder holder) {
        ValueAnimator running = mScaleAnimators.remove(holder);
        if (running != null) {
            running.cancel();
        }
    }

    private void endScale(RecyclerView.ViewHolder holder) {
        cancelScale(holder);
        holder.itemView.setScaleX(1f);
        holder.itemView.setScaleY(1f);
    }
}
