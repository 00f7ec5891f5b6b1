package com.android.viewholder;

/**
 * Receives a tap on a list row with the row's adapter position and its item.
 */
public interface OnItemClickListener<T> {
    void onItemClick(int position, T item);
}
