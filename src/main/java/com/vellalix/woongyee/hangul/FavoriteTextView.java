/*
 * Shows the favorite text snippets from KerKeyboardService in a two-column grid, with edit,
 * time-stamp and close buttons, sized to match the keyboard. Each of the three buttons sends
 * -10002 through the keyboard listener. Edit then opens FavoriteTextSettingsActivity, and time
 * stamp first sends -9 as both press and key. setOnKeyboardActionListener must come after
 * inflation, because it passes the listener to the adapter created in onFinishInflate.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FavoriteTextView extends LinearLayout {

    private ImageButton editButton;
    private ImageButton timeStampButton;
    private ImageButton closeButton;
    private RecyclerView recyclerView;

    private PopupFavoriteAdapter adapter;
    private KeyboardBaseView.OnKeyboardActionListener listener;

    public FavoriteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        int paddingSide =
                DimensionUtils.dpToPx(getResources(), 10.0F);
        setPadding(paddingSide, 0, paddingSide, 0);

        recyclerView =
                findViewById(R.id.favorite_text_recycler_view);

        GridLayoutManager layoutManager =
                new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives the service's list as it is at inflation time.
        adapter = new PopupFavoriteAdapter(getContext(), KerKeyboardService.favoriteTexts);
        recyclerView.setAdapter(adapter);


        editButton = findViewById(R.id.favorite_text_edit);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKey(-10002, null);
                Intent intent = new Intent();
                intent.setClass(getContext(), FavoriteTextSettingsActivity.class);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        timeStampButton = findViewById(R.id.favorite_text_time_stamp);
        timeStampButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPress(-9);
                listener.onKey(-9, null);
                listener.onKey(-10002, null);
            }
        });

        closeButton = findViewById(R.id.favorite_text_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKey(-10002, null);
            }
        });
    }

    /**
     * Fixes the width to favorite_text_view_width and the height to the keyboard height plus the
     * service's top and bottom padding. The list gets that height minus one menu bar and one
     * divider; e.g. 700 + 10 + 10 = 720 px, and with a 48 px bar and a 1 px divider the list gets
     * 671 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float menuBarHeight =
                getResources().getDimension(R.dimen.favorite_text_menu_bar_height);
        float dividerHeight =
                getResources().getDimension(R.dimen.divider_height);
        float adjustHeight = menuBarHeight + dividerHeight;

        int width =
                getResources().getDimensionPixelOffset(R.dimen.favorite_text_view_width);

        int keyboardHeight = DimensionUtils.getKeyboardHeight(getResources());
        int desiredHeight = keyboardHeight + KerKeyboardService.paddingTop + KerKeyboardService.paddingBottom;

        setMeasuredDimension(width, desiredHeight);

        // Guards against measuring before onFinishInflate has assigned recyclerView.
        if (recyclerView != null) {
            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            params.height = desiredHeight - Math.round(adjustHeight);
            recyclerView.setLayoutParams(params);
        }
    }

    /**
     * adapter is created in onFinishInflate, so calling this earlier fails on a null adapter.
     */
    public void setOnKeyboardActionListener(KeyboardBaseView.OnKeyboardActionListener listener) {
        this.listener = listener;

        adapter.setListener(listener);
    }
}
