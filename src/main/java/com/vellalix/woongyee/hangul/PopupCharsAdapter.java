/*
 * Lists a keyboard's keys in a RecyclerView so the user can edit each key's popup character and
 * choose long-press repeat keys. Each row shows the key label and its popupCharacters. A tap opens
 * a one-character edit dialog, and a long press on a jamo key opens the repeat-key dialog. Both
 * dialogs change the Key objects in the constructor's list directly and then pass the whole list
 * to OnKeysChangedListener, which must be set before any dialog is confirmed.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PopupCharsAdapter extends RecyclerView.Adapter
{
    private static final String TAG = "PopupCharsAdapter";
    /**
     * Kept as the list the caller passed in, so the dialog edits land in the caller's Key objects.
     */
    private List<Keyboard.Key> keys;

    public interface OnKeysChangedListener {
        void onKeysChanged(List<Keyboard.Key> keys);
    }

    private OnKeysChangedListener listener;

    public PopupCharsAdapter(final List<Keyboard.Key> keys) {
        this.keys = keys;
    }

    // 현재 유저가 지정한 반복 자판 항목들의 수를 리턴한다.
    private int countRepeatKeys(List<Keyboard.Key> keysArray) {
        int keysCount = 0;
        for (Keyboard.Key key : keysArray) {
            if(key.stickyFlag)
                ++keysCount;
        }
        return keysCount;
    }

    /**
     * label is the current popup text, shown for editing. The input is cut to one character, and
     * an empty result stores null, so the row then shows nothing.
     */
    private void showEditLabelDialog(final Context context, final CharSequence label, final int position){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("어깨글자 수정");

        final EditText input = new EditText(context);
        input.setText(label);

        builder.setView(input);
        input.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(1)
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface di, int i){
                String newLabel = input.getText().toString();
                keys.get(position).popupCharacters = TextUtils.isEmpty(newLabel) ? null : newLabel;
                notifyItemChanged(position);
                PopupCharsAdapter.this.listener.onKeysChanged(keys);
            }
        });

        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    // 반복키 지정 또는 해제 다이얼로그를 띄운다.
    private void showRepeatKeyDialog(final Context context, final Keyboard.Key key, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("길게 눌러 반복 입력 키 수정");

        if(!key.stickyFlag){
            // 반복키는 최대 5개까지만 지정할 수 있다.
            if (countRepeatKeys(keys) >= 5) {
                // 추가중단.
                Toast.makeText(context, "반복키 추가는 5개까지만 가능합니다.", Toast.LENGTH_SHORT)
                        .show();
                return;
            } else {
                builder.setPositiveButton("반복키에 추가", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Adding also clears the popup, matching how KoreanKeyboard treats repeat
                        // keys on load. Removing does not restore the popup.
                        key.stickyFlag = true;
                        key.popupCharacters = null;
                        key.popupResId = 0;
                        notifyItemChanged(position);
                        PopupCharsAdapter.this.listener.onKeysChanged(keys);
                    }
                });
            }
        }


        // 반복키 지정 상태를 없애 반복기능을 삭제한다.
        if (key.stickyFlag) {
            builder.setNeutralButton("반복기능 제거",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            key.stickyFlag = false;
                            notifyItemChanged(position);
                            PopupCharsAdapter.this.listener.onKeysChanged(keys);
                        }
                    });
        }
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
    return createKeyViewHolder(viewGroup,viewType);
    }

    public KeyViewHolder createKeyViewHolder(final ViewGroup viewGroup, final int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.popup_characters_setting_item, viewGroup, false);
        return new KeyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindKeyViewHolder((KeyViewHolder) holder, position);
    }

    public void setListener(final OnKeysChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Listeners are set or cleared on every bind because recycled holders keep those of an earlier
     * row. The tap handler captures the popup text and position at bind time.
     */
    public void bindKeyViewHolder(final KeyViewHolder keyViewHolder, final int position) {
        final Keyboard.Key key = keys.get(position);
        final CharSequence label = key.label;
        final CharSequence popupChars = key.popupCharacters;
        keyViewHolder.keyLabel.setText(label);
        keyViewHolder.popupCharsLabel.setText(popupChars);


        // modifier, stickFlag가 활성화 된 항목은 popup label지정이 불가능하므로 회색으로 처리한다.
        if (key.modifier || key.stickyFlag) {
            keyViewHolder.cardView.setCardBackgroundColor(Color.LTGRAY);
            keyViewHolder.cardView.setOnClickListener(null);
        } else {
            keyViewHolder.cardView.setCardBackgroundColor(Color.WHITE);
            keyViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditLabelDialog(view.getContext(), popupChars, position);
                }
            });
        }

        keyViewHolder.cardView.setOnLongClickListener(null);
        if (12593 <= key.getCode() && key.getCode() <= 12643) { // "ㄱ" ~ "ㅣ"
            if (!key.modifier) { // modifier가 아닐 경우.
                // Repeat keys stay long-clickable so their repeat setting can be removed; only
                // modifiers are left out.
                keyViewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // With the repeat feature off, the long press only shows a toast but is
                        // still consumed.
                        if (!KerKeyboardService.useLongpressRepeat) {
                            Toast.makeText(view.getContext(), "반복키를 사용하려면 반복키 기능을 먼저 켜세요.", Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        showRepeatKeyDialog(view.getContext(), key, position);

                        return true;
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return keys.size();
    }

    public class KeyViewHolder extends RecyclerView.ViewHolder {

        TextView keyLabel;
        TextView popupCharsLabel;
        CardView cardView;

        public KeyViewHolder(final View itemView) {
            super(itemView);
            keyLabel = itemView.findViewById(R.id.popup_characters_setting_key_label);
            popupCharsLabel = itemView.findViewById(R.id.popup_characters_setting_popup_characters);
            cardView = itemView.findViewById(R.id.popup_characters_setting_cardview);
        }

    }
}
