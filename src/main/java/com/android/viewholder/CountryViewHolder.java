package com.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.model.Country;
import com.valtavo.vpnlib.R;

/**
 * Country row with a flag icon, name, percent and a coin or state indicator.
 */
public class CountryViewHolder extends BaseViewHolder<Country,Country> {

    private TextView tvName, tvPercent, tv_coin;
    private ImageView ivState,ivIcon,ivCoin;
    public CountryViewHolder(View itemView, OnItemClickListener<Country> onItemClickListener) {
        super(itemView, onItemClickListener);
    }

    @Override
    public void initView() {
        tvName = itemView.findViewById(R.id.tv_country);
        tvPercent= itemView.findViewById(R.id.tv_percent);
        tv_coin= itemView.findViewById(R.id.tv_coin);
        ivState= itemView.findViewById(R.id.iv_state);
        ivIcon= itemView.findViewById(R.id.ivCountry);
        ivCoin= itemView.findViewById(R.id.iv_coin);
        itemView.setOnClickListener(view -> {
            if(onItemClickListener!=null){
                onItemClickListener.onItemClick(getAdapterPosition(),data);
            }
        });
    }

    @Override
    public void bindView(Country data) {
        super.bindView(data);
        tvPercent.setText(data.getPercent()+" %");
        tvName.setText(data.getCountryLong());
        // The flag is taken from the model as a Drawable, not as a resource id.
        ivIcon.setImageDrawable(data.getIconResource());

        // The sign of getCoin() picks the indicator: negative or zero shows ivState alone, and
        // positive shows the coin icon and count.
        if (data.getCoin() < 0) {
            ivCoin.setVisibility(View.GONE);
            tv_coin.setVisibility(View.GONE);
            ivState.setVisibility(View.VISIBLE);

        }else if (data.getCoin() > 0) {
            ivCoin.setVisibility(View.VISIBLE);
            tv_coin.setVisibility(View.VISIBLE);
            tv_coin.setText("" + data.getCoin());
            ivState.setVisibility(View.GONE);

        } else {
            ivCoin.setVisibility(View.GONE);
            tv_coin.setVisibility(View.GONE);
            ivState.setVisibility(View.VISIBLE);
        }

        // getLastestConnect() must not be null because equals is called on it. A value of "0"
        // hides the row, and any other value shows it again.
        if (data.getLastestConnect().equals("0")) {
            itemView.setVisibility( View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }

    }
}
