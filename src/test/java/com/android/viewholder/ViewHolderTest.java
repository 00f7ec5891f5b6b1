/*
 * Checks, under Robolectric, how three kinds of list row inflate their layout, fill their views
 * from a bound item and hand that item to a tap listener. Each row is inflated on its own from its
 * layout and bound with a Country or CoinMenuItem built by the helpers, and the assertions read
 * back texts, drawables and visibilities. Country rows share four state drawables, so assertSame
 * can tell which band a percent or coin value picked. The same holder is bound again and again to
 * show that each bind resets what the previous one changed, as recycled rows need.
 */
package com.android.viewholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.android.model.CoinMenuItem;
import com.android.model.Country;
import com.valtavo.vpnlib.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewHolderTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Compared only by identity through assertSame, never by colour; the values just give four
   * distinct objects for a bind to pick from.
   */
  private final Drawable lvl1 = new ColorDrawable(1), lvl2 = new ColorDrawable(2), free = new ColorDrawable(4);
  /**
   * Items the tap listeners receive, in click order.
   */
  private final List<Object> taps = new ArrayList<>();

  private View row(int layout) {
    // A null parent inflates the row as a standalone view, enough for binding and clicking.
    return LayoutInflater.from(context).inflate(layout, null);
  }

  /**
   * lvl3 is the drawable for the top percent band: a Lottie animation in the band test, null where
   * a test never reaches that band.
   */
  private Country country(int percent, int coin, String lastestConnect, Drawable lvl3) {
    Country country = new Country("Japan", percent, coin, lastestConnect, new ColorDrawable(5));
    country.setStateDrawables(lvl1, lvl2, lvl3, free);
    return country;
  }

  private static String text(CountryNoIconViewHolder holder, int id) {
    return ((TextView) holder.itemView.findViewById(id)).getText().toString();
  }

  private static Drawable state(CountryNoIconViewHolder holder) {
    return ((ImageView) holder.itemView.findViewById(R.id.iv_state)).getDrawable();
  }

  /**
   * Takes any holder type, so both Country row kinds can use it.
   */
  private static int shown(BaseViewHolder<?, ?> holder, int id) {
    return holder.itemView.findViewById(id).getVisibility();
  }

  @Test
  public void rowsShowTheirItemAndReportTaps() {
    CountryViewHolder flagRow = new CountryViewHolder(row(R.layout.item_country), (position, item) -> taps.add(item));
    Country japan = country(40, 5, "1", null);
    flagRow.bindView(japan);
    assertEquals("Japan", ((TextView) flagRow.itemView.findViewById(R.id.tv_country)).getText().toString());
    assertEquals("40 %", ((TextView) flagRow.itemView.findViewById(R.id.tv_percent)).getText().toString());
    assertEquals("5", ((TextView) flagRow.itemView.findViewById(R.id.tv_coin)).getText().toString());
    // The flag image must hold the very drawable object the country returns.
    assertSame(japan.getIconResource(), ((ImageView) flagRow.itemView.findViewById(R.id.ivCountry)).getDrawable());
    // With a positive coin count (5 here) the flag row shows the coin icon and hides the state
    // icon.
    assertEquals(View.VISIBLE, shown(flagRow, R.id.iv_coin));
    assertEquals(View.GONE, shown(flagRow, R.id.iv_state));

    CountryNoIconViewHolder plainRow = new CountryNoIconViewHolder(row(R.layout.item_country_no_icon), (position, item) -> taps.add(item));
    // Coin -1 leaves the percent icon in charge; 70 falls in the second band, so lvl2 shows.
    Country korea = country(70, -1, "1", null);
    plainRow.bindView(korea);
    assertEquals("70 %", text(plainRow, R.id.tv_percent));
    assertSame(lvl2, state(plainRow));

    CoinMenuItemViewHolder menuRow = new CoinMenuItemViewHolder(row(R.layout.item_coin_menu), (position, item) -> taps.add(item));
    // Both drawable arguments are the coin icon; only whether the icon and the subtitle background
    // end up set is checked.
    CoinMenuItem menu = new CoinMenuItem(R.drawable.ic_coin, "Get coins", R.drawable.ic_coin);
    menuRow.bindView(menu);
    assertEquals("Get coins", ((TextView) menuRow.itemView.findViewById(R.id.tvTitle)).getText().toString());
    assertTrue(((ImageView) menuRow.itemView.findViewById(R.id.ivIconMenu)).getDrawable() != null);
    assertTrue(menuRow.itemView.findViewById(R.id.tvSubTitle).getBackground() != null);

    // Each click goes through the holder's item view, and the listener must receive the bound
    // item, so taps ends up with the three items in click order.
    flagRow.itemView.performClick();
    plainRow.itemView.performClick();
    menuRow.itemView.performClick();
    assertEquals(List.of(japan, korea, menu), taps);
  }

  @Test
  public void percentBandsCoinSignAndHiddenRow() {
    // A null listener: binding must work without one, and so must the click at the end of this
    // test.
    CountryNoIconViewHolder holder = new CountryNoIconViewHolder(row(R.layout.item_country_no_icon), null);
    LottieDrawable lottie = new LottieDrawable();
    // Loads the animation synchronously so the drawable has its composition before any bind.
    lottie.setComposition(LottieCompositionFactory.fromRawResSync(context, R.raw.prepare).getValue());

    // Percents 0 and 49 both give lvl1, so the first band ends below 50; coin -1 keeps the count
    // hidden.
    holder.bindView(country(0, -1, "1", lottie));
    assertSame(lvl1, state(holder));
    assertEquals(View.GONE, shown(holder, R.id.tv_coin));
    holder.bindView(country(49, -1, "1", lottie));
    assertSame(lvl1, state(holder));
    // 50 is the first value of the second band.
    holder.bindView(country(50, -1, "1", lottie));
    assertSame(lvl2, state(holder));
    // 100 selects the third drawable, here the animation.
    holder.bindView(country(100, -1, "1", lottie));
    assertSame(lottie, state(holder));
    lottie.setVisible(true, false); // as when the row is shown
    // Passes only if the bind asked the animation to play; it begins once the drawable is made
    // visible.
    assertTrue(lottie.isAnimating());

    // Coin 0 overrides the percent: 30 alone would give lvl1, yet the free drawable shows and the
    // count stays hidden.
    holder.bindView(country(30, 0, "1", lottie));
    assertSame(free, state(holder));
    assertEquals(View.GONE, shown(holder, R.id.tv_coin));
    // A positive coin shows its count and hides the state icon entirely.
    holder.bindView(country(30, 3, "1", lottie));
    assertEquals("3", text(holder, R.id.tv_coin));
    assertEquals(View.GONE, shown(holder, R.id.iv_state));
    assertEquals(View.VISIBLE, holder.itemView.getVisibility());

    // lastestConnect "0" hides the whole row, whatever its percent and coin.
    holder.bindView(country(30, 3, "0", lottie));
    assertEquals(View.GONE, holder.itemView.getVisibility());
    holder.bindView(country(30, 3, "1", lottie)); // the hidden row, reused
    assertEquals(View.VISIBLE, holder.itemView.getVisibility());
    // The flag row follows the same rules: coin 0 hides the coin icon and shows the state icon,
    // and "0" hides the row until a later bind with "1".
    CountryViewHolder flagRow = new CountryViewHolder(row(R.layout.item_country), null);
    flagRow.bindView(country(30, 0, "0", lottie));
    assertEquals(View.GONE, shown(flagRow, R.id.iv_coin));
    assertEquals(View.VISIBLE, shown(flagRow, R.id.iv_state));
    assertEquals(View.GONE, flagRow.itemView.getVisibility());
    flagRow.bindView(country(30, 0, "1", lottie));
    assertEquals(View.VISIBLE, flagRow.itemView.getVisibility());
    // Built with a null listener, the row must still take a tap without throwing.
    flagRow.itemView.performClick();
  }
}
