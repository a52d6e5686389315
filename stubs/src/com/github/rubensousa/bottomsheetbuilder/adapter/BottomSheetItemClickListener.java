// Stand-in for BottomSheetBuilder's BottomSheetItemClickListener: told which MenuItem was tapped in the sheet.
package com.github.rubensousa.bottomsheetbuilder.adapter;

import android.view.MenuItem;

public interface BottomSheetItemClickListener {
    void onBottomSheetItemClick(MenuItem item);
}
