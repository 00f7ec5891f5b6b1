/*
 * Plays both sides of a VPN connection in one Robolectric test. As the phone, it builds an
 * OpenVPNService, routes binds for that component to the service's binder and delivers start
 * intents by hand. As the app, it configures VpnManager, prints every listener call and starts the
 * VPN with the profile file Base64-encoded. The statusVPN preference is printed before starting,
 * after about three seconds, and after stopping or letting 30 simulated seconds pass. Last, the
 * library's country, no-icon country and coin-menu rows are bound in a list, and each row's
 * visible children and tap callback are printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.android.model.CoinMenuItem;
import com.android.model.Country;
import com.android.viewholder.BaseViewHolder;
import com.android.viewholder.CoinMenuItemViewHolder;
import com.android.viewholder.CountryNoIconViewHolder;
import com.android.viewholder.CountryViewHolder;
import com.android.viewholder.OnItemClickListener;
import com.valtavo.vpnlib.R;

import com.valtavo.vpnlib.VpnManager;
import com.valtavo.vpnlib.VpnNotifyConfig;

import de.blinkt.openvpn.core.OpenVPNService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The library's example, run as {@code ./start VpnExample FILE.ovpn USER PASS}: an app connects to
 * FILE's remote through VpnManager, and every listener call is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnExample {

  public static void main(String[] args) {
    if (args.length < 1) {
      System.out.println("usage: ./start VpnExample FILE.ovpn [USER [PASS]]");
      // Exit code 2 marks wrong usage, which leaves 0 and 1 for the test result.
      System.exit(2);
    }
    // Robolectric runs the example in its own class loader, which sees System properties only.
    System.setProperty("vpn.file", args[0]);
    // A missing user or password becomes an empty string, because setProperty throws on a null
    // value.
    System.setProperty("vpn.user", args.length > 1 ? args[1] : "");
    System.setProperty("vpn.pass", args.length > 2 ? args[2] : "");
    System.getProperties().putIfAbsent("robolectric.usePreinstrumentedJars", "false");
    Result result = JUnitCore.runClasses(VpnExample.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // The profile goes to startVpn as Base64 of the file's raw bytes, and NO_WRAP keeps it on one
    // line.
    String ovpn = Base64.encodeToString(
        Files.readAllBytes(Paths.get(System.getProperty("vpn.file"))), Base64.NO_WRAP);
    String user = System.getProperty("vpn.user");
    String pass = System.getProperty("vpn.pass");
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    // The phone's part: the service that the app binds to and starts.
    ShadowApplication phone = shadowOf(activity.getApplication());
    ServiceController<OpenVPNService> service = Robolectric.buildService(OpenVPNService.class);
    service.create();
    // Binds to this component now return the service's own binder, so the manager talks to this
    // instance.
    phone.setComponentNameAndServiceForBindService(
        new ComponentName(activity, OpenVPNService.class), service.get().onBind(null));

    // The app's part.
    VpnManager.setConfig(
        new VpnNotifyConfig(new String[]{"org.mozilla.firefox", "com.android.chrome"}));
    VpnManager vpn = VpnManager.getInstance();
    vpn.setStateListener(new VpnManager.OnVPNStateListener() {
      @Override
      public void onConnected() {
        System.out.println("onConnected");
      }

      @Override
      public void onConnectFailed() {
        System.out.println("onConnectFailed");
      }

      @Override
      public void onDisconnected() {
        System.out.println("onDisconnected");
      }
    });
    vpn.setTrafficListener((down, up) -> System.out.println("onUpdate down=" + down + " up=" + up));
    vpn.onResume(activity);
    shadowOf(Looper.getMainLooper()).idle();
    // Forgets the services started so far, so the check after startVpn sees only starts from
    // startVpn on.
    phone.clearStartedServices();
    System.out.println("checkVpnAvailable: " + vpn.checkVpnAvailable(activity));
    printStatus(activity);
    vpn.startVpn(activity, ovpn, user, pass);

    // A pending activity-for-result is taken as the VPN consent request. setPrepareResult(null)
    // makes VpnService.prepare report consent as given, and startVpn runs again.
    ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
    if (ask != null) {
      System.out.println("permission asked, request code " + ask.requestCode + "; granted");
      ShadowVpnService.setPrepareResult(null);
      vpn.startVpn(activity, ovpn, user, pass);
    }
    Intent started = phone.getNextStartedService();
    System.out.println(started == null ? "no service started" : "service started");
    // Robolectric only records the start, so the intent is delivered by hand with flags 0 and
    // start id 1.
    if (started != null) service.withIntent(started).startCommand(0, 1);
    // Thirty rounds of a 100 ms real sleep and a main-looper drain give other threads about three
    // seconds to post their results.
    for (int i = 0; i < 30; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    printStatus(activity);
    if (vpn.isConnected()) {
      vpn.stopVpn(activity, false);
    } else {
      System.out.println("not connected: 30 s pass");
      // Moves the looper clock 30 s ahead, so tasks posted that far out on the main thread run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }
    printStatus(activity);
    vpn.onPause(activity);
    service.destroy();
    rows(activity);
  }

  private static void printStatus(AppCompatActivity activity) {
    System.out.println("statusVPN="
        + PreferenceManager.getDefaultSharedPreferences(activity).getAll().get("statusVPN"));
  }

  /** The library's list rows in a list on the screen: what each row shows, and what a tap reports. */
  private void rows(AppCompatActivity activity) {
    // Map.of rejects equal keys, and these drawables compare by identity, so each name needs its
    // own object.
    Drawable flag = new ColorDrawable(Color.RED), lvl1 = new ColorDrawable(Color.YELLOW);
    Drawable lvl2 = new ColorDrawable(Color.BLUE), free = new ColorDrawable(Color.GREEN);
    LottieDrawable lvl3 = new LottieDrawable();
    lvl3.setComposition(LottieCompositionFactory.fromRawResSync(activity, R.raw.prepare).getValue());
    Map<Drawable, String> names = Map.of(flag, "flag", lvl1, "lvl1", lvl2, "lvl2", lvl3, "lvl3 (Lottie)", free, "free");
    // {row layout, name, percent, coin, lastestConnect}
    Object[][] countries = {{R.layout.item_country, "Japan", 40, 5, "1"},
        {R.layout.item_country_no_icon, "Korea", 30, -1, "1"}, {R.layout.item_country_no_icon, "Canada", 70, -1, "1"},
        {R.layout.item_country_no_icon, "France", 100, -1, "1"}, {R.layout.item_country_no_icon, "Spain", 20, 0, "1"},
        {R.layout.item_country_no_icon, "Italy", 80, 5, "0"}};
    // Six countries come first, each with the same flag and state images, and the coin menu item
    // comes last at position 6.
    List<Object> items = new ArrayList<>();
    for (Object[] row : countries) {
      Country country = new Country((String) row[1], (int) row[2], (int) row[3], (String) row[4], flag);
      country.setStateDrawables(lvl1, lvl2, lvl3, free);
      items.add(country);
    }
    items.add(new CoinMenuItem(R.drawable.ic_coin, "Get coins", R.drawable.ic_coin));
    OnItemClickListener<Country> onCountry =
        (position, item) -> System.out.println("  tap: position " + position + ", " + item.getCountryLong());
    OnItemClickListener<CoinMenuItem> onMenu =
        (position, item) -> System.out.println("  tap: position " + position + ", " + item.title);
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setAdapter(new RecyclerView.Adapter<BaseViewHolder<Object, ?>>() {
      @Override
      public int getItemViewType(int position) {
        // The row layout id doubles as the view type: position 1 gives item_country_no_icon, and
        // position 6, past the six countries, gives item_coin_menu.
        return position < countries.length ? (int) countries[position][0] : R.layout.item_coin_menu;
      }

      @Override
      @SuppressWarnings("unchecked")
      public BaseViewHolder<Object, ?> onCreateViewHolder(ViewGroup parent, int layout) {
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        // The cast through the wildcard type lets Country and CoinMenuItem holders share one
        // adapter type, and the view type pairs each holder with its kind of item.
        return (BaseViewHolder<Object, ?>) (BaseViewHolder<?, ?>) (layout == R.layout.item_coin_menu
            ? new CoinMenuItemViewHolder(view, onMenu) : layout == R.layout.item_country
            ? new CountryViewHolder(view, onCountry) : new CountryNoIconViewHolder(view, onCountry));
      }

      @Override
      public void onBindViewHolder(BaseViewHolder<Object, ?> holder, int position) {
        holder.bindView(items.get(position));
      }

      @Override
      public int getItemCount() {
        return items.size();
      }
    });
    activity.setContentView(list);
    // Makes the window count as shown, so the lvl3 check can see it playing; the idle then lays
    // out and binds the rows.
    activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i < items.size(); i++) {
      ViewGroup row = (ViewGroup) list.findViewHolderForAdapterPosition(i).itemView;
      StringBuilder shows = new StringBuilder("row " + i + ":");
      // The row's own visibility is checked too, so a hidden row lists no children and is marked
      // hidden.
      for (int j = 0; j < row.getChildCount() && row.getVisibility() == View.VISIBLE; j++) {
        View view = row.getChildAt(j);
        if (view.getVisibility() != View.VISIBLE) continue;
        shows.append(' ').append(view.getResources().getResourceEntryName(view.getId())).append('=');
        // Image views are named by their drawable and other views by their background. A text view
        // without a background shows its quoted text, and an unknown drawable prints as image, so
        // a child reads like id="Japan" or id=lvl2.
        Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        shows.append(view instanceof TextView && image == null ? "\"" + ((TextView) view).getText() + "\""
            : names.getOrDefault(image, "image"));
        // Counts as played when the animation is running or its progress has left 0.
        if (image == lvl3) shows.append(lvl3.isAnimating() || lvl3.getProgress() > 0 ? " played" : " still");
      }
      System.out.println(row.getVisibility() == View.VISIBLE ? shows : shows + " hidden");
      // Every row is tapped, hidden or not, so the listener lines show which rows report taps and
      // with what position.
      row.performClick();
    }
  }
}
