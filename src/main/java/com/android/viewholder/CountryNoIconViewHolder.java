/*
 * Shows one country row without a flag icon: the name, the load percent, and either a coin count,
 * a load-level image or a free image. bindView picks the indicator from the sign of getCoin(). For
 * negative coins it also picks one of three level drawables from the percent, and starts that
 * drawable if it is a Lottie animation. Row clicks report the adapter position and the inherited
 * data field.
 */
package com.android.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieDrawable;
import com.android.model.Country;
import com.valtavo.vpnlib.R;

public class CountryNoIconViewHolder extends BaseViewHolder<Country,Country> {

    private TextView tvName, tvPercent, tv_coin;
    private ImageView ivState;
    public CountryNoIconViewHolder(View itemView, OnItemClickListener<Country> onItemClickListener) {
        super(itemView, onItemClickListener);
    }

    @Override
    public void initView() {
        tvName = itemView.findViewById(R.id.tv_country);
        tvPercent= itemView.findViewById(R.id.tv_percent);
        tv_coin= itemView.findViewById(R.id.tv_coin);
        ivState= itemView.findViewById(R.id.iv_state);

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

        if (data.getCoin() < 0) {
            tv_coin.setVisibility(View.GONE);
            ivState.setVisibility(View.VISIBLE);
          Drawable drawablePercent;
            // Values above -1 and below 50 get lvl1, and values above 49 and below 100 get lvl2,
            // so 49 gives lvl1 and 50 gives lvl2. All other values, 100 or more and -1 or less,
            // get lvl3.
            if (data.getPercent() > -1 && data.getPercent() < 50) {
                drawablePercent =data.getLvl1();
                ivState.setImageDrawable(drawablePercent);
            } else if (data.getPercent() > 49 && data.getPercent() < 100) {
                drawablePercent =data.getLvl2();
                ivState.setImageDrawable(drawablePercent);
            } else {
                drawablePercent =data.getLvl3();
                ivState.setImageDrawable(drawablePercent);
            }
            // If the chosen level drawable is a LottieDrawable, its animation is started here,
            // after it has been set on ivState.
            if (drawablePercent instanceof LottieDrawable) {
                ((LottieDrawable) drawablePercent).playAnimation();
            }

        } else if (data.getCoin() > 0) {
            tv_coin.setVisibility(View.VISIBLE);
            tv_coin.setText("" + data.getCoin());
            ivState.setVisibility(View.GONE);

        } else {
            tv_coin.setVisibility(View.GONE);
            ivState.setVisibility(View.VISIBLE);
            ivState.setImageDrawable(data.getDrawableFree());
        }

        // equals is called on the returned value, so getLastestConnect() must not be null. A value
        // of "0" hides the whole row, and any other value shows it again.
        if (data.getLastestConnect().equals("0")) {

            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }

    }
}
