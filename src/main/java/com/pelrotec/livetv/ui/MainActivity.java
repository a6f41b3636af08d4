/*
 * Runs the app's home screen, with four panels: home cards, full channel list, favourites and
 * settings. A top bar of four tabs switches between them, and each works by touch on phones and by
 * remote-control focus on TV devices. onCreate renders the home cards from local data first, then
 * refreshRemoteList fetches the remote list and refreshes them. The home and cards lists, the
 * focus indexes, panelIndex and navIndex are shared by rendering, key handling and favourite
 * toggling. One main-looper handler runs the clock tick, status hiding, the delayed retries of the
 * recent card and the OK long-press timer.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.AdminGate;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.DoubleBackExit;
import com.pelrotec.livetv.data.ExtraSources;
import com.pelrotec.livetv.data.FavRefocus;
import com.pelrotec.livetv.data.Favorites;
import com.pelrotec.livetv.data.FilterStore;
import com.pelrotec.livetv.data.HomeNav;
import com.pelrotec.livetv.data.PlayerConfig;
import com.pelrotec.livetv.data.SetCards;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity {

    /**
     * updateRecentBar reads KEY_LAST from this private preferences file, and findChannelByKey
     * parses the value stored under it; nothing in this class writes the key.
     */
    private static final String PREF = "nbtv_pref";
    private static final String KEY_LAST = "last_channel";

    /**
     * These panel ids also index the array built in showPanel, so their order must stay home,
     * list, favourites, settings to match panelHome, panelList, panelFav and panelSet.
     */
    private static final int PANEL_HOME = 0;
    private static final int PANEL_LIST = 1;
    private static final int PANEL_FAV = 2;
    private static final int PANEL_SET = 3;

    /**
     * onCreate creates the repository; most users still check it for null and fall back to an
     * empty channel list.
     */
    private ChannelRepository repo;
    /**
     * Time of the previous back press in milliseconds; zero until the first press, and
     * onBackPressed compares the next press against it.
     */
    private long lastBackAt = 0;

    // 首页只显示4个频道
    private final List<Channel> home = new ArrayList<>();
    /**
     * cards and home are parallel lists: cards.get(i) displays home.get(i). Both are cleared
     * together on a full rebuild and hold at most four entries.
     */
    private final List<LinearLayout> cards = new ArrayList<>();

    private LinearLayout cardRow;
    private LinearLayout cardRowBottom;   // 第二排（可能为 null，此时单行排 4 张）
    private View footHint;
    private LinearLayout recentRow;
    private LinearLayout navBar;
    private FrameLayout recentCard;
    private View recentAccent;
    private ImageView recentThumb;
    private TextView tvRecentName;
    private TextView tvRecentTip;
    private TextView tvRecentLive;
    private TextView tvClock;
    private TextView tvDate;
    private TextView tvStatus;

    private boolean isTvDevice = true;
    private boolean portrait = false;

    private View panelHome;
    private View panelList;
    private View panelFav;
    private View panelSet;
    private TextView panelSetText;
    private TextView panelSetProxy;
    private TextView panelSetFilter;
    private TextView panelSetAdmin;   // 管理员解锁卡片
    private TextView[] setCardViews;  // 与 SetCards 下标一致 [频道过滤, 代理节点, 管理员]
    private LinearLayout panelSetCards; // 设置页卡片容器（运行期重排用）
    /**
     * Which panel showPanel last made visible; key handling, favourite refocusing and filter
     * refresh branch on it.
     */
    private int panelIndex = PANEL_HOME;

    private LinearLayout panelListInner;
    private LinearLayout panelFavInner;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Index of the last focused home card; renderHome's delayed refocus and updateRecentBar's
     * no-history fallback both reuse it.
     */
    private int focused = 0;
    /** 焦点移到最近播放卡之前所在的频道卡下标（FROM_NOWHERE = 无） */
    private int recentFromCard = HomeNav.FROM_NOWHERE;
    /** 最后一次在频道卡焦点，回首页时恢复 */
    private int lastCardIndex = 0;
    /** 当前顶部导航项（系统焦点可能在卡片上，不能只依赖 hasFocus） */
    private int navIndex = 0;
    /** 程序内移动焦点时置位 */
    private boolean movingFocus = false;
    /** 频道卡片统一高度（px） */
    private int cardHeight = 0;

    /**
     * Posted four seconds after a status message appears; callers remove it first so that only the
     * newest message's timer can hide the text.
     */
    private final Runnable hideStatus = new Runnable() {
        @Override public void run() {
            if (tvStatus != null) tvStatus.setVisibility(View.GONE);
        }
    };

    /**
     * Reposts itself every second to keep the clock current; onPause removes it, so the clock only
     * ticks while the activity is resumed.
     */
    private final Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            updateClock();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, or Android
        // throws, so this precedes the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        repo = new ChannelRepository(this);
        // Drives most device-specific branches: whether cards, tabs and rows take DPAD focus, and
        // which help wording is shown.
        isTvDevice = UiMode.isTv(this);
        portrait = UiMode.isPortrait(this);

        cardRow    = findViewById(R.id.card_row);
        cardRowBottom = findViewById(R.id.card_row_bottom);
        footHint   = findViewById(R.id.foot_hint);
        recentRow  = findViewById(R.id.recent_row);
        navBar     = findViewById(R.id.nav_bar);
        recentCard = findViewById(R.id.recent_card);
        recentAccent = findViewById(R.id.recent_accent);
        recentThumb= findViewById(R.id.recent_thumb);
        tvRecentName = findViewById(R.id.tv_recent_name);
        tvRecentTip  = findViewById(R.id.tv_recent_tip);
        tvRecentLive = findViewById(R.id.tv_recent_live);
        tvClock = findViewById(R.id.tv_clock);
        tvDate = findViewById(R.id.tv_date);
        tvStatus = findViewById(R.id.tv_status);

        panelHome = findViewById(R.id.panel_home);
        panelList = findViewById(R.id.panel_list);
        panelFav = findViewById(R.id.panel_fav);
        panelSet = findViewById(R.id.panel_set);
        panelListInner = findViewById(R.id.panel_list_inner);
        panelFavInner = findViewById(R.id.panel_fav_inner);
        panelSetText = findViewById(R.id.panel_set_text);
        panelSetProxy = findViewById(R.id.panel_set_proxy);
        panelSetFilter = findViewById(R.id.panel_set_filter);
        panelSetAdmin = findViewById(R.id.panel_set_admin);
        // Must follow the four settings lookups, because it snapshots those TextViews into
        // setCardViews in SetCards index order.
        bindSetCards();

        // 代理节点入口卡片（手机/电视都能点开；电视走 OK 焦点）
        bindProxyEntry();
        bindFilterEntry();
        bindAdminEntry();

        updateClock();
        bindNavigation();
        bindTouchLayer();
        applyClockVisibility();

        // 先用本地数据渲染首页，再拉远程列表刷新
        renderHome(repo.buildHome());
        // Passing true drops the repository cache first, so the remote fetch starts fresh instead
        // of reusing a previous result.
        refreshRemoteList(true);
        // The first clock tick; refreshTick then keeps rescheduling itself.
        handler.postDelayed(refreshTick, 1000);
    }

    /**
     * Starts an asynchronous remote load. Only onRemote acts: it rebuilds the home cards through
     * renderHome and shows the status message briefly.
     */
    private void refreshRemoteList(boolean clearFirst) {
        if (clearFirst) {
            ChannelRepository.clearCache();
        }
        repo.loadRemote(new ChannelRepository.Callback() {
            @Override public void onReady(List<Channel> all) { }
            @Override
            public void onRemote(List<Channel> channels, String statusMsg) {
                // The callback can arrive after the user has left, so a finishing activity skips
                // all view work.
                if (MainActivity.this.isFinishing()) return;
                // 拉远程只刷新首页卡片，不重建列表内容视图
                renderHome(repo == null ? new ArrayList<Channel>() : repo.buildHome());
                if (tvStatus != null) {
                    tvStatus.setText(statusMsg);
                    tvStatus.setVisibility(View.VISIBLE);
                    // Cancelling the pending hide before reposting restarts the four-second window
                    // for each new message.
                    handler.removeCallbacks(hideStatus);
                    handler.postDelayed(hideStatus, 4000);
                }
            }
        });
    }

    /**
     * Hides the status line at once and cancels any pending timed hide, so the runnable cannot
     * fire later and act on a newer message.
     */
    private void hideStatusNow() {
        handler.removeCallbacks(hideStatus);
        if (tvStatus != null) tvStatus.setVisibility(View.GONE);
    }

    // ================== 首页渲染 ==================
    private void renderHome(List<Channel> list) {
        // 首页卡片按频道过滤设置再过滤一道
        list = FilterStore.filterVisible(this, list);
        // 已有完整卡片且数量一致：只换海报/标题/绑定，不删 view
        if (!cards.isEmpty() && cards.size() == Math.min(4, list.size())) {
            ensureCardPlacement();   // 旋转后卡片可能仍在旧父容器里，先重新排布
            // Each home entry is updated in place rather than replaced, because the card's click
            // listener and long-press listener hold that exact Channel object. Copying urls and
            // fields into dst makes an old listener act on the new data. Only the first
            // cards.size() entries of list are read, which the size check above guarantees exist.
            for (int i = 0; i < cards.size(); i++) {
                Channel src = list.get(i);
                Channel dst = home.get(i);
                dst.urls.clear();
                dst.urls.addAll(src.urls);
                updateCardFace(dst, src, i);
            }
            updateRecentBar();
            refreshCardFavBadges();
            return;
        }
        // Full rebuild, taken on the first render, after onConfigurationChanged empties both
        // lists, or when the visible count changes, for example four cards before and three after
        // a filter.
        home.clear();
        cards.clear();
        cardRow.removeAllViews();
        if (cardRowBottom != null) cardRowBottom.removeAllViews();

        // At most four cards; an empty list leaves both rows empty, and the delayed focus below
        // then does nothing.
        int max = Math.min(4, list.size());
        for (int i = 0; i < max; i++) {
            Channel c = list.get(i);

            // Inflating against cardRow gives the card proper layout params without attaching it;
            // HomeLayout.relayout later decides which row each card lands in.
            View item = getLayoutInflater().inflate(R.layout.item_channel_card, cardRow, false);
            LinearLayout card = (LinearLayout) item;

            ImageView poster = item.findViewById(R.id.card_poster);
            TextView num = item.findViewById(R.id.card_num);
            TextView name = item.findViewById(R.id.card_name);
            TextView sub = item.findViewById(R.id.card_sub);
            TextView live = item.findViewById(R.id.card_live);
            TextView tag = item.findViewById(R.id.card_tag);

            name.setText(c.name);
            sub.setText(c.sub);
            // A channel's own number wins; otherwise the slot number is zero-padded, so index 0
            // shows "01".
            num.setText(c.num == null ? String.format("%02d", i + 1) : c.num);

            int posterRes = posterRes(c.poster, i);
            poster.setImageResource(posterRes);
            setCardAccent(card, c.accentColor);

            tag.setVisibility(View.GONE);
            live.setVisibility(View.VISIBLE);

            // 收藏角标 + 长按收藏/取消收藏
            bindFavBadge(card, c);
            // Cards take focus only on TV devices, but stay clickable everywhere, so phones use
            // touch alone.
            UiMode.setFocusable(card, isTvDevice);
            UiMode.setClickableAlways(card);

            final int index = i;
            // Focus records the card in focused and lastCardIndex, which DPAD moves and returning
            // from the top bar rely on; it also scales the card and swaps its background.
            card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focused = index;
                        lastCardIndex = index;
                        v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(140).start();
                        v.setBackgroundResource(R.drawable.bg_card_focus);
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(140).start();
                        v.setBackgroundResource(R.drawable.bg_card_normal);
                    }
                }
            });

            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    play(c);
                }
            });

            home.add(c);
            cards.add(card);
        }

        HomeLayout.relayout(this, cardRow, cards);  // 把卡片排到正确的行
        // Posting defers the height calculation until cardRow has been laid out; before the first
        // layout getHeight returns zero, and applyCardHeight would skip.
        cardRow.post(new Runnable() { @Override public void run() { applyCardHeight(); } });

        updateRecentBar();

        // 延迟聚焦当前卡片
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // The double modulo keeps a stale focused value in range, for example 5 with four
                // cards gives 1 and -1 gives 3. The top bar is then synced to the tab HomeNav maps
                // that card to, or to home.
                if (!cards.isEmpty() && !isFinishing()) {
                    int idx = ((focused % cards.size()) + cards.size()) % cards.size();
                    int tab = HomeNav.tabForCard(idx, cards.size());
                    focusCard(idx, tab == HomeNav.NONE ? HomeNav.TAB_HOME : tab);
                }
            }
        }, 200);
    }

    /** 原地刷新已有卡片（仅频道池变化、卡片数量不变） */
    private void updateCardFace(Channel dst, Channel src, int index) {
        // An out-of-range index is ignored, so a caller iterating a longer list cannot touch a
        // missing card.
        if (index < 0 || index >= cards.size()) return;
        LinearLayout card = cards.get(index);
        // Any exception stops only this card's refresh: fields already copied stay, the rest keep
        // their old values, and the caller's loop continues.
        try {
            TextView name = card.findViewById(R.id.card_name);
            TextView sub = card.findViewById(R.id.card_sub);
            TextView num = card.findViewById(R.id.card_num);
            ImageView poster = card.findViewById(R.id.card_poster);
            dst.name = src.name;
            dst.sub = src.sub;
            dst.poster = src.poster;
            dst.id = src.id;
            dst.accentColor = src.accentColor;
            name.setText(src.name);
            sub.setText(src.sub);
            // Unlike the full build, the number is always slot-based here, so a channel's own
            // number is not shown after an in-place refresh.
            num.setText(String.format("%02d", index + 1));
            poster.setImageResource(posterRes(src.poster, index));
            // An accent of zero falls back to the per-slot palette from accentForIndex.
            setCardAccent(card, src.accentColor != 0 ? src.accentColor : accentForIndex(index));
            bindFavBadge(card, dst);
        } catch (Exception ignored) { }
    }

    /**
     * Cycles a fixed four-colour palette by slot. Math.abs keeps negative input in range: i = 5
     * gives entry 1, i = -2 gives entry 2.
     */
    private static int accentForIndex(int i) {
        final int[] ACCENTS = {0xFF3E8EFF, 0xFF19B7E6, 0xFF8B6BFF, 0xFFFF8A3E};
        return ACCENTS[Math.abs(i) % ACCENTS.length];
    }

    /**
     * Shows the heart badge only when the repository reports the channel as a favourite. Each call
     * replaces the card's long-click listener, so it always toggles the channel bound last.
     */
    private void bindFavBadge(final LinearLayout card, final Channel c) {
        TextView fav = card.findViewById(R.id.card_fav);
        if (fav == null) return;
        fav.setVisibility(repo != null && repo.isFav(c) ? View.VISIBLE : View.GONE);
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                toggleFavWithHint(c);
                return true;
            }
        });
    }

    /** 旋转后卡片可能仍住在旧父容器（如第二排），复用更新路径前先按当前方向重新排布 */
    private void ensureCardPlacement() {
        // Used by renderHome's in-place path: it re-reads the orientation and moves cards between
        // rows only when cardPlacementCorrect finds one in the wrong parent.
        if (cards.isEmpty() || cardRow == null) return;
        portrait = UiMode.isPortrait(this);
        if (cardPlacementCorrect()) return;
        HomeLayout.relayout(this, cardRow, cards);
        cardRow.post(new Runnable() {
            // Resetting cardHeight to zero forces applyCardHeight to re-apply, since it skips
            // whenever the computed height equals the cached one.
            @Override public void run() { cardHeight = 0; applyCardHeight(); }
        });
    }

    /**
     * Two cards per row when a bottom row exists, otherwise four in one row. Example with a bottom
     * row: card 3 gives 3 / 2 = 1, so it must sit in cardRowBottom.
     */
    private boolean cardPlacementCorrect() {
        int perRow = cardRowBottom != null ? 2 : 4;
        for (int i = 0; i < cards.size(); i++) {
            ViewGroup parent = (ViewGroup) cards.get(i).getParent();
            ViewGroup expected = (i / perRow == 0) ? cardRow : cardRowBottom;
            if (parent != expected) return false;
        }
        return true;
    }

    /** 卡片高度公式见 HomeLayout.cardHeightFor */
    private void applyCardHeight() {
        // Reads the measured height of the top row, lets HomeLayout.cardHeightFor pick one height
        // for all cards, and writes it into every card's layout params. A result of zero or less,
        // or one unchanged from cardHeight, is ignored, which avoids needless relayouts.
        if (cardRow == null) return;
        int rw = cardRow.getHeight();
        boolean bottom = cardRowBottom != null && cardRowBottom.getVisibility() == View.VISIBLE;
        int h = HomeLayout.cardHeightFor(this, rw, bottom,
                getResources().getDisplayMetrics().heightPixels);
        if (h <= 0 || h == cardHeight) return;
        cardHeight = h;
        for (int i = 0; i < cards.size(); i++) {
            View c = cards.get(i);
            if (c.getLayoutParams() != null)
                c.getLayoutParams().height = h;
        }
        cardRow.requestLayout();
        if (cardRowBottom != null) cardRowBottom.requestLayout();
    }

    /**
     * Passing -1 moves focus without touching the top bar's selected tab.
     */
    private void focusCard(int index) { focusCard(index, -1); }

    /** 聚焦卡片；toNav >= 0 时同时同步顶部导航选中态 */
    private void focusCard(int index, int toNav) {
        if (cards.isEmpty()) return;
        // 手机只用触摸，不移动焦点
        if (!isTvDevice) return;
        // Wraps the index: -1 with four cards gives -1 % 4 = -1, then +4 = 3. This matters because
        // callers may pass neighbours without bounds checks.
        int i = index % cards.size();
        if (i < 0) i += cards.size();
        focused = i;
        lastCardIndex = i;
        // Landing on a card by this path ends any record of having come down to the recent card.
        recentFromCard = HomeNav.FROM_NOWHERE;
        movingFocus = true;
        cards.get(i).requestFocus();
        if (toNav >= 0) setNavSelected(HomeNav.clampTab(toNav));
        movingFocus = false;
    }

    /** 方向键在频道卡片间移动 */
    private boolean moveCardFocus(int keyCode) {
        // Returns true whenever it handles a DPAD key, even with no move, so LEFT on the first
        // card or RIGHT on the last is consumed and focus stays put instead of wandering.
        if (cards.isEmpty()) return false;
        int i = focused;
        if (i < 0 || i >= cards.size()) i = 0;

        boolean has2Rows = HomeLayout.rowCount(this) > 1;

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (i > 0) focusCard(i - 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (i < cards.size() - 1) focusCard(i + 1);
            return true;
        }
        // With two rows, verticalNeighbor gives the card above, or a negative value on the top
        // row. HomeNav then chooses between moving to that card and going up to the tab mapped
        // from the current card.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            int upIdx = has2Rows ? HomeLayout.verticalNeighbor(this, i, cards.size(), -1) : -1;
            if (HomeNav.upFromCard(upIdx >= 0) == HomeNav.ACT_CARD_MOVE) {
                focusCard(upIdx);
            } else {
                int tab = HomeNav.tabForCard(i, cards.size());
                focusNav(tab == HomeNav.NONE ? HomeNav.TAB_HOME : tab);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // DOWN goes to the card below when one exists. Otherwise, if the recent row is
            // visible, it goes to the recent card and records the origin card, so UP can come back
            // to it.
            final int downIdx = has2Rows ? HomeLayout.verticalNeighbor(this, i, cards.size(), 1) : -1;
            int action = HomeNav.downFromCard(downIdx >= 0, recentCard != null && recentRow.getVisibility() == View.VISIBLE);
            if (action == HomeNav.ACT_CARD_MOVE) {
                focusCard(downIdx);
            } else if (action == HomeNav.ACT_TO_RECENT) {
                recentFromCard = i;
                recentCard.requestFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * A poster string containing a known fragment picks that drawable, and checks run in order, so
     * "x_nbtv3" maps to the third poster. Null or unmatched strings fall back by slot, and any
     * index of 3 or more uses the fourth.
     */
    private int posterRes(String poster, int index) {
        if (poster == null) poster = "";
        if (poster.contains("nbtv1")) return R.drawable.poster_nbtv1;
        if (poster.contains("nbtv2")) return R.drawable.poster_nbtv2;
        if (poster.contains("nbtv3")) return R.drawable.poster_nbtv3;
        if (poster.contains("nbtv4")) return R.drawable.poster_nbtv4;
        switch (index) {
            case 0: return R.drawable.poster_nbtv1;
            case 1: return R.drawable.poster_nbtv2;
            case 2: return R.drawable.poster_nbtv3;
            default: return R.drawable.poster_nbtv4;
        }
    }

    /** 最近播放缩略：宁波四台用 poster 图；其它频道用渐变底色+居中频道名 */
    private void setRecentThumb(Channel c) {
        // Channels for which ChannelRepository.isNingboHome accepts the id reuse a bundled poster,
        // chosen by passing the id to posterRes. All others get a generated gradient tile with the
        // channel name.
        if (recentThumb == null) return;
        if (c != null && ChannelRepository.isNingboHome(c.id)) {
            recentThumb.setImageResource(posterRes(c.id, 0));
            return;
        }
        String label = c == null || c.name == null ? "" : c.name.trim();
        // Tiles are cached by trimmed name, so repeated refreshes of the recent bar do not redraw
        // the same bitmap.
        Bitmap bmp = thumbCache.get(label);
        if (bmp == null) {
            bmp = makeThumbBitmap(label, thumbLabel(label), thumbPaletteIndex(label));
            thumbCache.put(label, bmp);
        }
        recentThumb.setImageBitmap(bmp);
    }

    /** 缩略图内文字：去掉空白，为空时用 TV */
    static String thumbLabel(String name) {
        // All whitespace is removed rather than trimmed, so "A B C" becomes "ABC"; null or blank
        // names give "TV".
        String s = name == null ? "" : name.replaceAll("\\s+", "");
        if (s.isEmpty()) return "TV";
        return s;
    }

    static int thumbPaletteIndex(String name) {
        // Hashes the name to a palette slot, so the same name always gets the same gradient, with
        // five slots matching makeThumbBitmap's palette table.
        return Math.abs((name == null ? "" : name).hashCode()) % 5;
    }

    /**
     * One bitmap per distinct recent-channel name, kept for the activity's lifetime.
     */
    private final Map<String, Bitmap> thumbCache = new HashMap<>();

    /**
     * Draws a 168 by 96 tile: a diagonal two-stop gradient from the chosen palette, a faint
     * top-down white glow, then the label in bold white with a shadow, centred.
     */
    static Bitmap makeThumbBitmap(String name, String shortLabel, int paletteIdx) {
        final int w = 168, h = 96;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        int[][] palettes = {
                {0xFF2E7FE8, 0xFF54A0FF},
                {0xFF0E7C8C, 0xFF19B7E6},
                {0xFF5B3FA8, 0xFF8B6BFF},
                {0xFFB0481F, 0xFFFF8A3E},
                {0xFF8A1E3C, 0xFFFF4D5E},
        };
        int[] c = palettes[paletteIdx % palettes.length];
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{c[1], c[0]});
        gd.setBounds(0, 0, w, h);
        gd.draw(canvas);
        GradientDrawable glow = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x2EFFFFFF, 0x00FFFFFF});
        glow.setBounds(0, 0, w, h);
        glow.draw(canvas);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(Paint.Align.CENTER);
        p.setFakeBoldText(true);
        p.setShadowLayer(3, 0, 2, 0x66000000);
        // 字数越多字号越小
        int len = shortLabel.length();
        // Font size shrinks in steps with label length: up to 2 characters gives 36, 3 gives 32, 4
        // gives 27, 5 to 6 give 22, and longer labels give 18, so "ABCDE" is drawn at 22.
        float fs = len <= 2 ? 36f : len <= 3 ? 32f : len <= 4 ? 27f : len <= 6 ? 22f : 18f;
        p.setTextSize(fs);
        float cx = w / 2f;
        // ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down until the text's visual middle sits at h / 2 = 48.
        float cy = h / 2f - (p.ascent() + p.descent()) / 2f;
        canvas.drawText(shortLabel, cx, cy, p);
        return bmp;
    }

    /**
     * Tints a card with its accent colour: a strong bottom-to-top wash behind the poster, alpha
     * 242 then 102 fading to transparent, and a lighter one over the front, alpha 89 then 31. The
     * number text also takes the accent colour.
     */
    private void setCardAccent(View card, int color) {
        View poster = card.findViewById(R.id.card_poster);
        View tint = card.findViewById(R.id.card_tint);

        GradientDrawable posterWash = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{withAlpha(color, 242), withAlpha(color, 102), 0x00000000});
        poster.setBackground(posterWash);

        GradientDrawable frontWash = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{withAlpha(color, 89), withAlpha(color, 31), 0x00000000});
        tint.setBackground(frontWash);

        TextView num = card.findViewById(R.id.card_num);
        num.setTextColor(color);
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits: withAlpha(0xFF123456, 102) gives 0x66123456.
     */
    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    // ================== 最近播放 ==================
    private void updateRecentBar() {
        // Resolves the last played channel from its saved key and fills the recent row, or hides
        // the row when nothing usable is found.
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        String last = sp.getString(KEY_LAST, null);

        Channel recent = null;

        // 1) 优先在完整频道列表里按上次播放的 key 找回频道
        if (last != null && !last.isEmpty()) {
            // Search pool order: the raw active list if present; else an empty pool when the main
            // source is off (so only the home cards can match); else all channels, or the last
            // remote result if that is empty.
            List<Channel> searchPool = ChannelRepository.rawActiveOrNull();
            if (searchPool == null) {
                if (repo != null && !ExtraSources.isMainOn(this)) {
                    searchPool = new ArrayList<Channel>();
                } else {
                    searchPool = ChannelRepository.allChannels();
                    if (searchPool.isEmpty() && repo != null) searchPool = repo.lastRemote();
                }
            }
            recent = findChannelByKey(last, searchPool);
            // The home cards are a last resort, so a recent channel can still be shown before any
            // full list arrives.
            if (recent == null) recent = findChannelByKey(last, home);   // 兜底：首页 4 个
            // 完整列表还没回来 → 稍后再刷一次
            if (recent == null && !ChannelRepository.hasFullList()) {
                // The full list has not loaded yet, so a retry is scheduled after 1500 ms.
                handler.removeCallbacks(refreshRecentLater);
                handler.postDelayed(refreshRecentLater, 1500);
            }
        }

        boolean hasLast = (last != null && !last.isEmpty());

        // 2) 没记录上次但有首页频道时，用当前焦点代替
        if (recent == null && !hasLast && !home.isEmpty()) {
            recent = home.get(focused % home.size());
        }

        // 3) 有上次记录但没找到 → 稍后重试，不拿别的频道代替
        if (recent == null && hasLast) {
            // This also runs when the retry above was just queued; removeCallbacks drops that one,
            // so the effective delay is 1200 ms. Retries continue on each call while the saved key
            // stays unresolved.
            handler.removeCallbacks(refreshRecentLater);
            handler.postDelayed(refreshRecentLater, 1200);
        }

        // 日志：上次保存的 key 与查找结果
        Log.i("NBTV_RECENT", "lastKey=" + last
                + " | allChannels=" + ChannelRepository.allChannels().size()
                + " hasFullList=" + ChannelRepository.hasFullList()
                + " | target=" + (recent == null ? "null" : recent.name + "/" + recent.sub + "/" + recent.id));

        // 被频道过滤隐藏的频道不显示在最近播放
        if (recent != null && !FilterStore.visible(this, recent)) {
            // Honouring the filter here keeps hidden channels off the recent card too, matching
            // the filtered home cards and lists.
            Log.i("NBTV_RECENT", "target hidden by channel filter → recent row GONE");
            recent = null;
        }

        // No candidate hides the whole row, and the moveCardFocus and onKeyDown DOWN handling then
        // skip the recent card because it checks the row's visibility.
        if (recent == null) {
            recentRow.setVisibility(View.GONE);
            return;
        }

        recentRow.setVisibility(View.VISIBLE);
        tvRecentName.setText(recent.name);
        setRecentThumb(recent);
        // Shows the channel's group when it has a non-blank sub, otherwise the channel's own tag
        // text.
        String src = recent.sub != null && !recent.sub.trim().isEmpty()
                ? "来自「" + recent.sub.trim() + "」" : recent.tag();
        tvRecentTip.setText(isTvDevice
                ? "上次播放 · 按 OK 继续观看（" + src + "）"
                : "上次播放 · 点一下继续观看（" + src + "）");
        if (tvRecentLive != null) tvRecentLive.setVisibility(View.VISIBLE);

        if (recentCard != null) {
            final Channel fc = recent;
            // Listeners are rebound on every call so a click always plays the channel resolved
            // most recently, not the one from the first render.
            recentCard.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { play(fc); }
            });
            recentCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    v.animate()
                            .scaleX(hasFocus ? 1.03f : 1f)
                            .scaleY(hasFocus ? 1.03f : 1f)
                            .setDuration(120)
                            .start();
                    v.setBackgroundResource(hasFocus
                            ? R.drawable.bg_recent_card_focus
                            : R.drawable.bg_recent_card);
                    if (recentAccent != null) {
                        recentAccent.setBackgroundColor(hasFocus ? 0xFFFFFFFF : 0xFF3E8EFF);
                    }
                    // Losing focus clears the origin record, so a later UP from elsewhere does not
                    // jump back to a stale card.
                    if (!hasFocus) recentFromCard = HomeNav.FROM_NOWHERE;
                }
            });
        }
    }

    /**
     * Reused by the retries in updateRecentBar so removeCallbacks can find and replace the pending
     * one.
     */
    private final Runnable refreshRecentLater = new Runnable() {
        @Override public void run() { updateRecentBar(); }
    };

    /**
     * 按保存的 key 找频道：支持 id:、g:分组::名、n:名 三种前缀；
     * 其它旧格式按 id 或频道名兜底。
     */
    private Channel findChannelByKey(String key, List<Channel> pool) {
        // Returns the first match in pool order, or null for an empty key or pool. Names and
        // groups are compared after ChannelRepository.channelKey normalisation.
        if (key == null || key.isEmpty()) return null;
        if (pool == null || pool.isEmpty()) return null;

        // Exact id match only; "id:42" returns the first channel whose id equals "42", and no name
        // fallback is tried.
        if (key.startsWith("id:")) {
            String rid = key.substring(3);
            for (Channel c : pool) {
                if (rid.equals(c.id)) return c;
            }
            return null;
        }
        // Format "g:group::name". The group-and-name pair is tried first, then the name alone in
        // any group; a body without "::" matches nothing.
        if (key.startsWith("g:")) {
            String body = key.substring(2);
            int sep = body.indexOf("::");
            if (sep >= 0) {
                String sub = ChannelRepository.channelKey(body.substring(0, sep));
                String nm = ChannelRepository.channelKey(body.substring(sep + 2));
                for (Channel c : pool) {
                    if (ChannelRepository.channelKey(c.sub).equals(sub)
                            && ChannelRepository.channelKey(c.name).equals(nm)) return c;
                }
                for (Channel c : pool) {
                    if (ChannelRepository.channelKey(c.name).equals(nm)) return c;
                }
            }
            return null;
        }
        // Per channel, an exact normalised name wins, but a containment match on an earlier
        // channel also returns, so pool order decides between similar names.
        if (key.startsWith("n:")) {
            String nm = ChannelRepository.channelKey(key.substring(2));
            for (Channel c : pool) {
                if (ChannelRepository.channelKey(c.name).equals(nm)) return c;
                if (channelStartsWith(c.name, nm)) return c;
            }
            return null;
        }

        // 旧数据兜底
        for (Channel c : pool) {
            // Keys without a known prefix are tried as a raw id, then as an exact normalised name,
            // then by containment.
            if (key.equals(c.id)) return c;
        }
        String k = ChannelRepository.channelKey(key);
        // A key that normalises to empty would otherwise match nothing useful, so it stops here.
        if (k.isEmpty()) return null;
        for (Channel c : pool) {
            if (ChannelRepository.channelKey(c.name).equals(k)) return c;
        }
        for (Channel c : pool) {
            if (channelStartsWith(c.name, k)) return c;
        }
        return null;
    }

    /**
     * Despite its name, it tests containment either way after normalisation: "ab" matches "abc"
     * and "abc" matches "ab". Either side being empty never matches.
     */
    private static boolean channelStartsWith(String name, String key) {
        String n = ChannelRepository.channelKey(name);
        if (n.isEmpty() || key.isEmpty()) return false;
        return n.contains(key) || key.contains(n);
    }

    // ================== 导航 ==================
    private void bindNavigation() {
        // Wires the four top tabs; their array order is the tab index used by navIndex, selectTab
        // and focusNav.
        final int[] navIds = {R.id.nav_home, R.id.nav_list, R.id.nav_fav, R.id.nav_setting};
        for (int i = 0; i < navIds.length; i++) {
            final int pos = i;
            TextView tab = findViewById(navIds[i]);
            UiMode.setFocusable(tab, isTvDevice);
            UiMode.setClickableAlways(tab);

            tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    if (!isTvDevice) {
                        // 手机：tab 不抢焦点
                        v.setFocusable(false);
                        // On phones a tab that somehow gains focus gives it up and keeps its
                        // focusability off, then the selected styling is restored from navIndex.
                        v.setFocusableInTouchMode(false);
                        setNavSelected(navIndex);
                        return;
                    }
                    // On TV, focusing a tab makes it the current tab and scales it up; it does not
                    // switch panels, which selectTab or the LEFT/RIGHT handlers do.
                    if (hasFocus) {
                        navIndex = pos;
                        v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).start();
                        tabStyle((TextView) v, true);
                    } else {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                        // A tab losing focus keeps the active style if it is still the current
                        // tab, so the bar shows the selected tab while focus is down in a panel.
                        tabStyle((TextView) v, pos == navIndex);
                    }
                }
            });

            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectTab(pos);
                }
            });
        }
        // Starts with the home tab highlighted.
        setNavSelected(0);
    }

    /** 手机：点击空白处隐藏状态提示 */
    private void bindTouchLayer() {
        // Phones only: the recent card is stripped of touch focusability, and tapping the root
        // background dismisses the status line.
        if (isTvDevice) return;
        UiMode.stripFocusableOnTouch(recentCard, this);
        View main = findViewById(R.id.main_root);
        if (main != null) {
            main.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hideStatusNow();
                }
            });
        }
    }

    /**
     * Records and highlights the tab, shows its panel, and builds that panel's content lazily,
     * since each loader returns early when its container already has rows.
     */
    private void selectTab(int index) {
        navIndex = index;
        setNavSelected(index);
        switch (index) {
            case HomeNav.TAB_HOME: showPanel(PANEL_HOME); break;
            case HomeNav.TAB_LIST: showPanel(PANEL_LIST); loadListTab();   break;
            case HomeNav.TAB_FAV:  showPanel(PANEL_FAV);  loadFavTab();    break;
            case HomeNav.TAB_SET:  showPanel(PANEL_SET);  loadSetTab();    break;
        }
        focusNav(index);   // 电视拿焦点；手机只更新选中态
    }

    /**
     * Exactly one non-null panel stays visible; leaving home also hides the home-only status
     * message.
     */
    private void showPanel(int i) {
        panelIndex = i;
        View[] panels = {panelHome, panelList, panelFav, panelSet};
        for (int k = 0; k < panels.length; k++) {
            if (panels[k] != null)
                panels[k].setVisibility(k == i ? View.VISIBLE : View.GONE);
        }
        if (i != PANEL_HOME) hideStatusNow();
    }

    // ================== 频道列表 ==================
    private void loadListTab() {
        // The list is built once and reused; callers force a rebuild by clearing panelListInner
        // first. Without a non-empty active pool it uses channelsForHome's fallback chain.
        if (panelListInner.getChildCount() > 0) return;
        List<Channel> pool = ChannelRepository.activeChannelsOrNull();
        List<Channel> list = (pool != null && !pool.isEmpty()) ? new ArrayList<>(pool) : null;
        if (list == null) {
            list = channelsForHome();
        }
        // 被过滤隐藏的频道不出现在列表
        list = FilterStore.filterVisible(this, list);
        fillPanelList(panelListInner, list);
    }

    // ================== 收藏夹 ==================
    private void loadFavTab() {
        // Built once per clear: a non-focusable title, then either a help text or the favourite
        // rows from fillPanelList, filtered the same way as the other views.
        if (panelFavInner.getChildCount() > 0) return;
        List<Channel> favs = FilterStore.filterVisible(this, repo == null ? new ArrayList<Channel>() : repo.favorites());
        Resources res = getResources();
        int padH = res.getDimensionPixelSize(R.dimen.home_fav_title_pad_h);
        int padT = res.getDimensionPixelSize(R.dimen.home_fav_title_pad_top);
        int padB = res.getDimensionPixelSize(R.dimen.home_fav_title_pad_bottom);
        // Dimensions come back in pixels, but setTextSize(int) takes sp, so each is divided by
        // scaledDensity and rounded: 36 px at 2.0 gives 18 sp.
        int titleSp = (int) (res.getDimension(R.dimen.home_fav_title_text) / res.getDisplayMetrics().scaledDensity + 0.5f);
        float rowTextSp = res.getDimension(R.dimen.home_row_text) / res.getDisplayMetrics().scaledDensity;
        int emptySp = (int) (res.getDimension(R.dimen.home_empty_text) / res.getDisplayMetrics().scaledDensity + 0.5f);
        int emptyPadV = res.getDimensionPixelSize(R.dimen.home_empty_pad_v);
        int lineGap = res.getDimensionPixelSize(R.dimen.home_empty_line_gap);

        TextView title = new TextView(this);
        title.setText(favs.isEmpty() ? "收藏夹" : "收藏夹 · 共 " + favs.size() + " 个频道");
        title.setTextColor(res.getColor(R.color.text_main));
        title.setTextSize(titleSp);
        title.getPaint().setFakeBoldText(true);
        title.setPadding(padH, padT, padH, padB);
        title.setFocusable(false);
        panelFavInner.addView(title);

        if (favs.isEmpty()) {
            TextView empty = new TextView(this);
            StringBuilder help = new StringBuilder();
            help.append("还没有收藏的频道\n\n");
            if (isTvDevice) {
                help.append("· 播放中长按 OK → 收藏当前频道\n")
                    .append("· 频道列表里长按 OK → 收藏该频道\n")
                    .append("· 收藏后频道名字最后会带 ❤️，再长按一次取消\n\n")
                    .append("按 ▼ 可进入列表操作。");
            } else {
                help.append("· 播放中长按画面 → 收藏当前频道\n")
                    .append("· 或点画面 → 快捷栏「收藏」（上排第 4 颗）\n")
                    .append("· 频道列表里长按某一行 → 收藏该频道\n")
                    .append("· 收藏后频道名字最后会带 ❤️，再长按一次取消");
            }
            empty.setText(help.toString());
            empty.setTextColor(res.getColor(R.color.text_sub));
            empty.setTextSize(emptySp);
            empty.setLineSpacing(lineGap, 1f);
            empty.setPadding(padH, padT, padH, emptyPadV);
            // On TV the empty-state text is made focusable so that DOWN from the tab bar and
            // focusFirstFocusable have something to land on.
            empty.setFocusable(isTvDevice);
            empty.setFocusableInTouchMode(isTvDevice);
            panelFavInner.addView(empty);
        } else {
            fillPanelList(panelFavInner, favs);
        }
    }

    // ================== 设置 ==================
    // 代理节点入口
    private void bindProxyEntry() {
        // The card label reflects the saved proxy state, so it is rewritten after each save in the
        // dialog.
        if (panelSetProxy == null) return;
        setCardText(panelSetProxy, ProxyDialog.cardLabel(this));
        panelSetProxy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ProxyDialog.show(MainActivity.this, new ProxyDialog.OnSaved() {
                    @Override public void onSaved(boolean enabled) {
                        if (panelSetProxy != null)
                            setCardText(panelSetProxy, ProxyDialog.cardLabel(MainActivity.this));
                    }
                });
            }
        });
    }

    /** 频道过滤入口：保存后刷新相关界面 */
    private void bindFilterEntry() {
        // After a save, the card label is rewritten and refreshFilterViews rebuilds every view
        // that shows channels, so the new filter applies everywhere at once.
        if (panelSetFilter == null) return;
        setCardText(panelSetFilter, FilterDialog.cardLabel(this));
        panelSetFilter.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FilterDialog.show(MainActivity.this, new FilterDialog.OnSaved() {
                    @Override public void onSaved(int returnFocusTab) {
                        if (panelSetFilter != null)
                            setCardText(panelSetFilter, FilterDialog.cardLabel(MainActivity.this));
                        refreshFilterViews();
                    }
                });
            }
        });
    }

    /** 管理员卡：已解锁直接打开功能显示管理，否则先输管理密码 */
    private void bindAdminEntry() {
        // When already unlocked, the management dialog opens at once; otherwise PassDialog checks
        // the input with AdminGate.verify, and on success the same dialog opens.
        if (panelSetAdmin == null) return;
        refreshAdminCards();
        panelSetAdmin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (AdminGate.isUnlocked()) {
                    openAdminVis();
                } else {
                    PassDialog.showInput(MainActivity.this,
                            "管理员解锁",
                            "输 4~8 位管理密码，输对后显示高级功能卡片。",
                            new PassDialog.Checker() {
                                @Override public boolean check(String input) {
                                    return AdminGate.verify(MainActivity.this, input);
                                }
                            },
                            new PassDialog.OnSet() {
                                @Override public void onSet(String newPass) { openAdminVis(); }
                            });
                }
            }
        });
    }

    /**
     * Any change in the management dialog re-runs refreshAdminCards, so guarded cards appear or
     * disappear without reopening the settings panel.
     */
    private void openAdminVis() {
        AdminVisDialog.show(this, new AdminVisDialog.OnChanged() {
            @Override public void onChanged() {
                refreshAdminCards();   // 切换后刷新卡片显示
            }
        });
    }

    /**
     * Array order must match SetCards indexes, filter, proxy, admin, since visibility, ordering
     * and focus moves all index it by those numbers.
     */
    private void bindSetCards() {
        setCardViews = new TextView[]{panelSetFilter, panelSetProxy, panelSetAdmin};
        try {
            panelSetCards = findViewById(R.id.panel_set_cards);
        } catch (Throwable ignored) { }
    }

    /** 各设置卡是否需要管理员密码 */
    private boolean[] setGuardedFlags() {
        // Computed fresh on every call, so toggles made in the management dialog take effect
        // immediately; the third slot is the admin card.
        return new boolean[]{
                AdminGate.isGuarded(this, AdminGate.F_FILTER),   // 频道显示与口令
                AdminGate.isGuarded(this, AdminGate.F_PROXY),    // 代理节点
                false                                  // 管理员卡永不受保护（防锁死）
        };
    }

    /**
     * Rewrites all three card labels, sets each card's visibility from SetCards.visible and its
     * guard flag, then rebuilds the card grid in the current order.
     */
    private void refreshAdminCards() {
        if (setCardViews == null) return;
        boolean[] g = setGuardedFlags();
        boolean unlocked = AdminGate.isUnlocked();
        // 每次刷新重写卡片文字
        if (panelSetFilter != null) setCardText(panelSetFilter, FilterDialog.cardLabel(this));
        if (panelSetProxy != null) setCardText(panelSetProxy, ProxyDialog.cardLabel(this));
        if (panelSetAdmin != null)
            setCardText(panelSetAdmin, unlocked
                    ? SetCards.title(2) + "\n已解锁 · 点此管理功能显示"
                    : SetCards.title(2) + "\n未解锁 · 输密码显示高级功能");
        // 可见性由 SetCards.visible 按是否受保护决定
        for (int i = 0; i < 3; i++) {
            // A null slot, a card missing from the layout, is skipped rather than hidden.
            TextView cv = setCardViews[i];
            if (cv == null) continue;
            cv.setVisibility(SetCards.visible(i, g[i]) ? View.VISIBLE : View.GONE);
        }
        placeSetCards();
    }

    /** 运行期重排设置卡片：按 SetCards.order 每行两张 */
    private void placeSetCards() {
        // Rebuilds the settings grid from scratch in SetCards.order, two cards per row. Any
        // exception stops the rebuild part-way, leaving the grid partly built.
        if (panelSetCards == null || setCardViews == null) return;
        int[] order = SetCards.order(setGuardedFlags());
        try {
            // Each card is detached from its current parent before reuse, because Android throws
            // when adding a view that already has a parent.
            panelSetCards.removeAllViews();
            for (int i = 0; i < 3; i++) {
                TextView cv = setCardViews[i];
                if (cv != null) {
                    ViewGroup pp = (ViewGroup) cv.getParent();
                    if (pp != null) pp.removeView(cv);
                }
            }
            // Rows are separated by a vertical gap Space, and cards within a row by a horizontal
            // one, both setCardGapPx in size.
            for (int r = 0; r < order.length; r += 2) {
                if (r > 0) {
                    Space gap = new Space(this);
                    gap.setLayoutParams(new LinearLayout.LayoutParams(
                            1, setCardGapPx()));
                    panelSetCards.addView(gap);
                }
                final LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int c = 0; c < 2; c++) {
                    if (c > 0) {
                        Space h = new Space(this);
                        h.setLayoutParams(new LinearLayout.LayoutParams(
                                setCardGapPx(), 1));
                        row.addView(h);
                    }
                    // An odd count is padded with a weighted filler, so three cards give rows [a,
                    // b] and [c, filler], and c keeps half width.
                    if (r + c < order.length) {
                        TextView card = setCardViews[order[r + c]];
                        styleSetCard(card);
                        row.addView(card, new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    } else {
                        View filler = new View(this);
                        filler.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
                        row.addView(filler);
                    }
                }
                // Heights can only be compared once the row has been measured, hence the posted
                // equalize step.
                panelSetCards.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // 排版完成后把这一行卡片撑到同样高
                row.post(new Runnable() { @Override public void run() { equalizeRowHeights(row); } });
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Looks up the home_list_gap dimension by name at runtime; if it is absent, falls back to 8
     * dp, which at density 2.0 gives 16 px.
     */
    private int setCardGapPx() {
        int resId = getResources().getIdentifier("home_list_gap", "dimen", getPackageName());
        return resId == 0 ? (int) (8 * getResources().getDisplayMetrics().density + 0.5f) : getResources().getDimensionPixelSize(resId);
    }

    /** 把每一排设置卡片撑到同一高度 */
    private void equalizeSetCardRows() {
        // Re-equalizes every row in the grid; non-LinearLayout children such as the gap Spaces are
        // skipped.
        if (panelSetCards == null) return;
        for (int r = 0; r < panelSetCards.getChildCount(); r++) {
            View rowView = panelSetCards.getChildAt(r);
            if (rowView instanceof LinearLayout) equalizeRowHeights((LinearLayout) rowView);
        }
    }

    /**
     * Two passes. First, any TextView with a fixed height is reset to wrap_content and the method
     * reposts itself, so it runs again after a fresh measure. Second, every TextView gets the
     * tallest measured height, for example 120 and 150 px become 150 and 150. Without the reset, a
     * card whose text shrank could never get shorter.
     */
    private void equalizeRowHeights(final LinearLayout row) {
        // 先恢复 wrap_content 量出实际高度，再统一设成最高值
        boolean relayout = false;
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof TextView && v.getLayoutParams() != null
                    && v.getLayoutParams().height != LinearLayout.LayoutParams.WRAP_CONTENT) {
                v.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                relayout = true;
            }
        }
        if (relayout) { row.post(new Runnable() { @Override public void run() { equalizeRowHeights(row); } }); return; }
        int max = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof TextView && v.getHeight() > max) max = v.getHeight();
        }
        // A row that has not been measured yet reports zero heights, so nothing is changed.
        if (max <= 0) return;
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof TextView && v.getHeight() != max) {
                v.getLayoutParams().height = max;
                v.requestLayout();
            }
        }
    }

    /**
     * Any label change can alter a card's natural height, so each text update schedules a
     * re-equalization of all rows.
     */
    private void setCardText(TextView tv, CharSequence txt) {
        if (tv == null) return;
        tv.setText(txt);
        tv.post(new Runnable() { @Override public void run() { equalizeSetCardRows(); } });
    }

    /**
     * Applied to each card as placeSetCards adds it, so cards styled in the layout and re-added
     * cards look the same. Minimum height follows isTvDevice, while focusability and the 16 sp
     * phone text size follow a fresh UiMode.isTv check.
     */
    private void styleSetCard(TextView tv) {
        if (tv == null) return;
        boolean isTv = UiMode.isTv(this);
        tv.setBackgroundResource(R.drawable.bg_card);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight(dp2px(isTvDevice ? 76 : 84));
        int pad = dp2px(10);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTextColor(getResources().getColor(R.color.text_main));
        tv.setTextSize(15);
        tv.setLineSpacing(0, 1.0f);
        if (!isTv) tv.setTextSize(16);
        UiMode.setFocusable(tv, isTv);
        UiMode.setClickableAlways(tv);
    }

    /** 设置卡片间移动焦点；返回是否处理（false 时走默认系统逻辑） */
    private boolean moveSetCardFocus(int keyCode) {
        // Finds which settings card has focus by identity; focus anywhere else returns false,
        // leaving the key to the default handling.
        if (setCardViews == null) return false;
        View focus = getCurrentFocus();
        int i = -1;
        for (int k = 0; k < SetCards.COUNT; k++) {   // 与 SetCards 下标对齐：0=filter 1=proxy 2=admin
            if (setCardViews[k] == focus) { i = k; break; }
        }
        if (i == -1) return false;
        boolean[] g = setGuardedFlags();
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int n = SetCards.next(i, g);
            // No next card in SetCards order, or a next card that is not visible, also returns
            // false, so the system's own focus search takes over.
            if (n == SetCards.NONE) return false;
            TextView tv = setCardViews[n];
            if (tv != null && tv.getVisibility() == View.VISIBLE) { tv.requestFocus(); return true; }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            int p = SetCards.prev(i, g);
            if (p == SetCards.NONE) return false;
            TextView tv = setCardViews[p];
            if (tv != null && tv.getVisibility() == View.VISIBLE) { tv.requestFocus(); return true; }
        }
        return false;
    }

    /** 过滤设置保存后：刷新首页卡片/最近播放/频道列表/收藏夹 */
    private void refreshFilterViews() {
        // 先过滤再取副本：首页卡片不持有频道池的对象（renderHome 内部会再按 FilterStore 过滤）
        renderHome(repo == null ? new ArrayList<Channel>()
                : repo.buildHomeFrom(FilterStore.filterVisible(this, channelsForHome())));
        updateRecentBar();
        // The list panel is rebuilt only if it was already built; otherwise loadListTab will apply
        // the new filter when the tab is next opened.
        if (panelListInner != null && panelListInner.getChildCount() > 0) {
            panelListInner.removeAllViews();
            loadListTab();
        }
        // The favourites panel is always cleared, but rebuilt at once only while it is the visible
        // panel.
        if (panelFavInner != null) {
            panelFavInner.removeAllViews();
            if (panelIndex == PANEL_FAV) loadFavTab();
        }
    }

    /** 首页/列表用的频道池：有远程列表走远程，否则走兜底 */
    private List<Channel> channelsForHome() {
        // Pool order: a non-empty active list (copied); the repository fallback when the active
        // list exists but is empty; the fallback again when the main source is off; then the last
        // remote result; finally buildHome.
        List<Channel> pool = ChannelRepository.activeChannelsOrNull();
        if (pool != null && !pool.isEmpty()) return new ArrayList<>(pool);
        if (pool != null) return repo == null ? new ArrayList<Channel>() : repo.buildHomeFallback(); // 列表存在但为空 → 兜底
        if (repo == null) return new ArrayList<>();
        if (!ExtraSources.isMainOn(this)) return repo.buildHomeFallback();
        List<Channel> lastR = repo.lastRemote();
        return (lastR != null && !lastR.isEmpty()) ? lastR : repo.buildHome();
    }

    private void loadSetTab() {
        // The help text is rebuilt each time the settings tab opens, so version, player buffer
        // values and the crash excerpt reflect current state; device type picks the remote-control
        // or touch wording.
        String help = isTvDevice
                ? "【遥控器怎么用】\n"
                + "  首页      ◀ ▶ 选频道卡片，OK 播放\n"
                + "            数字键 1-4 直接播对应频道\n"
                + "            长按 OK = 收藏 / 取消收藏该频道\n"
                + "  顶部导航   ◀ ▶ 切换 首页 / 频道列表 / 收藏 / 设置（即点即换）\n"
                + "  播放中     ▲▼ / ◀▶ 点一下即换台，OK 呼出频道列表\n"
                + "            长按 OK = 收藏当前频道\n"
                + "            菜单键 = 播放设置栏（播放暂停 / 画面比例 / 时间显示）\n"
                + "  频道面板   左列选分类、右列选频道，长按 OK 收藏该频道\n"
                + "             ◀ 从右列跳回分类栏，返回键关闭面板\n\n"
                : "【手机怎么用】\n"
                + "  首页      点频道卡片 = 直接播放（竖屏 2 行 2 张大卡片）\n"
                + "            点顶部导航栏 = 切换 首页 / 频道列表 / 收藏 / 设置（点一下即切）\n"
                + "            点「最近观看」= 继续看上次的频道\n"
                + "            长按卡片 = 收藏 / 取消收藏该频道\n"
                + "  播放中    单击画面 = 呼出底部快捷栏（两排共 8 枚按钮，5 秒自动收起）\n"
                + "            上排：暂停 / 比例 / 频道列表 / 收藏\n"
                + "            下排：直播源管理 / 时间 / IP / 设置\n"
                + "            左右滑 = 上一个 / 下一个频道，上下滑 = 换台\n"
                + "            长按画面 = 收藏当前频道\n"
                + "  频道面板   点频道行 = 切台，长按频道行 = 收藏该频道\n"
                + "            点面板外区域 = 关闭面板；返回键先收快捷栏，不会误退出\n\n";
        panelSetText.setText(
                "宁波电视 Pro  ·  " + versionLine() + "\n\n"
                        + "【这是什么】\n"
                        + "  一款专为安卓电视/盒子打造的极简直播应用，兼容 Android 5.0 及以上。\n"
                        + "  直播源全部来自你在用的远程列表，App 本身不内置任何频道内容。\n\n"
                        + "【核心功能】\n"
                        + "  · 首页 4 个频道：取自远程列表的前 4 个直播源，服务端改了首页立刻跟着变\n"
                        + "  · 完整频道列表：自动在线更新，按分类分组展示\n"
                        + "  · 收藏夹：" + (isTvDevice ? "长按 OK" : "长按卡片或画面") + " 收藏 / 取消收藏，名字末尾带 \u2764\ufe0f\n"
                        + "  · 秒开秒切：先取真实地址再直连流服务器播放，起播快、换台快\n"
                        + "  · 断流自愈：画面已出的频道只做同源静默重连，绝不换源、绝不打断\n\n"
                        + help
                        + "【画面比例】五个档位，其中「4:3」和「填充」是两回事：\n"
                        + "  4:3  → 按 4:3 比例显示，两侧留黑边，画面不变形\n"
                        + "  填充 → 拉伸铺满整屏，不留黑边，画面会变形\n"
                        + "  另有 原始 / 16:9 / 剪裁（等比放大裁满，不变形）\n\n"
                        + "【低延时设计】\n"
                        + "  起播缓冲 " + PlayerConfig.LIVE_BUFFER_FOR_PLAYBACK()
                        + "ms，最小 " + PlayerConfig.LIVE_MIN_BUFFER()
                        + "ms / 最大 " + PlayerConfig.LIVE_MAX_BUFFER() + "ms\n"
                        + "  播放失败自动轮换候选源并逐级降级解析方式，无需手动干预\n"
                        + "  上述参数可在播放页菜单 →「设置 · 播放参数」中现场调整，保存后立即重连生效\n\n"
                        + "【播放参数】\n"
                        + "  很多直播源会校验 User-Agent，不对就直接拒绝播放。\n"
                        + "  播放页菜单键 → 底部设置栏最右「设置 · 播放参数」可以改：\n"
                        + "    User-Agent（默认 okHttp/Mod-1.5.0.0）、\n"
                        + "    最小/最大缓冲、起播判定、重缓冲判定、直播点偏移、\n"
                        + "    最大漂移、漂移纠正开关、卡顿提示、调试日志。\n"
                        + "  改完点「保存并重连」立即生效；点「取消」原样退回。\n"
                        + "  手机端：点画面 → 快捷栏「⚙ 设置」。\n\n"
                        + "【显示】\n"
                        + "  界面不显示任何播放地址与直播源域名，只显示频道名与内容信息。\n"
                        + "  播放页右上角可显示系统时间：" + (isTvDevice ? "按菜单键 → 底部设置栏「时间显示」切换。" : "点画面 → 快捷栏「🕐 时间」切换。") + "\n\n"
                        + "【网络加速 / 代理节点】\n"
                        + "  如果你有 SOCKS5 或 HTTP 代理节点，可以指定**部分频道**走它，其余保持直连：\n"
                        + "  " + (isTvDevice ? "先用「🔑 管理员解锁」卡片输管理密码，再按 ▼ 落到「🚀 代理节点」卡片 → OK 打开设置"
                        : "先用「🔑 管理员解锁」卡片输管理密码，再点「🚀 代理节点」卡片 → 打开设置")
                        + "\n  里面填：协议（SOCKS5 / HTTP）、地址、端口"
                        + "，需要账号密码的再填账号密码；\n"
                        + "  · 填好后点「测试连通」验证节点通不通：**绿字 = 通，红字 = 不通**，\n"
                        + "    红字还会说明卡在哪一步（端口拒连 / 解析失败 / 超时 / 协议选错 / 密码错 / 拒绝转发）\n"
                        + "  然后选「走代理的范围」：\n"
                        + "    · 仅勾选的频道 → 点「选择走节点的频道」勾选（可按分组整组勾，也可逐个挑）\n"
                        + "    · 全部频道     → 所有频道都走节点\n"
                        + "  · 只有被勾选的频道走节点，其它频道一律直连\n"
                        + "  · 同名频道按分组区分，勾「宁波频道/新闻综合」不会误伤「上海频道/新闻综合」\n"
                        + "  · 只影响本应用，其它 App 和系统网络完全不受影响，不需要 Root\n"
                        + "  · 保存后**下一次播放**生效，正在看的频道不会被打断\n"
                        + "  · 节点填错或连不上时会自动回落直连，不会出现整个 App 播不了\n"
                        + "  · 关掉总开关 = 全部直连（勾选保留着，下次开开关还在）\n"
                        + "  · Shadowsocks 请用手机上的 SS 客户端开一个本地 SOCKS5 端口，这里选 SOCKS5 填 127.0.0.1 + 该端口\n\n"
                        + "【设置页怎么用（小卡片）】\n"
                        + "  设置页每个功能都是一张小卡片，一张卡一个功能：\n"
                        + "  · 📺 频道显示与口令 —— 默认不需要密码，直接点开；\n"
                        + "  · 🔑 管理员解锁     —— 输入管理密码；**输对后直接打开「功能显示管理」**；\n"
                        + "  · 🚀 代理节点       —— 默认需要管理密码，解锁后才显示\n"
                        + "  " + (isTvDevice ? "操作：按 ▼ 落到卡片上，按 OK 打开。" : "操作：手指点一下卡片即可打开。")
                        + "\n  管理密码为 4~8 位数字；输对一次本次使用期间有效，重启应用后要重输。\n\n"
                        + "【功能显示管理（哪些卡要密码，勾选决定）】\n"
                        + "  点「🔑 管理员解锁」卡片输管理密码 → 输对直接打开管理弹层\n"
                        + "  · 每个功能一行：●（要管理密码才显示）/ ○（任何人可见），点一下立即切换保存；\n"
                        + "  · 例如把「🚀 代理节点」勾成 ○ → 不输密码它也一直显示；\n"
                        + "    把「📺 频道显示与口令」勾成 ● → 要输管理密码才显示它；\n"
                        + "  · 卡片上的「🔒 需密码」小字 = 这张卡当前受保护；\n"
                        + "  · 勾选**永久保存**（重启还在）；改回 ○ 就恢复公开；\n"
                        + "  · 防锁死：「🔑 管理员解锁」卡片始终显示，输对密码随时能改回来。\n\n"
                        + "【频道显示与口令】\n"
                        + "  · 白名单：只有勾选的直播源出现在频道列表；\n"
                        + "  · 黑名单：勾选的直播源不出现在频道列表；\n"
                        + "  · 口令：勾选的直播源（可整个分类勾）打开前要输 4~8 位数字口令，"
                        + (isTvDevice ? "遥控器数字键直接输\n" : "在数字键盘上点按输入\n")
                        + "  · 过滤处处一致：首页卡片、▲▼换台、频道面板、列表页看到的是同一个世界\n"
                        + "  · 口令输对一次本次有效，重启应用后再要；没设置口令时口令模式不拦截（防锁死）\n"
                        + "  · 白/黑/口令共用一份勾选，换模式不用重新勾；勾整个分类时远程新增频道自动跟随\n"
                        + "  · 入口：设置页「📺 频道显示与口令」小卡片"
                        + (isTvDevice ? "（按 ▼ 落到该卡，按 OK 打开）" : "（点一下打开）")
                        + crashHint()
        );
    }

    /** 设置页显示上次闪退记录 */
    private String crashHint() {
        // Returns an empty string when there is no crash log, when it is empty, or when any read
        // fails, so the help text simply omits the section.
        try {
            File dir = getExternalFilesDir(null);
            // The app-specific external directory is preferred, with internal files as the
            // fallback when external storage is unavailable.
            if (dir == null) dir = getFilesDir();
            File f = new File(dir, "crash.log");
            if (!f.exists() || f.length() == 0) return "";
            // 只读尾部 2KB
            long len = f.length();
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            // Reads at most the last 2048 bytes: a 5000-byte log seeks to 2952 and reads 2048, and
            // a 300-byte log reads from 0.
            long from = Math.max(0, len - 2048);
            raf.seek(from);
            byte[] buf = new byte[(int)(len - from)];
            raf.readFully(buf); raf.close();
            String s = new String(buf, "UTF-8");
            // 取最后一段（最新一次崩溃）
            int cut = s.lastIndexOf("===== NBTV Crash");
            // Cutting at the last marker keeps only the newest crash record in that tail.
            if (cut >= 0) s = s.substring(cut);
            // 只取前 5 行
            String[] ls = s.trim().split("\n");
            StringBuilder sb = new StringBuilder();
            // Only the first five lines of that record are shown, each trimmed and indented.
            for (int i = 0; i < ls.length && i < 5; i++) sb.append("  ").append(ls[i].trim()).append('\n');
            return "\n\n【上次异常退出记录 —— 再次闪退请把这段发给开发者】\n" + sb
                    + "  应急恢复：设置 → 应用 → 宁波电视Pro → 清除数据\n";
        } catch (Throwable t) { return ""; }
    }

    // ================== 工具 ==================
    private void applyClockVisibility() {
        // Both clock views are always shown; the null checks cover layouts that lack them.
        if (tvClock != null) tvClock.setVisibility(View.VISIBLE);
        if (tvDate != null) tvDate.setVisibility(View.VISIBLE);
    }

    private String versionLine() {
        try {
            PackageInfo pi =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            // Any failure of the PackageManager lookup shows the plain name line instead.
            return "★ 宁波电视 Pro  v" + pi.versionName + "（build " + pi.versionCode + "）";
        } catch (Exception e) {
            return "宁波电视 Pro";
        }
    }


    // ================== 通用列表（列表页 + 收藏夹复用） ==================
    private void fillPanelList(LinearLayout container, List<Channel> chs) {
        // Rows are appended: both callers hand an empty container, the favourites one with its title.
        Resources res = getResources();
        // Rows are numbered by their position in chs, starting at 01, and the channel's favourite
        // mark is added through Favorites.decorate.
        int padH = res.getDimensionPixelSize(R.dimen.home_row_pad_h);
        int padV = res.getDimensionPixelSize(R.dimen.home_row_pad_v);
        // Pixel dimension converted to whole sp, because setTextSize(int) interprets its argument
        // in sp.
        int rowSp = (int) (res.getDimension(R.dimen.home_row_text) / res.getDisplayMetrics().scaledDensity + 0.5f);
        for (int i = 0; i < chs.size(); i++) {
            final Channel c = chs.get(i);
            boolean isFav = repo != null && repo.isFav(c);
            TextView row = new TextView(this);
            row.setText(Favorites.decorate(
                    String.format("%02d    %s", i + 1, c.name), isFav));
            row.setTextSize(rowSp);
            row.setTextColor(res.getColor(R.color.text_main));
            row.setPadding(padH, padV, padH, padV);
            // 手机走手指不抢焦点；电视仍可遥控选中频道列表页
            UiMode.setFocusable(row, isTvDevice);
            UiMode.setClickableAlways(row);
            row.setBackgroundResource(R.drawable.bg_item_focus);

            // Row highlight depends on focus alone; on phones rows never take focus, so they keep
            // the normal background.
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackgroundResource(hasFocus ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
                }
            });

            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { play(c); }
            });

            // 长按 = 收藏 / 取消收藏
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // The position is read from the container at press time, so it also counts the
                    // favourites title when the row is in that panel.
                    final int pos = container.indexOfChild(v);
                    boolean nowFav = toggleFavCore(c);
                    ((TextView) v).setText(Favorites.decorate(
                            String.format("%02d    %s", pos + 1, c.name), nowFav));
                    refreshCardFavBadges();
                    // 收藏夹里长按「取消收藏」：刷新收藏夹与频道列表
                    if (panelIndex == PANEL_FAV && !nowFav) {
                        // Removing a favourite while viewing favourites rebuilds that panel so the
                        // row disappears, then moves focus to a nearby row; a built channel list
                        // is rebuilt too, to drop its mark.
                        panelFavInner.removeAllViews();
                        loadFavTab();
                        refocusFavAfterUnfav(pos);
                        if (panelListInner != null && panelListInner.getChildCount() > 0) {
                            panelListInner.removeAllViews();
                            loadListTab();
                        }
                    } else if (panelIndex == PANEL_LIST && panelFavInner != null) {
                        // A toggle from the channel list clears the favourites panel, so it is
                        // rebuilt with the change on its next visit.
                        panelFavInner.removeAllViews();
                    }
                    return true;
                }
            });

            container.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private int indexOfChannel(LinearLayout container, Channel c) {
        for (int i = 0; i < container.getChildCount(); i++) {
            Object tag = container.getChildAt(i).getTag();
            if (tag instanceof Channel && tag == c) return i;
        }
        return Math.max(0, container.indexOfChild(container.getFocusedChild()));
    }

    /** 取消收藏后把焦点落到附近的收藏行；收藏夹空了则落到「收藏夹」导航 */
    private void refocusFavAfterUnfav(final int selectedBefore) {
        if (panelIndex != PANEL_FAV) return;
        List<Channel> favs = FilterStore.filterVisible(this,
                repo == null ? new ArrayList<Channel>() : repo.favorites());
        // A negative row means there is no favorite row left to focus. TV focus then goes to the
        // favorites nav tab instead.
        // Rows start after the title: FavRefocus works in row numbers, requestRowFocus in children.
        int first = firstFocusableIndex(panelFavInner);
        // FavRefocus turns the old row number and the new favourite count into a target row, which
        // is shifted back to a child index by first.
        int row = FavRefocus.targetRow(selectedBefore - first, favs.size());
        if (row >= 0 && isTvDevice) {
            requestRowFocus(panelFavInner, first + row);
        } else if (isTvDevice) {
            focusNav(2);   // 收藏夹面板为空：焦点移到「收藏夹」导航
        }
        // The favourites tab is highlighted on both device types, since focusNav above runs only
        // on TV.
        setNavSelected(2);   // 手机/电视都明确显示当前在「收藏夹」页
        if (isTvDevice) {
            // 延迟兜底：焦点落在其它导航项时拉回「收藏夹」
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    // Runs 150 ms later and only while still on favourites; if focus ended on a
                    // different top tab, it is pulled back to the favourites tab.
                    if (isFinishing() || panelIndex != PANEL_FAV) return;
                    View f = getCurrentFocus();
                    if (f != null && isNavView(f) && f.getId() != R.id.nav_fav) focusNav(2);
                }
            }, 150);
        }
    }

    /**
     * Toggles through the repository and shows a toast for the new state. Returns the new
     * favourite state, or false without toggling when the channel or repository is null.
     */
    private boolean toggleFavCore(Channel c) {
        if (c == null || repo == null) return false;
        boolean nowFav = repo.toggleFav(c);
        String heart = getString(R.string.fav_heart);
        Toast.makeText(this,
                nowFav ? heart + " 已收藏：" + c.name : "已取消收藏：" + c.name,
                Toast.LENGTH_SHORT).show();
        return nowFav;
    }

    /** 首页卡片长按专用：收藏 + 刷新首页角标 + 刷新已建好的面板 */
    private boolean toggleFavWithHint(Channel c) {
        // Home-card variant: after toggling it refreshes the card badges, clears the favourites
        // panel for a lazy rebuild, and rebuilds a built channel list so its marks match.
        boolean nowFav = toggleFavCore(c);
        refreshCardFavBadges();
        if (panelFavInner != null) panelFavInner.removeAllViews();
        if (panelListInner != null && panelListInner.getChildCount() > 0) {
            panelListInner.removeAllViews();
            loadListTab();
        }
        return nowFav;
    }

    /**
     * The loop stops at the shorter of the two parallel lists, and each badge is recomputed from
     * the repository rather than toggled.
     */
    private void refreshCardFavBadges() {
        for (int i = 0; i < cards.size() && i < home.size(); i++) {
            TextView fav = cards.get(i).findViewById(R.id.card_fav);
            if (fav != null)
                fav.setVisibility(repo != null && repo.isFav(home.get(i)) ? View.VISIBLE : View.GONE);
        }
    }

    // ================== 面板行焦点移动 ==================
    /**
     * 面板列表内上下移动焦点并滚入可视区；
     * 到顶再往上则回到顶部导航。
     */
    private boolean moveRowFocus(LinearLayout container, int dir) {
        // Returns false only when the container is empty, or when no focusable row exists while
        // nothing in it has focus.
        if (container == null || container.getChildCount() == 0) return false;
        View cur = container.findFocus();
        if (cur == null) {
            // With no focused row, DOWN starts at the first focusable child and UP at the last.
            int start = dir > 0 ? firstFocusableIndex(container) : lastFocusableIndex(container);
            if (start < 0) return false;
            requestRowFocus(container, start);
            return true;
        }
        int idx = container.indexOfChild(cur);
        if (idx < 0) return false;
        // Skips hidden or non-focusable children, such as the favourites title, so from row 1 with
        // a title at 0, UP finds nothing.
        for (int i = idx + dir; i >= 0 && i < container.getChildCount(); i += dir) {
            View v = container.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE || !v.isFocusable()) continue;
            requestRowFocus(container, i);
            return true;
        }
        // Past the top, focus returns to the current tab; past the bottom the key is still
        // consumed, so focus stays on the last row.
        if (dir < 0) focusNav(navIndex);
        return true;
    }

    /**
     * Index of the first visible, focusable child, or -1 when there is none; lastFocusableIndex is
     * its mirror.
     */
    private int firstFocusableIndex(LinearLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE && v.isFocusable()) return i;
        }
        return -1;
    }

    private int lastFocusableIndex(LinearLayout container) {
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View v = container.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE && v.isFocusable()) return i;
        }
        return -1;
    }

    /** 聚焦行并滚入可视区，post 后再确认一次 */
    private void requestRowFocus(final LinearLayout container, int index) {
        // Out-of-range indexes are ignored. Focus and scrolling are applied now and checked again
        // after a post, since a freshly added row may not have been laid out on the first attempt.
        if (container == null || index < 0 || index >= container.getChildCount()) return;
        final View v = container.getChildAt(index);
        movingFocus = true;
        v.requestFocus();
        movingFocus = false;
        scrollRowIntoView(v);
        v.post(new Runnable() {
            @Override public void run() {
                if (isFinishing()) return;
                // 布局稳定后再确认一次焦点与滚动
                if (!v.hasFocus()) {
                    movingFocus = true;
                    v.requestFocus();
                    movingFocus = false;
                }
                scrollRowIntoView(v);
            }
        });
    }

    /**
     * requestRectangleOnScreen with the row's own bounds asks scrolling ancestors to bring the
     * whole row into view; any exception is swallowed.
     */
    private void scrollRowIntoView(View row) {
        if (row == null) return;
        try {
            Rect r = new Rect(0, 0, row.getWidth(), row.getHeight());
            row.requestRectangleOnScreen(r, false);
        } catch (Throwable ignored) { }
    }

    private void focusInPanel(final LinearLayout container, final int pos) {
        if (container == null || container.getChildCount() == 0) return;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (isFinishing()) return;
                int target = Math.max(0, Math.min(pos, container.getChildCount() - 1));
                movingFocus = true;
                container.getChildAt(target).requestFocus();
                movingFocus = false;
            }
        }, 40);
    }

    private void focusFirstFocusable(final LinearLayout container) {
        if (container == null || container.getChildCount() == 0) return;
        // The 40 ms delay lets a newly shown panel attach its rows before focus is requested; when
        // nothing is focusable, nothing happens.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (isFinishing()) return;
                for (int i = 0; i < container.getChildCount(); i++) {
                    View v = container.getChildAt(i);
                    if (v.getVisibility() == View.VISIBLE && v.isFocusable()) {
                        movingFocus = true;
                        v.requestFocus();
                        movingFocus = false;
                        return;
                    }
                }
            }
        }, 40);
    }

    // ================== 导航选中态 ==================
    /** 仅更新文字选中/未选中（安全，不会拿焦点） */
    private void setNavSelected(int index) {
        // Styling only, so it never moves focus. On TV a tab that currently has focus is also
        // drawn active, alongside the selected one.
        navIndex = index;
        int[] navIds = {R.id.nav_home, R.id.nav_list, R.id.nav_fav, R.id.nav_setting};
        for (int i = 0; i < navIds.length; i++) {
            TextView tab = findViewById(navIds[i]);
            boolean selected = i == index || (isTvDevice && tab.hasFocus());
            tabStyle(tab, selected);
        }
    }

    /** 顶部导航聚焦：电视拿焦点，手机只更新选中态 */
    private void focusNav(int index) {
        // The index must be 0 to 3, because it indexes the tab id array directly.
        int[] navIds = {R.id.nav_home, R.id.nav_list, R.id.nav_fav, R.id.nav_setting};
        navIndex = index;
        View tab = findViewById(navIds[index]);
        if (isTvDevice) {
            // Allowing focus in touch mode lets requestFocus succeed on TV even when the window is
            // in touch mode.
            tab.setFocusableInTouchMode(true);
            tab.requestFocus();
        }
        setNavSelected(index);
    }

    /**
     * Active tabs get the active background with bold white text; inactive tabs get the normal
     * background with the secondary text colour.
     */
    private void tabStyle(TextView tab, boolean active) {
        if (active) {
            tab.setBackgroundResource(R.drawable.bg_tab_active);
            tab.setTextColor(0xFFFFFFFF);
            tab.setTypeface(null, Typeface.BOLD);
        } else {
            tab.setBackgroundResource(R.drawable.bg_tab_normal);
            tab.setTextColor(getResources().getColor(R.color.text_sub));
            tab.setTypeface(null, Typeface.NORMAL);
        }
    }

    // ================== 播放 ==================
    private void play(Channel c) {
        // Null channels are ignored. Channels needing a pass code open PassDialog first, and its
        // success callback re-enters play, which checks FilterStore.needPass again.
        if (c == null) return;
        // 需要口令的频道先验证口令再播放
        if (FilterStore.needPass(this, c)) {
            PassDialog.showVerify(this, new Runnable() {
                @Override public void run() { play(c); }
            });
            return;
        }
        // The home list is handed over with the channel, and the recent bar is refreshed straight
        // after starting playback.
        PlayerHelper.play(this, c, home);
        updateRecentBar();
    }

    // ================== 按键 ==================
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles OK-type keys itself to give TV remotes both click and long-press: press arms a
        // timer on the focused view, release clicks that view unless the long press already fired.
        // It also routes UP and DOWN to moveRowFocus when focus is inside a panel list.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // OK 类按键：按下开始长按计时，抬起时取消计时并按需点击
        if (isOkKey(keyCode)) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() > 0) return true;   // 只响应首次按下，连发由长按判定
                cancelOkLongPress();
                okLongDone = false;
                View down = getCurrentFocus();
                // The view focused at key-down is remembered, so the click on release goes to it
                // even if focus moved in between.
                okDownView = down;
                if (down == null) return true;
                scheduleOkLongPress(down);
                return true;
            }
            if (action == KeyEvent.ACTION_UP) {
                // Read before cancelOkLongPress and the reset below clear the state.
                boolean longDone = okLongDone;
                cancelOkLongPress();
                okLongDone = false;
                View up = okDownView;
                okDownView = null;
                if (longDone) return true;           // 已按长按处理
                // 带长按标志的抬起不再点击
                if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) return true;
                // Clicks only a view that is still shown, so a panel hidden between press and
                // release is not activated.
                if (up != null && up.isShown()) up.performClick();
                return true;
            }
        }
        // 面板列表里上下键在行间移动
        if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            View cur = getCurrentFocus();
            // findFocus equal to the current focus means focus is inside that container; only then
            // are UP and DOWN taken over.
            LinearLayout listPanel = panelListInner != null && (panelListInner.findFocus() == cur) ? panelListInner : null;
            LinearLayout favPanel = panelFavInner != null && (panelFavInner.findFocus() == cur) ? panelFavInner : null;
            if (listPanel != null || favPanel != null) {
                LinearLayout panel = listPanel != null ? listPanel : favPanel;
                if (moveRowFocus(panel, keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)) return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the remaining keys by where focus is: menu and info keys, digits 1 to 4, and
        // DPAD moves across the top tabs, home cards, recent card, panel rows and settings cards.
        View focus = getCurrentFocus();
        boolean navFocus = isNavView(focus);
        boolean onHome = (panelIndex == PANEL_HOME);

        // 菜单键 / 信息键 → 切到频道列表页
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
            // MENU and INFO jump straight to the channel list and put focus on its tab.
            selectTab(PANEL_LIST);
            focusNav(PANEL_LIST);
            return true;
        }

        // 数字键 1-4：直接播首页对应频道
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4) {
            // Digit keys map to home slots: KEYCODE_3 gives slot 2. A digit with no card falls
            // through to the switch below.
            int slot = keyCode - KeyEvent.KEYCODE_1;
            if (slot < home.size()) {
                play(home.get(slot));
                return true;
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (navFocus) {
                    // Tabs wrap around: LEFT from tab 0 gives (0 - 1 + 4) % 4 = 3, the settings
                    // tab. Moving also switches the panel at once.
                    int left = (navIndex - 1 + 4) % 4;
                    focusNav(left);
                    selectTab(left);   // ◀▶ 即切：选中即生效
                    return true;
                }
                if (onHome && moveCardFocus(keyCode)) return true;
                return panelIndex == PANEL_SET && moveSetCardFocus(keyCode);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (navFocus) {
                    int right = (navIndex + 1) % 4;
                    focusNav(right);
                    selectTab(right);
                    return true;
                }
                if (onHome && moveCardFocus(keyCode)) return true;
                return panelIndex == PANEL_SET && moveSetCardFocus(keyCode);

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DOWN on a home card is handled by moveCardFocus; the checks below cover focus
                // elsewhere.
                if (onHome && !navFocus && isInCards(focus) && moveCardFocus(keyCode)) return true;
                if (navFocus) {
                    if (onHome) {
                        int tab = HomeNav.clampTab(navIndex);
                        // HomeNav picks which card to enter from the current tab and the last
                        // focused card; NONE falls back to the first card.
                        int idx = HomeNav.enterHomeTarget(tab, cards.size(), lastCardIndex);
                        focusCard(idx == HomeNav.NONE ? 0 : idx, HomeNav.clampTab(navIndex));
                    } else if (panelIndex == PANEL_FAV) {
                        focusFirstFocusable(panelFavInner);
                    } else if (panelIndex == PANEL_LIST) {
                        focusFirstFocusable(panelListInner);
                    } else if (panelIndex == PANEL_SET) {
                        // 从顶部导航向下进设置页：优先聚焦第一张可见卡片
                        int firstCard = SetCards.first(setGuardedFlags());
                        // Enters the first settings card SetCards.first reports, if it is visible;
                        // otherwise focus goes to the help text.
                        if (firstCard != SetCards.NONE && setCardViews != null && setCardViews[firstCard] != null
                                && setCardViews[firstCard].getVisibility() == View.VISIBLE) {
                            setCardViews[firstCard].requestFocus();
                        } else if (panelSetText != null) {
                            panelSetText.requestFocus();
                        }
                    }
                    return true;
                }
                // 首页：焦点移到最近播放卡，记下来源卡片
                if (onHome && recentCard != null && recentRow.getVisibility() == View.VISIBLE) {
                    // FROM_NAV is stored when lastCardIndex is out of range. That is distinct from
                    // FROM_NOWHERE, which means no record, and lets the UP handler pick a nav tab instead.
                    recentFromCard = lastCardIndex >= 0 && lastCardIndex < cards.size() ? lastCardIndex : HomeNav.FROM_NAV;
                    recentCard.requestFocus();
                    return true;
                }
                // DOWN inside the list or favourites panel moves one row, starting from the first
                // row when no row has focus.
                if ((panelIndex == PANEL_LIST || panelIndex == PANEL_FAV)
                        && moveRowFocus(panelIndex == PANEL_LIST ? panelListInner : panelFavInner, 1)) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_DPAD_UP:
                // UP on a tab is swallowed, so focus cannot leave the top bar upward.
                if (navFocus) return true;
                if (onHome && recentCard != null && recentCard.hasFocus()) {
                    // Leaving the recent card upward returns to the card recorded on the way down;
                    // with no such card, HomeNav picks a tab from the current one.
                    int back = HomeNav.cardToReturnTo(recentFromCard, cards.size());
                    recentFromCard = HomeNav.FROM_NOWHERE;
                    if (back != HomeNav.NONE) {
                        focusCard(back);
                    } else {
                        focusNav(HomeNav.navToReturnTo(navIndex));
                    }
                    return true;
                }
                // An UP that none of the above handle still returns true, after sending focus back
                // to the current tab, so it never reaches the default handler.
                if (onHome && !navFocus && isInCards(focus) && moveCardFocus(keyCode)) return true;
                if (!navFocus) {
                    // 频道列表/收藏夹：焦点在列表里时，上箭头先在列表内上移（别一按就跳导航）
                    if ((panelIndex == PANEL_LIST || panelIndex == PANEL_FAV)
                            && moveRowFocus(panelIndex == PANEL_LIST ? panelListInner : panelFavInner, -1)) {
                        return true;
                    }
                    if (panelIndex == PANEL_SET && moveSetCardFocus(keyCode)) return true;
                    focusNav(navIndex);
                }
                return true;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_SPACE:
                // OK 类按键：开始长按计时
                if (event.getRepeatCount() > 0) return true;   // 连发由长按处理
                cancelOkLongPress();
                okLongDone = false;
                View cur = getCurrentFocus();
                if (cur == null) return true;
                scheduleOkLongPress(cur);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within DoubleBackExit.WINDOW_MS of the first exits; otherwise the press
        // time is stored and a reminder toast is shown.
        long now = System.currentTimeMillis();
        if (DoubleBackExit.shouldExit(lastBackAt, now, DoubleBackExit.WINDOW_MS)) {
            super.onBackPressed();
        } else {
            lastBackAt = now;
            Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_LONG).show();
        }
    }

    // ---- OK 键长按：自行计时，到时触发当前焦点的长按 ----
    private View okDownView;
    /**
     * OK long-press state: okDownView is the view focused at press, okLongDone marks that the
     * timer fired, and okLongPressRunnable is the pending timer, kept so it can be cancelled on
     * release.
     */
    private boolean okLongDone;
    private Runnable okLongPressRunnable;
    /**
     * Any earlier timer is cancelled first, so only one long press can be pending.
     */
    private void scheduleOkLongPress(final View target) {
        cancelOkLongPress();
        okLongDone = false;
        okLongPressRunnable = new Runnable() {
            @Override public void run() {
                okLongDone = true;
                // 长按 OK = 长按当前焦点（如收藏/取消收藏）
                target.performLongClick();
            }
        };
        // Uses the platform's long-press timeout, so remote-control long presses match the touch
        // timing.
        handler.postDelayed(okLongPressRunnable, ViewConfiguration.getLongPressTimeout());
    }
    /**
     * Clears the field as well as the pending post, so a later cancel does nothing.
     */
    private void cancelOkLongPress() {
        if (okLongPressRunnable != null) {
            handler.removeCallbacks(okLongPressRunnable);
            okLongPressRunnable = null;
        }
    }

    private boolean handleOk() {
        View focus = getCurrentFocus();
        if (focus == null) return true;

        if (isNavView(focus)) {
            selectTab(focus.getId() == R.id.nav_home ? PANEL_HOME
                    : focus.getId() == R.id.nav_list ? PANEL_LIST
                    : focus.getId() == R.id.nav_fav ? PANEL_FAV : PANEL_SET);
            return true;
        }

        focus.performClick();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);   // OK 系列在 dispatchKeyEvent 处理
    }

    /** OK 类按键：确认键、回车、小键盘回车、A 键、空格 */
    private static boolean isOkKey(int keyCode) {
        // The keys treated as OK: DPAD centre, Enter, numpad Enter, gamepad A and Space.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_SPACE;
    }

    /**
     * Identifies the four top tabs by view id; null is never a tab.
     */
    private boolean isNavView(View v) {
        if (v == null) return false;
        int id = v.getId();
        return id == R.id.nav_home || id == R.id.nav_list || id == R.id.nav_fav || id == R.id.nav_setting;
    }

    /** 焦点是否在首页频道卡片（含卡片内子控件）上 */
    private boolean isInCards(View v) {
        // True for a card itself, or for a view with an id that the card's findViewById resolves
        // to that same view, which covers its children.
        if (v == null || cards.isEmpty()) return false;
        final int id = v.getId();
        for (int i = 0; i < cards.size(); i++) {
            View c = cards.get(i);
            if (c == v) return true;
            if (id != View.NO_ID && c.findViewById(id) == v) return true;
        }
        return false;
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5, truncated to 15.
     */
    private int dp2px(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (dp * d + 0.5f);
    }

    // ================== 时钟 ==================
    private void updateClock() {
        // Fills in the 24-hour time and the month, day and weekday in Chinese locale; each view is
        // updated only if present.
        Date now = new Date();
        if (tvClock != null) {
            SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.CHINA);
            tvClock.setText(timeFmt.format(now));
        }
        if (tvDate != null) {
            SimpleDateFormat dateFmt = new SimpleDateFormat("MM月dd日 EEEE", Locale.CHINA);
            tvDate.setText(dateFmt.format(now));
        }
    }

    // ================== 屏幕旋转 → 立即重排 ==================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The content view is not re-inflated here, so the view fields are looked up again, and a
        // failure anywhere is swallowed, leaving the screen as it was.
        super.onConfigurationChanged(newConfig);
        try {
            // 重新定位视图后重建首页
            portrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            cardRow        = findViewById(R.id.card_row);
            cardRowBottom  = findViewById(R.id.card_row_bottom);
            footHint   = findViewById(R.id.foot_hint);
            recentRow  = findViewById(R.id.recent_row);
            recentCard = findViewById(R.id.recent_card);
            recentAccent = findViewById(R.id.recent_accent);
            recentThumb= findViewById(R.id.recent_thumb);
            tvRecentName = findViewById(R.id.tv_recent_name);
            tvRecentTip  = findViewById(R.id.tv_recent_tip);
            tvRecentLive = findViewById(R.id.tv_recent_live);
            tvClock = findViewById(R.id.tv_clock);
            tvDate = findViewById(R.id.tv_date);
            tvStatus = findViewById(R.id.tv_status);
            navBar = findViewById(R.id.nav_bar);
            panelHome = findViewById(R.id.panel_home);
            panelList = findViewById(R.id.panel_list);
            panelFav = findViewById(R.id.panel_fav);
            panelSet = findViewById(R.id.panel_set);
            panelListInner = findViewById(R.id.panel_list_inner);
            panelFavInner = findViewById(R.id.panel_fav_inner);
            panelSetText = findViewById(R.id.panel_set_text);
            panelSetProxy = findViewById(R.id.panel_set_proxy);
            panelSetFilter = findViewById(R.id.panel_set_filter);
            panelSetAdmin = findViewById(R.id.panel_set_admin);
            // Settings cards are re-snapshotted after the lookups, for the same ordering reason as
            // in onCreate.
            bindSetCards();

            // Restores the current panel, then re-wires tabs, touch layer and settings cards on
            // the looked-up views.
            showPanel(panelIndex);
            bindNavigation();
            bindTouchLayer();
            bindProxyEntry();
            bindFilterEntry();
            bindAdminEntry();

            // Emptying both lists forces renderHome down the full rebuild path, so cards are
            // re-inflated and placed for the new orientation.
            home.clear();
            cards.clear();
            renderHome(repo == null ? new ArrayList<Channel>() : repo.buildHome());
            updateRecentBar();
        } catch (Throwable ignored) { }
    }

    @Override
    protected void onResume() {
        // On returning from playback or the background, the settings cards, recent card, badges
        // and lists are brought in line with state that may have changed elsewhere.
        super.onResume();
        if (!isTvDevice) {
            setNavSelected(navIndex);   // 手机只更新选中态，不抢焦点
        }
        refreshAdminCards();
        updateRecentBar();   // 退出播放页 / 从后台切回时刷新“上次播放”
        refreshCardFavBadges();   // 同步收藏角标
        // 直播源改过 → 清缓存并刷新首页
        if (ChannelRepository.consumeSourcesChanged()) {
            // When ChannelRepository.consumeSourcesChanged returns true, the home cards are
            // rebuilt from a cleared cache, and both panels are cleared so they rebuild on next
            // view.
            ChannelRepository.clearCache();
            renderHome(repo == null ? new ArrayList<Channel>() : repo.buildHome());
            // 下次进列表页再按新设置重建
            if (panelListInner != null) panelListInner.removeAllViews();
            if (panelFavInner != null) panelFavInner.removeAllViews();
        }
        // 频道列表已建好则重绘一次，同步收藏标记
        if (panelListInner != null && panelListInner.getChildCount() > 0) {
            // A built channel list is rebuilt on every resume, so favourite marks changed during
            // playback show up.
            panelListInner.removeAllViews();
            loadListTab();
        }
        // 收藏夹下次进入时重建
        if (panelFavInner != null) panelFavInner.removeAllViews();
        // 每次回前台都清缓存并重新拉取远程列表
        refreshRemoteList(true);
        // Restarts the clock tick that onPause removed.
        handler.postDelayed(refreshTick, 1000);
        // Gives UpdateDialog a chance to show on every resume.
        UpdateDialog.maybeShow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the per-second clock tick while not in the foreground; other pending runnables
        // stay queued.
        handler.removeCallbacks(refreshTick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every pending runnable on the shared handler, including timers, retries and
        // long-press checks, so none runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
