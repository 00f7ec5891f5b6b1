/*
 * Shows one coin menu entry in a list row. initView looks up the icon, title and subtitle views
 * once and wires the row click, and bindView fills them from a CoinMenuItem each time the row is
 * bound.
 */
package com.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.model.CoinMenuItem;
import com.valtavo.vpnlib.R;

public class CoinMenuItemViewHolder extends BaseViewHolder<CoinMenuItem,CoinMenuItem> {
    private ImageView ivIconMenu;
    private TextView tvTitle;
    private TextView tvSubtitle;
    public CoinMenuItemViewHolder(View itemView, OnItemClickListener<CoinMenuItem> onItemClickListener) {
        super(itemView, onItemClickListener);
    }

    @Override
    public void initView() {
        ivIconMenu = itemView.findViewById(R.id.ivIconMenu);
        tvTitle = itemView.findViewById(R.id.tvTitle);
        tvSubtitle = itemView.findViewById(R.id.tvSubTitle);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onItemClickListener!=null){
                    // getAdapterPosition and the inherited data field are read when the click
                    // happens, so the listener gets the row's position and item at that moment.
                    onItemClickListener.onItemClick(getAdapterPosition(),data);
                }
            }
        });
    }

    @Override
    public void bindView(CoinMenuItem data) {
        super.bindView(data);
        ivIconMenu.setImageResource(data.iconResource);
        tvTitle.setText(data.title);
        // The subtitle only gets a background from backgroundResource; no subtitle text is set
        // here.
        tvSubtitle.setBackgroundResource(data.backgroundResource);

    }
}
