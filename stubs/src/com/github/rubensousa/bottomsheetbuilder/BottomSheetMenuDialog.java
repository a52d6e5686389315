// Stand-in for BottomSheetBuilder's BottomSheetMenuDialog: the design-library BottomSheetDialog that BottomSheetBuilder fills with rows.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

public class BottomSheetMenuDialog extends BottomSheetDialog {

    private View mContent;
    private boolean mExpandOnStart;

    BottomSheetMenuDialog(Context context, int theme) {
        super(context, theme);
    }

    void setContent(View content, boolean expandOnStart) {
        mContent = content;
        mExpandOnStart = expandOnStart;
        setContentView(content);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mExpandOnStart) {
            // The content's parent is the sheet that carries the BottomSheetBehavior.
            BottomSheetBehavior.from((View) mContent.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
