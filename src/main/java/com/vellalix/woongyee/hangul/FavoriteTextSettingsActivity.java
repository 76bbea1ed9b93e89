/*
 * Lets the user manage a list of favorite text snippets, loading them through PreferenceHelper on
 * resume and writing them back when the screen pauses. The adapter reports each change, which
 * marks the list modified and disables the add menu item at 30 entries or more. On pause, a
 * modified list is stored as JSON under "favorite_text", copied to KerKeyboardService and followed
 * by setting recreateInputView.
 */
package com.vellalix.woongyee.hangul;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.List;

public class FavoriteTextSettingsActivity extends AppCompatActivity {
    private static final String TAG = FavoriteTextSettingsActivity.class.getSimpleName();

    private List<String> favoriteTexts;
    private FavoriteTextSettingAdapter adapter;

    private MenuItem addMenuItem;

    /**
     * Set by any adapter change and reset in onResume, so onPause saves only edits made since the
     * last resume.
     */
    private boolean modified;
    /**
     * Read by onPrepareOptionsMenu; starts true because the list opens with the add item enabled.
     */
    private boolean canAdd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_text_setting);
        RecyclerView favoriteTextSettingList =
                findViewById(R.id.favorite_text_setting_list);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        favoriteTextSettingList.setLayoutManager(layoutManager);

        favoriteTexts = PreferenceHelper.getFavoriteTexts(getApplicationContext());
        adapter = new FavoriteTextSettingAdapter(favoriteTexts);
        favoriteTextSettingList.setAdapter(adapter);
        adapter.setOnItemsChangedListener(new FavoriteTextSettingAdapter.OnItemsChangedListener() {
            @Override
            public void onItemsChanged(List<String> items) {
                modified = true;
                favoriteTexts = items;

                // At 30 or more items, adding is blocked. The early returns skip
                // invalidateOptionsMenu when the item already shows the right state; e.g. going
                // from 31 to 30 items keeps it disabled with no redraw, while going from 29 to 30
                // disables it.
                if (items.size() >= 30) {
                    if (addMenuItem.isEnabled() == false) {
                        return;
                    }
                    canAdd = false;
                } else {
                    if (addMenuItem.isEnabled() == true) {
                        return;
                    }
                    canAdd = true;
                }
                invalidateOptionsMenu();
            }
        });

        FavoriteTextTouchCallback touchCallback = new FavoriteTextTouchCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(favoriteTextSettingList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_favorite_text_setting, menu);
        addMenuItem = menu.findItem(R.id.toolbar_add_favorite_text);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_add_favorite_text:
                adapter.openAddDialog(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (modified) {
            KerKeyboardService.favoriteTexts = favoriteTexts;

            try {
                Gson gson = new Gson();
                String favoriteTextJson = gson.toJson(favoriteTexts);
                SharedPreferences defaultSharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor =
                        defaultSharedPreferences.edit();
                // Stored as a JSON array string. If saving throws, only a toast and a log follow;
                // the in-memory copy above is already set.
                editor.putString("favorite_text", favoriteTextJson);
                editor.apply();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "변경된 상용구를 사용자 설정값에 저장하는데 오류가 생겼습니다.", Toast.LENGTH_SHORT)
                        .show();

                Log.i(TAG, "onPause: Exception=" + e.toString());
            }

            // Set whether or not the save succeeded.
            KerKeyboardService.recreateInputView = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Dims the icon to alpha 100 of 255 when adding is blocked, and restores full opacity
        // otherwise.
        addMenuItem.setEnabled(canAdd);
        if (canAdd) {
            addMenuItem.getIcon().setAlpha(255);
        } else {
            addMenuItem.getIcon().setAlpha(100);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refills the list in place instead of replacing the field, then notifies the adapter;
        // modified is reset so a visit without edits skips saving.
        modified = false;
        favoriteTexts.clear();
        favoriteTexts.addAll(PreferenceHelper.getFavoriteTexts(getApplicationContext()));
        adapter.notifyDataSetChanged();
    }
}
