package com.android.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List row over an item of type T whose taps go to a listener of L items; the listener may be null.
 * The row looks up its views in initView, which runs from this constructor.
 */
public abstract class BaseViewHolder<T, L> extends RecyclerView.ViewHolder {
    protected OnItemClickListener<L> onItemClickListener;
    protected T data;

    public BaseViewHolder(View itemView, OnItemClickListener<L> onItemClickListener) {
        super(itemView);
        this.onItemClickListener = onItemClickListener;
        initView();
    }

    public abstract void initView();

    public void bindView(T data) {
        this.data = data;
    }
}
