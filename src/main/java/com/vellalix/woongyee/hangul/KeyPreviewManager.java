/*
 * Shows and hides the floating previews above pressed keys of a KeyboardBaseView, pooling preview
 * views so each is inflated once and then reused. showPreviewAt obtains a view (the key's active
 * one, a recycled one or a new one added to the container), binds and places it above the key,
 * then shows it directly or through a show animator. activePreviews maps keys to visible views and
 * recycledViews holds hidden ones; dismiss moves a view from the first to the second, either at
 * once or after a hide animation. With animation, each view's tag carries a PreviewAnimators pair
 * that obtainView and dismiss cancel or play.
 */
package com.vellalix.woongyee.hangul;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.vellalix.woongyee.hangul.Keyboard.Key;

import java.util.ArrayDeque;
import java.util.HashMap;

public final class KeyPreviewManager {

    private static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();

    private static String TAG = "KeyPreviewManager";

    private final KeyboardBaseView keyboardView;

    private int showAnimatorRes;
    private int hideAnimatorRes;

    private int verticalOffset;
    private int previewHeight;

    /**
     * Views here stay attached to their container but are invisible; obtainView takes them from
     * the head.
     */
    private final ArrayDeque<KeyPreviewView> recycledViews = new ArrayDeque<>();
    /**
     * Holds at most one view per key. A key is entered only when its view becomes visible, which
     * with animation happens when the show animator starts.
     */
    public final HashMap<Key, KeyPreviewView> activePreviews = new HashMap<>();

    public KeyPreviewManager(KeyboardBaseView keyboardView) {
        this.keyboardView = keyboardView;

        // Only attributes present in the style are returned, so any that is absent leaves its
        // field at 0.
        TypedArray typedArray = keyboardView.getContext().obtainStyledAttributes(R.style.KeyPreviewView, R.styleable.KeyPreviewView);
        int attrCount = typedArray.getIndexCount();

        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);

