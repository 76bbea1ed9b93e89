/*
 * Shows the saved quick phrases as tappable cards in the keyboard's popup and types a phrase when
 * its card is tapped. Each bind styles the card from the static theme values on KerKeyboardService
 * and sets the phrase text. It also installs a click handler that sends the phrase through the
 * OnKeyboardActionListener from setListener, which must be set before any card is tapped.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

//빠른 상용구를 사용하기 위한 RecyclerView와 연결된 adapter 클래스
public class PopupFavoriteAdapter extends RecyclerView.Adapter {

    private List<String> items;
    private KeyboardBaseView.OnKeyboardActionListener listener;
    private Context context;
    private RecyclerView recyclerView;

    public class PopupFavoriteViewHolder extends RecyclerView.ViewHolder {
        TextView text; // 빠른 상용구 항목 text
        CardView card; // 빠른 상용구 항목 layout
        public PopupFavoriteViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.cardview_text);
            card = view.findViewById(R.id.cardview_item);
        }
    }

    public PopupFavoriteAdapter (Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }
    /**
     * keyboardTheme is read on every bind, so a theme change shows on rows as they are rebound.
     * Any value other than the two named themes gets the dark colors.
     */
    private void applyTheme(PopupFavoriteViewHolder holder) {
        if (KerKeyboardService.keyboardTheme.equals("whiteTheme")) { // 흰색바탕 테마의 UI 변경
            // ColorStateList takes the first state set that matches, and the empty set matches
            // anything. The pressed entry therefore has to come first, or the pressed color would
            // never show.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[] {
                            ContextCompat.getColor(context, R.color.white_theme_btn_pressed),
                            ContextCompat.getColor(context, R.color.white_theme_btn_normal)
                    }
            );
            holder.card.setCardBackgroundColor(colorStateList);
            holder.text.setTextColor(ContextCompat.getColor(context, R.color.white_theme_text));
        }
        else if (KerKeyboardService.keyboardTheme.equals("userTheme")) { // 사용자가 정의한 테마의 버튼 색 변경
            // The stored values are hex color digits without the leading mark, since it is
            // prepended below. Index 2 gives the card background, 13 the pressed background and 4
            // the text color.
            String colorBackground = KerKeyboardService.userThemeValues[2];
            String colorPressed = KerKeyboardService.userThemeValues[13];
            String colorCharacter = KerKeyboardService.userThemeValues[4];

            // Color.parseColor throws IllegalArgumentException if a stored value is not a valid
            // color string.
            int colorBackgroundInt = Color.parseColor("#".concat(colorBackground));
            int colorPressedInt = Color.parseColor("#".concat(colorPressed));
            int colorCharacterInt = Color.parseColor("#".concat(colorCharacter));

            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[] {
                            colorPressedInt,
                            colorBackgroundInt
                    }
            );
            holder.card.setCardBackgroundColor(colorStateList);
            holder.text.setTextColor(colorCharacterInt);
            return;
        }
        else { // 기본값으로, 검은색바탕 테마의 버튼 색 변경
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{},
                    },
                    new int[] {
                            ContextCompat.getColor(context, R.color.black_theme_btn_pressed),
                            ContextCompat.getColor(context, R.color.black_theme_btn_normal)
                    }
            );
            holder.card.setCardBackgroundColor(colorStateList);
            holder.text.setTextColor(ContextCompat.getColor(context, R.color.black_theme_text));
        }
    }

    public PopupFavoriteViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.favorite_text_item, null);
        return new PopupFavoriteViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PopupFavoriteViewHolder)holder, position);
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }
    public void bindItem(PopupFavoriteViewHolder holder, int position) {
        // Captured as a final local so the click handler types the text this row was bound with.
        final String item = items.get(position);
        applyTheme(holder);
        holder.text.setText(item);
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap sends three calls in this order: a press with code -13, the phrase
                // itself, then key code -10002 with no codes array.
                listener.onPress(-13);
                listener.onText(item); // 해당 아이템의 text를 입력
                listener.onKey(-10002, null);
            }
        });
    }
    /**
     * Must be called before the first tap, because the click handler calls the listener directly.
     */
    public void setListener(KeyboardBaseView.OnKeyboardActionListener listener) {
        this.listener = listener;
    }

    public int getItemCount() {
        return items.size();
    }
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }
}
