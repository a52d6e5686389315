// Stand-in for BottomSheetBuilder's BottomSheetBuilder: collects titles, items and dividers (or a menu resource) and makes a BottomSheetMenuDialog listing them.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.menu.MenuBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects titles, dividers and menu items in the order they are added, then builds a dialog that
 * lists them top to bottom in a scrolling column. Tapping an item passes it to the listener and
 * dismisses the sheet. MODE_GRID is drawn as a list here too, unlike the library, which lays the
 * items out as a grid in that mode.
 */
public class BottomSheetBuilder {

    public static final int MODE_LIST = 0;
    public static final int MODE_GRID = 1;

    private static final Object DIVIDER = new Object();

    private final Context mContext;
    private final int mTheme;
    private final MenuBuilder mMenu;
    // In sheet order: a String title, DIVIDER, or a MenuItem.
    private final List<Object> mRows = new ArrayList<>();
    private boolean mExpandOnStart;
    private BottomSheetItemClickListener mItemClickListener;

    public BottomSheetBuilder(Context context) {
        this(context, 0);
    }

    public BottomSheetBuilder(Context context, int theme) {
        mContext = context;
        mTheme = theme;
        mMenu = new MenuBuilder(context);
    }

    public BottomSheetBuilder setMode(int mode) {
        // Both modes are shown as a list.
        return this;
    }

    public BottomSheetBuilder addTitleItem(String title) {
        mRows.add(title);
        return this;
    }

    public BottomSheetBuilder addItem(int id, String title, int icon) {
        mRows.add(mMenu.add(Menu.NONE, id, Menu.NONE, title).setIcon(icon));
        return this;
    }

    public BottomSheetBuilder addDividerItem() {
        mRows.add(DIVIDER);
        return this;
    }

    /** Adds the visible items of a menu resource; a sub-menu becomes a title followed by its items. */
    public BottomSheetBuilder setMenu(int menuRes) {
        MenuBuilder menu = new MenuBuilder(mContext);
        new MenuInflater(mContext).inflate(menuRes, menu);
        addMenuRows(menu);
        return this;
    }

    private void addMenuRows(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (item.hasSubMenu()) {
                mRows.add(item.getTitle().toString());
                addMenuRows(item.getSubMenu());
            } else {
                mRows.add(item);
            }
        }
    }

    public BottomSheetBuilder expandOnStart(boolean expand) {
        mExpandOnStart = expand;
        return this;
    }

    public BottomSheetBuilder setItemClickListener(BottomSheetItemClickListener listener) {
        mItemClickListener = listener;
        return this;
    }

    /** One row per item, inflated from bottomsheetbuilder_list_adapter; a tap hands the item to the listener and closes the sheet. */
    public BottomSheetMenuDialog createDialog() {
        final BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(mContext, mTheme);
        Context context = dialog.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Object row : mRows) {
            if (row == DIVIDER) {
                View divider = new View(context);
                divider.setBackgroundColor(0x1F000000);
                list.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            } else if (row instanceof MenuItem) {
                final MenuItem item = (MenuItem) row;
                View rowView = inflater.inflate(R.layout.bottomsheetbuilder_list_adapter, list, false);
                ((TextView) rowView.findViewById(R.id.textView)).setText(item.getTitle());
                ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    imageView.setImageDrawable(icon);
                } else {
                    imageView.setVisibility(View.GONE);
                }
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onBottomSheetItemClick(item);
                        dialog.dismiss();
                    }
                });
                list.addView(rowView);
            } else {
                TextView title = new TextView(context);
                title.setText((String) row);
                title.setPadding(padding, padding, padding, padding / 2);
                list.addView(title);
            }
        }
        NestedScrollView scroll = new NestedScrollView(context);
        scroll.addView(list);
        dialog.setContent(scroll, mExpandOnStart);
        return dialog;
    }
}
