/*
 * Single-method callback taking an item position and a wasEnabled flag.
 */
package com.brisalio.live.vehicletrack;

public interface onClickItem {
    void getOnclickItem(int position, boolean wasEnabled);
}
