package com.vellalix.woongyee.hangul;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

// 빠른 상용구 목록간 순서를 이동하기 위해 touch 이벤트를 관리하는 callback 클래스
public class FavoriteTextTouchCallback extends ItemTouchHelper.SimpleCallback {
    private FavoriteTextSettingAdapter adapter;

    public FavoriteTextTouchCallback(FavoriteTextSettingAdapter adapter) {
        // Dragging is allowed up and down only. The swipe flags are 0, so a swipe never starts and
        // onSwiped has nothing to do.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // 목록끼리 서로 움직일 때: 상하 이동을 관리
        adapter.moveItem(viewHolder.getAdapterPosition(),target.getAdapterPosition());
        // Returning true reports the move as done, so the drag continues from the row's new place.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // swipe는 사용하지 않으므로 아무 동작도 하지 않음
    }
}
