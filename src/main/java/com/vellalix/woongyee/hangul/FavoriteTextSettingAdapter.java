/*
 * Backs the settings list of quick phrases, where each row shows one string from the shared items
 * list. Tapping a row's text opens an edit dialog, and its delete button opens a confirm dialog. A
 * public add entry and moveItem, driven by drag callbacks, also change the list. Every confirmed
 * change edits items in place, tells RecyclerView what changed, then hands the whole list to the
 * OnItemsChangedListener, so setOnItemsChangedListener has to be called before any dialog is
 * confirmed or any row moved.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

//빠른 상용구 목록을 표시하기위한 RecyclerView와 연결된 adapter 클래스
public class FavoriteTextSettingAdapter extends RecyclerView.Adapter {

    private static final String TAG = "FavoriteTextSettingAdapter";
    /**
     * Held by reference: every add, set, remove and move changes the list the constructor was
     * given, and that same object is what the listener receives.
     */
    private List<String> items;
    private OnItemsChangedListener listener;

    /**
     * Implementers get the list object the adapter edits, already in its new order, after each
     * add, edit, delete or move.
     */
    public interface OnItemsChangedListener {
        void onItemsChanged(List<String> items);
    }

    public class FavoriteTextSettingViewHolder extends RecyclerView.ViewHolder {
        CardView card; // 빠른 상용구 항목의 layout
        TextView text; // 빠른 상용구 항목의 TextView
        ImageButton deleteButton; // 빠른 상용구 항목의 삭제 버튼

        public FavoriteTextSettingViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.favorite_text_setting_card_item_text);
            card = view.findViewById(R.id.favorite_text_setting_card_item);
            deleteButton = view.findViewById(R.id.favorite_text_setting_delete_button);
        }
    }

    public FavoriteTextSettingAdapter (List<String> items) {
        this.items = items;
    }

    /**
     * The position is the row's own when it was tapped.
     */
    private void showDeleteDialog(Context context, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("상용구 삭제");
        builder.setMessage("이 상용구를 삭제하시겠습니까?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 빠른 상용구를 삭제하고 ui를 업데이트한 뒤 리스너에 알림
                items.remove(position);
                notifyItemRemoved(position);
                // The full refresh rebinds the remaining rows.
                notifyDataSetChanged();
                listener.onItemsChanged(items);
            }
        });

        // Cancel has no listener, so the dialog just closes and items stays as it was; the edit
        // and add dialogs behave the same way.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }
    private void showEditDialog(Context context, String originalString, int position) { // 수정 이벤트가 발생할때 작동하는 메소드
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("상용구 수정");
        // The field starts with the row's current text, so confirming without typing writes the
        // same string back to the same index.
        final EditText editText = new EditText(context);
        editText.setText(originalString);

        builder.setView(editText);
        editText.setFilters(new InputFilter[]{ // 상용구 길이 제한
                new InputFilter.LengthFilter(100)
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 빠른 상용구를 변경하여 ui를 업데이트한 뒤 리스너에 알림
                items.set(position, editText.getText().toString());
                notifyDataSetChanged();
                listener.onItemsChanged(items);
            }
        });

        builder.setNegativeButton(android.R.string.no, null);
        builder.show();

    }

    private void showAddDialog(Context context) { // 추가 이벤트가 발생할때 작동하는 메소드
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("상용구 추가");
        // Nothing checks the entered text, so confirming an empty field appends an empty string as
        // a new last row.
        final EditText editText = new EditText(context);
        builder.setView(editText);
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(100)
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 빠른 상용구를 추가하여 ui를 업데이트한 뒤 리스너에 알림
                items.add(editText.getText().toString());
                notifyDataSetChanged();
                listener.onItemsChanged(items);
            }
        });

        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    // 빠른 상용구 ui 설정 layout과 class 선언
    public FavoriteTextSettingViewHolder inflateViewHolder (ViewGroup viewGroup, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // parameters but leaves attaching it to RecyclerView.
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.favorite_text_setting_item, viewGroup, false);
        return new FavoriteTextSettingViewHolder(view);
    }

    /**
     * Public entry to the add flow; a confirmed phrase is always appended at the end of the list.
     */
    public void openAddDialog(Context context) {
        showAddDialog(context);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FavoriteTextSettingViewHolder)holder, position);
    }

    public void setOnItemsChangedListener(OnItemsChangedListener listener) {
        this.listener = listener;
    }

    public void bindItem(FavoriteTextSettingViewHolder holder, int position) {
        // Both click listeners are replaced on each bind, so a recycled holder never acts for the
        // row it showed before.
        holder.text.setText(items.get(position));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                // The edit dialog starts from the text shown on screen rather than re-reading
                // items.
                String originalString = holder.text.getText().toString();
                // The position is read when the click happens, not captured at bind time, so a row
                // that moved after binding edits the entry now at its index.
                showEditDialog(context, originalString, holder.getAdapterPosition());
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                showDeleteDialog(context, holder.getAdapterPosition());
            }
        });
    }
    public int getItemCount() {
        return items.size();
    }
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    /**
     * Called for each drag step; removing first and then inserting at toPosition lands the item
     * there. For example, [A, B, C, D] moved from 0 to 2 becomes [B, C, D] after the remove and
     * [B, C, A, D] after the add.
     */
    public void moveItem(int fromPosition, int toPosition) {
        // The item moves to the target's place, as notifyItemMoved shows it, also when a fast drag
        // passes more than one row.
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // 바뀐 순서를 리스너에 전달
        listener.onItemsChanged(items);
    }

}