            // Each case is an index into the styleable array and maps to one field.
            switch (attr) {
                case 0:
                    hideAnimatorRes = typedArray.getResourceId(attr, 0);
                    break;
                case 1:
                    previewHeight = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case 2:
                    verticalOffset = typedArray.getDimensionPixelOffset(attr, 0);
                    break;
                case 3:
                    showAnimatorRes = typedArray.getResourceId(attr, 0);
                    break;
            }
        }
        // The TypedArray must be recycled once reading is done.
        typedArray.recycle();
    }

    /**
     * An icon preview shows the key's own icon if it has one, otherwise its preview icon, as the
     * bottom drawable with no text. Otherwise the drawable is cleared and the label, transformed
     * by the keyboard view, becomes the text. Setting text to null clears text left over on a
     * reused view.
     */
    private KeyPreviewView bindPreview(Key key, KeyPreviewView previewView) {
        String text = null;
        if (key.previewIcon != null) {
            previewView.setCompoundDrawables(null, null, null, key.icon != null ? key.icon : key.previewIcon);
        } else {
            previewView.setCompoundDrawables(null, null, null, null);
            if (key.label != null) {
                text = this.keyboardView.transformKeyLabel(key.label).toString();
            }
        }
        previewView.setText(text);
        return previewView;
    }

    /**
     * Creates a "dismiss" animator given a specified key and key
     * preview view.
     * @param hitKey
     *         key to dismiss
     * @param preview
     *         associated preview view to dismiss
     * @return A non-null animator.
     */
    private Animator createHideAnimator(final Key hitKey, final KeyPreviewView preview) {
        Animator dismissAnimator = loadHideAnimator(preview);
        dismissAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishing the hide recycles the view through the non-animated path of dismiss.
                KeyPreviewManager.this.dismiss(hitKey, false);
            }
        });
        return dismissAnimator;
    }

    /**
     * Creates a "show" animator.
     * @param hitKey
     *         key associated with preview view
     * @param preview
     *         associated preview view to present
     * @return A non-null animator.
     */
    public Animator createShowAnimator(final Key hitKey, final KeyPreviewView preview) {
        Animator showAnimator = loadShowAnimator(preview);
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The key enters activePreviews and its view becomes visible only when the show
                // begins.
                showPreview(hitKey, preview, false);
            }
        });
        return showAnimator;
    }

    public KeyPreviewView obtainView(Key hitKey, ViewGroup container) {
        KeyPreviewView view;
        // Try reusing the active preview, if it exists.
        if ((view = this.activePreviews.remove(hitKey)) != null) {
            // Its animators belong to the earlier show, so a stale hide can't dismiss this one.
            if (view.getTag() instanceof PreviewAnimators) {
                ((PreviewAnimators) view.getTag()).cancel();
            }
            return view;
        }
        // Try reusing the next recycled view.
        if ((view = this.recycledViews.poll()) != null) {
            return view;
        }
        // We failed. Create a new view.
        KeyPreviewView newView = (KeyPreviewView) LayoutInflater.from(this.keyboardView.getContext()).inflate(R.layout.key_preview, null);

        // Only a newly inflated view is added to the container; reused views are already in it.
        container.addView(newView, KeyboardLayoutUtils.newLayoutParams(container, 0, 0));
        return newView;
    }

    /**
     * Dismisses the preview view for the given key.
     *
     * @param hitKey
     *            which preview should be dismissed
     */
    public void dismiss(Key hitKey, boolean withAnimation) {
        KeyPreviewView previewView;
        if (hitKey == null)
            return;

        previewView = this.activePreviews.get(hitKey);
        if (previewView == null) {
            return;
        }

        Object tag = previewView.getTag();
        // With animation, the view stays in activePreviews until the hide ends and its listener
        // calls back with withAnimation false.
        if (withAnimation && (tag instanceof PreviewAnimators)) {
            ((PreviewAnimators) tag).playHide();
        } else {
            // Removing the key before cancelling matters: a cancelled hide still ends and calls
            // dismiss again, which finds no entry and returns, so the view is recycled only once.
            this.activePreviews.remove(hitKey);
            if (tag instanceof PreviewAnimators) {
                ((PreviewAnimators) tag).cancel();
            }

            // Clearing the tag keeps old animators from being found when the view is reused.
            previewView.setTag(null);
            previewView.setVisibility(View.INVISIBLE);
            this.recycledViews.add(previewView);
        }
    }

    private void layoutPreview(Key key, KeyPreviewView previewView, int[] locationInWindow) {
        KeyPreviewView tempView = bindPreview(key, previewView);
        tempView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The preview is never narrower than the key plus its horizontal padding; for example, key
        // width 100, padding 10 and 10, and measured width 90 give 120.
        int width = Math.max(
                tempView.getMeasuredWidth(),
                key.width + tempView.getPaddingLeft() + tempView.getPaddingRight()
        );
        int height = this.previewHeight;
        ViewGroup.LayoutParams layoutParams = tempView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        // Subtracting paddingLeft lines up the preview's content edge with the key's left edge.
        int x = key.keyX - tempView.getPaddingLeft() + keyboardView.paddingLeft;
        // The preview's bottom sits verticalOffset pixels above the key's top; for example, keyY
        // 200, height 80, offset 10 and paddingTop 5 give y 115.
        int y = key.keyY - height - this.verticalOffset + keyboardView.paddingTop;

        // The caller's array is overwritten with the keyboard view's window position, which turns
        // key coordinates into window coordinates.
        keyboardView.getLocationInWindow(locationInWindow);
        KeyboardLayoutUtils.placeViewAt(tempView, x + locationInWindow[0], y + locationInWindow[1], width, height);
        // A bottom-centre pivot makes scale animations grow out of the key.
        tempView.setPivotX(width / 2.0f);
        tempView.setPivotY(height);
    }

    private Animator loadHideAnimator(View view) {
        Animator animator = AnimatorInflater.loadAnimator(view.getContext(), hideAnimatorRes);
        animator.setTarget(view);
        animator.setInterpolator(ACCELERATE_INTERPOLATOR);
        // The hide duration is overridden only when the service setting is on; the show animator
        // always keeps the resource's duration.
        if (KerKeyboardService.keyPreviewAnimationOn) {
            animator.setDuration(KerKeyboardService.keyPreviewAnimationTimeout);
        }
        return animator;
    }

    private Animator loadShowAnimator(View view) {
        Animator animator = AnimatorInflater.loadAnimator(view.getContext(), this.showAnimatorRes);
        animator.setTarget(view);
        animator.setInterpolator(DECELERATE_INTERPOLATOR);
        return animator;
    }

    private void showPreview(Key key, KeyPreviewView preview, boolean withAnimation) {
        // Without animation the view appears at once. With animation, visibility and registration
        // wait for the show animator's start listener, and the tag stores the pair for later
        // cancel or hide.
        if (!withAnimation) {
            preview.setVisibility(View.VISIBLE);
            this.activePreviews.put(key, preview);
        }
        else {
            Animator showAnimator = createShowAnimator(key, preview);
            Animator dismissAnimator = createHideAnimator(key, preview);
            PreviewAnimators animators = new PreviewAnimators(showAnimator, dismissAnimator);
            preview.setTag(animators);
            animators.playShow();
        }
    }

    public void showPreviewAt(Key key, int[] locationInWindow, ViewGroup container, boolean withAnimation) {
      // The view is obtained first, then laid out, then shown, so binding and placement are done
      // before it becomes visible.
      KeyPreviewView preview = obtainView(key, container);

      layoutPreview(key, preview, locationInWindow);
      showPreview(key, preview, withAnimation);
    }

    /**
     * Pairs a preview's show and hide animators; it listens on the show animator only after
     * playHide registers it.
     */
    private static class PreviewAnimators extends AnimatorListenerAdapter {

        private final Animator showAnimator;
        private final Animator hideAnimator;

        public PreviewAnimators(Animator show, Animator hide) {
            this.showAnimator = show;
            this.hideAnimator = hide;
        }

        public void playShow() {
            showAnimator.start();
        }

        public void playHide() {
            // A hide asked for during a running show is deferred: this object listens for the
            // show's end and starts the hide then.
            if (showAnimator.isRunning()) {
                showAnimator.addListener(this);
            } else {
                hideAnimator.start();
            }
        }

        public void cancel() {
            // Show first: its end may start a waiting hide, which the second cancel then stops.
            showAnimator.cancel();
            hideAnimator.cancel();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            hideAnimator.start();
        }
    }

}
