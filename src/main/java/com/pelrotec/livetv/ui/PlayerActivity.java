/*
 * Runs the full-screen live TV player. It builds a zapping sequence (`channels`) from the
 * launching intent, creates a LivePlayer once the SurfaceView exists, and keeps trying other parse
 * attempts and urls until the first frame plays. A channel panel shows categories, favourites and
 * recently watched channels. Its data is `fullList`, merged from the remote main list, fetched
 * extra sources and home fallbacks. D-pad keys on TV, and gestures or a touch bar on phones, drive
 * zapping, the panel, the settings bar and the dialogs. Shared state includes `index`,
 * `currentCat`, the panel caches, `zapList` and `released`, which delayed runnables check before
 * acting.
 */
package com.pelrotec.livetv.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotec.livetv.R;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;
import com.pelrotec.livetv.data.ChannelSources;
import com.pelrotec.livetv.data.ClockSwitch;
import com.pelrotec.livetv.data.DiagLog;
import com.pelrotec.livetv.data.EgressConfig;
import com.pelrotec.livetv.data.EgressIp;
import com.pelrotec.livetv.data.ExtraSources;
import com.pelrotec.livetv.data.Favorites;
import com.pelrotec.livetv.data.FilterStore;
import com.pelrotec.livetv.data.PlaySettings;
import com.pelrotec.livetv.data.PlayerConfig;
import com.pelrotec.livetv.data.ProxyRule;
import com.pelrotec.livetv.data.ProxyStore;
import com.pelrotec.livetv.data.RecentWatch;
import com.pelrotec.livetv.data.SourceResolver;
import com.pelrotec.livetv.data.SpeedTune;
import com.pelrotec.livetv.player.LivePlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerActivity extends Activity implements LivePlayer.Listener {

    private static final String TAG = "PlayerActivity";

    /**
     * All preferences live in one private SharedPreferences file. onCreate reads the scale mode,
     * the recent keys and the clock and egress toggles, and each is written back when it changes.
     * The last channel key is written on every channel switch.
     */
    private static final String PREF = "nbtv_pref";
    private static final String KEY_SCALE = "scale_mode";
    private static final String KEY_RECENT = "recent_keys";
    private static final String KEY_SHOW_CLOCK = "show_clock";
    private static final String KEY_SHOW_EGRESS = "show_egress_ip";
    private static final String KEY_LAST = "last_channel";

    /**
     * These two labels are matched by equals against `currentCat` and the category lists.
     * buildPanelCategories puts them ahead of the real categories. panelChannelsOf fills them from
     * `favKeys` and `recentKeys` rather than from channel groups.
     */
    private static final String PSEUDO_FAV = "\u2764\ufe0f 我的收藏";
    private static final String PSEUDO_RECENT = "\ud83d\udd58 最近观看";

    private LinearLayout catInner;
    private NavScrollView catScroll;
    private Runnable favLongRunnable;
    private LinearLayout listPanel, listPanelInner;
    private NavScrollView listScroll;
    private LivePlayer livePlayer;
    private LinearLayout osdBottom;
    private LinearLayout osdTop;
    private ChannelRepository repo;
    private FrameLayout root;
    private ScaleFrameLayout scaleFrame;
    private TextView setPlay, setScale, setClock, setDiag, setEgress, setSource, setSetting, setUrls;
    private LinearLayout settingsBar;
    private SurfaceView surface;
    private LinearLayout touchBar;
    private GestureDetector touchDetector;
    private TextView touchList, touchPlay, touchScale, touchClock, touchFav, touchDiag, touchEgress, touchSource;
    private TextView touchSetting, touchUrls;
    private TextView tvName, tvSub, tvNum, tvTip;
    private TextView tvNet, tvQuality, tvBuffer, tvOsdClock;
    private TextView tvOsdEgress;

    /**
     * -1 means no settings pill is selected. Otherwise it holds a PlaySettings group number, which
     * activateSettingsItem turns into an action or a dialog.
     */
    private int settingsMenuItem = -1;
    private boolean pausedNow = false;
    private boolean showClock = true;
    private boolean showEgress = false;
    /**
     * The union of all enabled extra sources with duplicates removed. recomputeExtraChannels
     * rebuilds it from `extraBySource`, and its change in size is the "added" count reported after
     * a fetch.
     */
    private final List<Channel> extraChannels = new ArrayList<>();
    /**
     * Each fetched extra source's channel list, keyed by source url and kept in insertion order.
     * It keeps lists for disabled sources too, so re-enabling one needs no new fetch.
     */
    private final Map<String, List<Channel>> extraBySource = new LinkedHashMap<>();
    /**
     * Urls whose fetch has not yet called back. Every access goes through its own lock, so a url
     * already being fetched is not requested a second time.
     */
    private final List<String> extraInFlight = new ArrayList<>();
    /**
     * The last main list delivered by the remote load. applyFullList replaces it only when
     * fromRemote is true.
     */
    private final List<Channel> mainChannels = new ArrayList<>();
    /**
     * Together with lastEgressAt, this limits egress probes to one per channel every 10 seconds.
     * Setting it back to null forces the next probe.
     */
    private String lastEgressKey = null;
    private long lastEgressAt = 0L;
    /**
     * Width/height of the decoded video. It stays 0 until onVideoSize reports a size, and
     * applyScale passes it to PlaySettings.scaleRatio.
     */
    private float videoRatio = 0f;
    private int scaleMode = PlaySettings.SCALE_ORIGINAL;
    /**
     * The zapping sequence, and `index` is the playing position in it. current() wraps `index` by
     * modulo, so a stale index still picks a valid channel.
     */
    private final List<Channel> channels = new ArrayList<>();
    private int index = 0;
    /**
     * When set, zapping steps through this snapshot of a pseudo category (favourites or recent)
     * instead of `channels`. `zapListCat` names that category, and null means zap the plain
     * sequence.
     */
    private List<Channel> zapList = null;
    private String zapListCat = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean osdVisible = true;

    /**
     * These three flags gate the player lifecycle. surfaceReady follows the surface callbacks,
     * released blocks all work after releasePlayer, and playerStarted makes ensurePlayer open the
     * current channel only once.
     */
    private boolean surfaceReady = false;
    private boolean released = false;
    private boolean playerStarted = false;

    /**
     * lastSwitchTime feeds the start-up time shown in onPlaying. retryRound counts errors before
     * the first play. retryScheduled keeps at most one pending scheduleReswitch. everPlayed turns
     * true in onPlaying, which stops automatic source switching.
     */
    private long lastSwitchTime = 0L;
    private int retryRound = 0;
    private boolean retryScheduled = false;
    private boolean everPlayed = false;

    /**
     * The merged list of visible channels that the panel shows. It is replaced, not edited, by
     * applyFullList and rebuildChannelsFromSources.
     */
    private List<Channel> fullList = new ArrayList<>();
    private final List<String> categories = new ArrayList<>();
    private final List<String> shownCategories = new ArrayList<>();
    private String currentCat = "";
    private List<String> recentKeys = new ArrayList<>();
    private Set<String> favKeys = new HashSet<>();
    /**
     * Per-category rows and offsets built by ensurePanelIndex. panelOffCache[ci] counts all rows
     * of the categories before ci, and the last slot holds the total. For example, categories of
     * 3, 5 and 2 rows give offsets 0, 3, 8, 10.
     */
    private List<String> panelCatCache = new ArrayList<>();
    private List<List<Channel>> panelListCache = new ArrayList<>();
    private int[] panelOffCache = new int[0];
    private boolean panelIndexValid = false;

    /**
     * True while D-pad focus is in the category column. While it is true, automatic row focusing
     * leaves focus alone.
     */
    private boolean focusOnCat = false;
    private boolean listLoaded = false;

    /**
     * panelFocusTarget is the channel that automatic focus aims for when the panel opens. Once
     * panelUserMoved is true, ensurePanelFocus stops placing focus, so user navigation is never
     * overridden.
     */
    private Channel panelFocusTarget = null;
    private boolean panelUserMoved = false;

    private int categoryFocusIndex = -1;
    /**
     * Set only while ensurePanelFocus re-renders the panel for the playing channel's own category.
     * The nested renderCatChannels call therefore cannot start a second switch.
     */
    private boolean panelCategorySwitching = false;

    private boolean renderingChannels = false;

    /**
     * Set by stepToCategory. While it is true, a focus event on a category pill does not change
     * the shown category, and ensurePanelFocus does not jump back to the playing channel's
     * category.
     */
    private boolean userJumpedCategory = false;

    /**
     * Values from the launching intent used to find the start channel. If the first lookup fails,
     * applyFullList tries again after each list load until it succeeds or the user zaps.
     */
    private String startId = "";
    private String startName = "";
    private String startSub = "";
    private ArrayList<String> startUrls = null;
    private boolean startLocated = false;
    private boolean userZapped = false;

    /**
     * True while the panel opens or stepToCategory redraws. It stops a category pill that gains
     * focus from switching the shown category.
     */
    private boolean panelOpening = false;

    /**
     * Last known focused row in the channel column. It is used as a fallback when no row currently
     * holds focus.
     */
    private int channelFocusIndex = -1;

    /**
     * Runs 60 ms after the panel opens or its categories change. It focuses the playing channel's
     * row unless the user has moved, then always ends the opening window by clearing panelOpening.
     */
    private final Runnable focusChannelRowLater = new Runnable() {
        @Override
        public void run() {
            if (released || !listPanelShown()) {
                panelOpening = false;
                return;
            }
            if (!panelUserMoved && !fullList.isEmpty()) {
                focusFirstChannelRow();
            }
            panelOpening = false;
        }
    };

    /**
     * Delayed retry of ensurePanelFocus after a zap or panel open. It does nothing once the panel
     * is closed or the activity is released.
     */
    private final Runnable ensurePanelFocusLater = new Runnable() {
        @Override
        public void run() {
            if (released || !listPanelShown()) {
                return;
            }
            ensurePanelFocus();
        }
    };

    /**
     * Hides the phone touch bar and the OSD 5 seconds after the last touch-bar interaction. It
     * does nothing while the list panel or settings bar is open, because those need the OSD.
     */
    private final Runnable touchBarAutoHide = new Runnable() {
        @Override
        public void run() {
            if (!listPanelShown() && !settingsBarShown()) {
                hideTouchBar();
                setOsd(false);
            }
        }
    };

    /**
     * Posted 8 seconds after each openCurrent. It shows the slow-connection notice only if
     * onPlaying has not fired for this channel, and automatic source switching continues
     * regardless.
     */
    private final Runnable slowHint = new Runnable() {
        @Override
        public void run() {
            if (released || isFinishing()) {
                return;
            }
            if (everPlayed) {
                return;
            }
            Channel c = current();
            if (tvBuffer != null) {
                tvBuffer.setText("该频道连接较慢，正在自动尝试其它源…\n可继续按 ▲▼ 换台");
                tvBuffer.setVisibility(View.VISIBLE);
            }
            if (tvNet != null && c != null) {
                tvNet.setText("● 连接慢，自动换源中（" + c.name + "）");
                tvNet.setTextColor(0xFFFFC64D);
            }
        }
    };

    /**
     * Position within `zapList`, or -1 when it must be worked out again from the playing channel
     * on the next zap.
     */
    private int zapIndex = -1;

    /**
     * The OSD auto-hide target. It keeps the OSD up while the list panel or settings bar is
     * visible.
     */
    private final Runnable hideOsd = new Runnable() {
        @Override
        public void run() {
            if (listPanelShown() || settingsBarShown()) {
                return;
            }
            setOsd(false);
        }
    };

    /**
     * Updates the clock every 10 seconds and re-posts itself. releasePlayer does not cancel it,
     * and it stops only when onDestroy clears every handler message.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            updateOsdClock();
            handler.postDelayed(this, 10_000L);
        }
    };

    private final Runnable centerHintGone = new Runnable() {
        @Override
        public void run() {
            if (tvBuffer != null) {
                tvBuffer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Set when the OK long-press timer fires. onKeyUp reads it to swallow the key release instead
     * of also opening the list.
     */
    private boolean favLongDone = false;

    /**
     * Trims to the live edge every 5s. It is first posted 1.5s after the player starts, or after
     * a reconnect rebuilds it, and stops once released.
     */
    private final Runnable netTick = new Runnable() {
        @Override
        public void run() {
            if (released) {
                return;
            }
            // A failure while trimming is swallowed, so the 5-second loop keeps re-posting itself
            // for the player's whole life.
            try {
                if (livePlayer != null) {
                    livePlayer.trimToLiveEdge();
                }
            } catch (Throwable ignore) {
            }
            handler.postDelayed(this, 5_000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the no-title and fullscreen
        // flags come first. Keeping the screen on stops the display sleeping during playback.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        repo = new ChannelRepository(this);
        // Starts a fresh diagnostics log with the version line and the proxy scope. With a
        // selected-channel list, up to six keys are listed and "…" is added beyond that. For
        // example, 8 keys show the first six, then "…", with the count 8 in front.
        try {
            DiagLog.clear();
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            DiagLog.add("版本", "v" + pi.versionName + " (电视:菜单键→诊断面板 / 手机:⚙诊断)");
            DiagLog.proxy("节点状态: " + ProxyStore.active(this));
            int playMode = ProxyStore.mode(this);
            List<String> ks = ProxyStore.keys(this);
            String smart = ProxyStore.smart(this)
                    ? " · 智能直连开（播放直连优先，失败回落；解析恒走节点）" : "";
            if (playMode == ProxyRule.MODE_ALL) {
                DiagLog.proxy("范围: 全部频道走节点（勾选列表不起作用）" + smart);
            } else if (ks.isEmpty()) {
                DiagLog.proxy("范围: 仅勾选 · 勾选列表为空（当前全部直连）" + smart);
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ks.size() && i < 6; i++) {
                    if (i > 0) {
                        sb.append("、");
                    }
                    sb.append(ks.get(i));
                }
                if (ks.size() > 6) {
                    sb.append(" …");
                }
                DiagLog.proxy("范围: 仅勾选 " + ks.size() + " 个 → " + sb + smart);
            }
        } catch (Throwable ignore) {
        }
        // Every step of view binding and list setup runs inside this guard. Any throwable logs,
        // toasts and finishes the activity instead of leaving a half-built screen.
        try {
        root = findViewById(R.id.player_root);
        osdTop = findViewById(R.id.osd_top);
        osdBottom = findViewById(R.id.osd_bottom);
        listPanel = findViewById(R.id.list_panel);
        listPanelInner = findViewById(R.id.list_panel_inner);
        listScroll = findViewById(R.id.list_scroll);
        catScroll = findViewById(R.id.cat_scroll);
        catInner = findViewById(R.id.cat_inner);
        tvName = findViewById(R.id.osd_name);
        tvSub = findViewById(R.id.osd_sub);
        tvNum = findViewById(R.id.osd_num);
        tvTip = findViewById(R.id.osd_tip);
        tvNet = findViewById(R.id.osd_net);
        tvQuality = findViewById(R.id.osd_quality);
        tvBuffer = findViewById(R.id.osd_buffer);
        tvOsdClock = findViewById(R.id.osd_clock);
        surface = findViewById(R.id.surface);
        settingsBar = findViewById(R.id.settings_bar);
        setPlay = findViewById(R.id.set_play);
        setScale = findViewById(R.id.set_scale);
        setClock = findViewById(R.id.set_clock);
        setDiag = findViewById(R.id.set_diag);
        setEgress = findViewById(R.id.set_egress);
        setSource = findViewById(R.id.set_source);
        setSetting = findViewById(R.id.set_setting);
        setUrls = findViewById(R.id.set_urls);
        // Only these four pills get focus and click handlers. itemIndex maps exactly these views
        // to PlaySettings groups.
        setupSettingsItem(setPlay);
        setupSettingsItem(setScale);
        setupSettingsItem(setDiag);
        setupSettingsItem(setSource);
        scaleFrame = findViewById(R.id.video_frame);
        touchBar = findViewById(R.id.touch_bar);
        tvOsdEgress = findViewById(R.id.osd_egress);
        touchList = findViewById(R.id.touch_list);
        touchPlay = findViewById(R.id.touch_play);
        touchScale = findViewById(R.id.touch_scale);
        touchClock = findViewById(R.id.touch_clock);
        touchFav = findViewById(R.id.touch_fav);
        touchDiag = findViewById(R.id.touch_diag);
        touchEgress = findViewById(R.id.touch_egress);
        touchSource = findViewById(R.id.touch_source);
        touchSetting = findViewById(R.id.touch_setting);
        touchUrls = findViewById(R.id.touch_urls);

        applyPanelWidth();

        // Each preference read has its own fallback, so an unreadable value only resets that one
        // setting to its default.
        try {
            scaleMode = getSharedPreferences(PREF, MODE_PRIVATE).getInt(KEY_SCALE, PlaySettings.SCALE_ORIGINAL);
        } catch (Throwable ignore) {
        }
        applyScale();
        try {
            recentKeys = RecentWatch.parse(getSharedPreferences(PREF, MODE_PRIVATE)
                    .getString(KEY_RECENT, null));
        } catch (Throwable ignore) {
            recentKeys = new ArrayList<>();
        }

        try {
            showClock = getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY_SHOW_CLOCK, true);
        } catch (Throwable ignore) {
            showClock = true;
        }
        applyClockVisibility();
        // clockTick is started once here and runs until onDestroy clears the handler.
        handler.post(clockTick);

        try {
            showEgress = getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY_SHOW_EGRESS, false);
        } catch (Throwable ignore) {
            showEgress = false;
        }
        applyEgressVisibility();

        // Order matters. buildChannelList sets `channels` and `index`, and loadFullList then
        // snapshots `channels` as the home fallback. The surface callback registered next
        // eventually opens current(), and updateOsd needs current() to exist.
        buildChannelList();
        loadFullList();
        safeSetupSurface();
        bindTouchLayer();
        updateOsd();
        setOsd(true);
        } catch (Throwable t) {
            Log.e(TAG, "onCreate 失败", t);
            Toast.makeText(this, "播放页初始化失败：" + t, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void applyPanelWidth() {
        if (listPanel == null) {
            return;
        }
        try {
            int wPx = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            // If the density is 0, raw pixels are used as dp, which avoids a division by zero.
            float wDp = density > 0 ? wPx / density : wPx;
            // Wide screens get a fixed 500dp panel; narrower ones 58% of the width, clamped to 240..500dp.
            int dp = 500;
            // For example, a 360 dp wide phone gives 360 × 0.58 = 208, which is clamped up to 240
            // dp. A 700 dp screen gives 406 dp. At 800 dp or more the width stays at 500 dp.
            if (wDp < 800f) {
                dp = (int) (wDp * 0.58f);
                if (dp > 500) {
                    dp = 500;
                }
                if (dp < 240) {
                    dp = 240;
                }
            }
            int widPx = dp(dp);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) listPanel.getLayoutParams();
            // The layout params are reassigned only when the width actually differs, which avoids
            // an extra layout pass.
            if (lp != null && lp.width != widPx) {
                lp.width = widPx;
                listPanel.setLayoutParams(lp);
            }
        } catch (Throwable ignore) {
        }
    }

    private void bindTouchLayer() {
        // TV mode uses only key handling, so no touch bar or gesture detector is set up.
        if (UiMode.isTv(this)) {
            return;
        }
        if (root == null) {
            return;
        }
        if (touchBar != null) {
            touchBar.setVisibility(View.GONE);
            touchBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scheduleTouchBarHide();
                }
            });
            bindTouchBarButtons();
        }

        // Tap priority. With the panel open, a tap outside it closes the panel. With the settings
        // bar open, a tap outside closes the bar and the OSD, while a tap inside is still
        // consumed. A tap on the visible touch bar is ignored here. Any other tap toggles the OSD
        // and touch bar together.
        touchDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listPanelShown()) {
                    if (!insideView(listPanel, e)) {
                        toggleList();
                        return true;
                    }
                    return false;
                }
                if (settingsBarShown()) {
                    if (!insideView(settingsBar, e)) {
                        hideSettings();
                        setOsd(false);
                    }
                    return true;
                }
                if (touchBarShown() && insideView(touchBar, e)) {
                    return true;
                }
                toggleTouchUi();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listPanelShown() || settingsBarShown()) {
                    return;
                }
                if (touchBarShown() && insideView(touchBar, e)) {
                    return;
                }
                toggleFavOfCurrent();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                if (listPanelShown() || settingsBarShown()) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                float ax = Math.abs(dx);
                float ay = Math.abs(dy);
                if (ax > ay && ax > UiMode.dp(PlayerActivity.this, 60f)) {
                    zapping(dx < 0 ? 1 : -1);
                    return true;
                }
                if (ay > UiMode.dp(PlayerActivity.this, 60f)) {
                    zapping(dy < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }
        });

        // Touches over the open list panel that reach the root are consumed without reaching the
        // detector, so they cannot close the panel or zap. Every other touch goes to the detector
        // and is always consumed.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e != null && listPanelShown() && insideView(listPanel, e)) {
                    return true;
                }
                if (touchDetector != null) {
                    touchDetector.onTouchEvent(e);
                }
                return true;
            }
        });
    }

    private boolean touchBarShown() {
        return touchBar != null && touchBar.getVisibility() == View.VISIBLE;
    }

    private void toggleTouchUi() {
        if (touchBarShown()) {
            hideTouchBar();
            setOsd(false);
        } else {
            setOsd(true);
            showTouchBar();
        }
    }

    private void showTouchBar() {
        if (touchBar == null) {
            return;
        }
        refreshTouchBarTexts();
        touchBar.setVisibility(View.VISIBLE);
        scheduleTouchBarHide();
    }

    private void hideTouchBar() {
        if (touchBar == null) {
            return;
        }
        touchBar.setVisibility(View.GONE);
        handler.removeCallbacks(touchBarAutoHide);
    }

    /**
     * Each touch-bar interaction restarts the 5-second auto-hide.
     */
    private void scheduleTouchBarHide() {
        handler.removeCallbacks(touchBarAutoHide);
        handler.postDelayed(touchBarAutoHide, 5000L);
    }

    /**
     * Rewrites the touch-bar labels from the current state: paused, scale mode, clock, egress IP
     * and whether the playing channel is a favourite.
     */
    private void refreshTouchBarTexts() {
        if (touchPlay != null) {
            touchPlay.setText(pausedNow ? "继续" : "暂停");
        }
        if (touchScale != null) {
            touchScale.setText("比例 · " + PlaySettings.scaleName(scaleMode));
        }
        if (touchClock != null) {
            touchClock.setText("时间 · " + (showClock ? "开" : "关"));
        }
        if (touchEgress != null) {
            touchEgress.setText("IP · " + (showEgress ? "开" : "关"));
        }
        if (touchFav != null) {
            Channel fch = current();
            boolean fav = fch != null && repo != null && repo.isFav(fch);
            touchFav.setText(fav ? "已收藏" : "收藏");
        }
    }


    /**
     * Every button runs its action, then re-arms the auto-hide. Buttons that change a setting also
     * refresh the labels so they show the new state.
     */
    private void bindTouchBarButtons() {
        if (touchList != null) {
            touchList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleList();
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchPlay != null) {
            touchPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayPause();
                    refreshTouchBarTexts();
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchScale != null) {
            touchScale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cycleScale();
                    refreshTouchBarTexts();
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchClock != null) {
            touchClock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleClock();
                    refreshTouchBarTexts();
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchFav != null) {
            touchFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavOfCurrent();
                    refreshTouchBarTexts();
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchEgress != null) {
            touchEgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEgress();
                    refreshTouchBarTexts();
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchSource != null) {
            touchSource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerGroupDialog.show(PlayerActivity.this, PlaySettings.GROUP_SET);
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchDiag != null) {
            touchDiag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerGroupDialog.show(PlayerActivity.this, PlaySettings.GROUP_DIAGSRC);
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchSetting != null) {
            touchSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlayerSetting();
                    scheduleTouchBarHide();
                }
            });
        }
        if (touchUrls != null) {
            touchUrls.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SourceInfoDialog.show(PlayerActivity.this);
                    scheduleTouchBarHide();
                }
            });
        }
    }

    /**
     * Hit test in screen coordinates. The view's on-screen origin is compared against the event's
     * raw x/y, and the edges count as inside. A view that is not visible never contains the point.
     */
    private boolean insideView(View v, MotionEvent e) {
        if (v == null || e == null) {
            return false;
        }
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float rx = e.getRawX();
        float ry = e.getRawY();
        return rx >= loc[0] && rx <= loc[0] + v.getWidth()
                && ry >= loc[1] && ry <= loc[1] + v.getHeight();
    }

    /**
     * surfaceChanged also calls ensurePlayer, which is harmless because it is idempotent. A
     * destroyed surface only detaches, and the player kept is attached to the next surface.
     */
    private void safeSetupSurface() {
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // An existing player (kept after surfaceDestroyed) is re-attached to the new
                // surface first. ensurePlayer creates a player only when none exists.
                surfaceReady = true;
                if (livePlayer != null) {
                    livePlayer.attachSurface(surface);
                }
                ensurePlayer();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceReady = true;
                ensurePlayer();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clearing surfaceReady stops ensurePlayer from creating or opening until a new
                // surface arrives.
                surfaceReady = false;
                if (livePlayer != null) {
                    try {
                        livePlayer.detachSurface();
                    } catch (Throwable ignore) {
                    }
                }
            }
        });
    }

    private void ensurePlayer() {
        // The player is built only when the activity is not released and a surface exists. Either
        // condition failing returns quietly, and a later surface callback will call again.
        if (released) {
            return;
        }
        if (!surfaceReady) {
            return;
        }
        if (livePlayer == null) {
            try {
                livePlayer = new LivePlayer(this);
                livePlayer.setListener(this);
                livePlayer.attachSurface(surface);
            } catch (Throwable t) {
                Log.e(TAG, "创建播放器失败", t);
                Toast.makeText(this, "播放器初始化失败：" + t, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // playerStarted is never reset. After applyPlayerConfigAndReconnect rebuilds the player,
        // this returns early, which is why that method calls openCurrent itself.
        if (playerStarted) {
            return;
        }
        playerStarted = true;
        openCurrent();
        handler.postDelayed(netTick, 1500);
    }



    private void buildChannelList() {
        // home_ids, home_names and home_urls are parallel lists. A missing name becomes a default
        // label. A home channel accepts its url only when ChannelRepository.belongsTo confirms the
        // url is its own, while other channels take any url. Numbers are two-digit and 1-based,
        // such as "01".
        ArrayList<String> homeIds = getIntent().getStringArrayListExtra("home_ids");
        ArrayList<String> homeNames = getIntent().getStringArrayListExtra("home_names");
        ArrayList<String> homeUrls = getIntent().getStringArrayListExtra("home_urls");
        if (homeIds != null && homeIds.size() > 0) {
            for (int i = 0; i < homeIds.size(); i++) {
                String id = homeIds.get(i);
                String name = homeNames != null && i < homeNames.size()
                        ? homeNames.get(i) : "频道";
                Channel c = new Channel(id, name, "", "poster_" + id, accentFor(i));
                if (homeUrls != null && i < homeUrls.size()) {
                    String hu = homeUrls.get(i);
                    if (ChannelRepository.isNingboHome(id)) {
                        if (ChannelRepository.belongsTo(id, hu)) {
                            c.addUrl(hu);
                        }
                    } else {
                        c.addUrl(hu);
                    }
                }
                c.num = String.format("%02d", i + 1);
                channels.add(c);
            }
            // Channels still without urls are filled from the local home list, first by matching
            // id and then by the same position. For example, a third id whose url was missing gets
            // the local list's urls for that id.
            List<Channel> local = new ChannelRepository(this).buildHome();
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).urls.isEmpty()) {
                    for (Channel lc : local) {
                        if (lc.id != null && lc.id.equals(channels.get(i).id)) {
                            channels.get(i).urls.addAll(lc.urls);
                            break;
                        }
                    }
                    if (channels.get(i).urls.isEmpty() && i < local.size()) {
                        channels.get(i).urls.addAll(local.get(i).urls);
                    }
                }
            }
        } else {
            channels.addAll(new ChannelRepository(this).buildHome());
        }
        // Guarantees a non-empty sequence even when the intent lists produced nothing.
        if (channels.isEmpty()) {
            channels.addAll(new ChannelRepository(this).buildHome());
        }
        startId = getIntent().getStringExtra("channel_id");
        startName = getIntent().getStringExtra("channel_name");
        startSub = getIntent().getStringExtra("channel_sub");
        if (startId == null) {
            startId = "";
        }
        if (startName == null) {
            startName = "";
        }
        if (startSub == null) {
            startSub = "";
        }
        startUrls = getIntent().getStringArrayListExtra("urls");
        // locateStartChannel returns 0 when nothing matches. Comparing name keys tells a real hit
        // apart from that default, so startLocated is true only for a genuine match.
        index = locateStartChannel(channels, startId, startName, startSub, startUrls);
        startLocated = !startName.isEmpty() && index >= 0 && index < channels.size()
                && ChannelRepository.channelKey(channels.get(index).name)
                .equals(ChannelRepository.channelKey(startName));
        if (startLocated && startUrls != null && index >= 0 && index < channels.size()) {
            Channel c = channels.get(index);
            // Start urls are inserted at position 0 while iterating backwards, which keeps their
            // original order in front. For example, ["a","b"] inserts b, then a, giving [a, b,
            // …existing]. Foreign urls for home channels are skipped.
            for (int i = startUrls.size() - 1; i >= 0; i--) {
                String hu = startUrls.get(i);
                if (ChannelRepository.isNingboHome(c.id)
                        && !ChannelRepository.belongsTo(c.id, hu)) {
                    continue;
                }
                c.urls.add(0, hu);
            }
        }
    }

    private static int locateStartChannel(List<Channel> list, String startId, String startName,
                                          String startSub, List<String> startUrls) {
        if (list == null || list.isEmpty()) {
            return 0;
        }
        if (startUrls != null && !startUrls.isEmpty()) {
            for (String want : startUrls) {
                if (want == null || want.trim().isEmpty()) {
                    continue;
                }
                String w = want.trim().toLowerCase();
                for (int i = 0; i < list.size(); i++) {
                    for (String u : list.get(i).urls) {
                        if (u != null && u.trim().toLowerCase().equals(w)) {
                            return i;
                        }
                    }
                }
            }
        }
        if (startId != null && !startId.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (startId.equals(list.get(i).id)) {
                    return i;
                }
            }
        }
        String nk = ChannelRepository.channelKey(startName);
        if (!nk.isEmpty()) {
            String sk = ChannelRepository.channelKey(startSub);
            if (!sk.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    Channel c = list.get(i);
                    if (ChannelRepository.channelKey(c.name).equals(nk)
                            && ChannelRepository.channelKey(c.sub).equals(sk)) {
                        return i;
                    }
                }
                for (int i = 0; i < list.size(); i++) {
                    Channel c = list.get(i);
                    if (ChannelRepository.channelKey(c.name).equals(nk)
                            && (c.sub == null || c.sub.isEmpty())) {
                        return i;
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                if (ChannelRepository.channelKey(list.get(i).name).equals(nk)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private static int accentFor(int i) {
        // Cycles four accent colours by position. For example, positions 1 and 5 both get the
        // second colour.
        switch (i % 4) {
            case 0:
                return 0xFF3E8EFF;
            case 1:
                return 0xFF19B7E6;
            case 2:
                return 0xFF8B6BFF;
            default:
                return 0xFF19C08B;
        }
    }

    private Channel current() {
        // A negative index is written back as 0. Larger values wrap, so index 7 over 5 channels
        // returns channel 2 without changing `index`.
        if (channels.isEmpty()) {
            return null;
        }
        if (index < 0) {
            index = 0;
        }
        return channels.get(index % channels.size());
    }


    private void openCurrent() {
        // Starts the current channel from scratch. It saves it as last and recent, resets retry
        // state, shows connecting text and schedules the slow hint. It prefetches neighbours,
        // warms the channel's other urls, and opens attempt 0 of the active url.
        Channel c = current();
        if (c == null || livePlayer == null) {
            return;
        }
        saveLastChannel(c);
        String url = c.activeUrl();
        // A channel with no url shows a notice and returns before any retry is scheduled, so
        // nothing else happens until the user zaps.
        if (url == null || url.isEmpty()) {
            tvNet.setText("● 该频道暂无地址");
            tvNet.setTextColor(0xFFFFC64D);
            return;
        }
        c.resetSource();
        retryRound = 0;
        retryScheduled = false;
        everPlayed = false;
        updateOsd();
        setOsd(true);
        if (tvBuffer != null) {
            tvBuffer.setText("正在连接 " + c.name + " …");
            tvBuffer.setVisibility(View.VISIBLE);
        }
        if (tvNet != null) {
            tvNet.setText("● 连接中…");
            tvNet.setTextColor(0xFFFFC64D);
        }

        lastSwitchTime = System.currentTimeMillis();
        scheduleSlowHint();
        // SpeedTune chooses how many neighbours ahead and behind to prefetch, based on the size of
        // the sequence.
        SpeedTune.Span span = SpeedTune.prefetchSpan(channels.size());
        prefetchNeighbors(span.forward, span.backward);
        warmCurrentCandidates();

        try {
            livePlayer.open(c, url, true, false, 0);
        } catch (Throwable t) {
            Log.e(TAG, "起播失败", t);
            tvNet.setText("● 起播失败，正在换源…");
            tvNet.setTextColor(0xFFFF5C7A);
            // If opening throws, the error goes through the same delayed source-switching path
            // that playback errors use.
            scheduleReswitch();
        }
    }

    private void prefetchNeighbors(int forward, int backward) {
        // Collects the primary urls of the forward neighbours, then the backward ones, wrapping at
        // both ends through urlAt. For example, index 0 of 5 with span 2 forward and 1 back gives
        // channels 1, 2 and 4. A single-channel sequence prefetches nothing.
        int n = channels.size();
        if (n <= 1) {
            return;
        }
        List<String> urls = new ArrayList<>();
        for (int d = 1; d <= forward; d++) {
            String u = urlAt(index + d);
            if (u != null) {
                urls.add(u);
            }
        }
        for (int d = 1; d <= backward; d++) {
            String u = urlAt(index - d);
            if (u != null) {
                urls.add(u);
            }
        }
        if (!urls.isEmpty()) {
            SourceResolver.prefetchAll(this, urls);
        }
    }

    private void warmCurrentCandidates() {
        // Only channels with more than one url have alternates worth warming. SpeedTune chooses
        // which of them, up to WARM_PER_CHANNEL.
        Channel c = current();
        if (c == null || c.urls.size() <= 1) {
            return;
        }
        List<String> warm = SpeedTune.urlsToWarm(c.urls, SpeedTune.WARM_PER_CHANNEL);
        if (!warm.isEmpty()) {
            SourceResolver.prefetchAll(this, warm);
        }
    }

    private String urlAt(int idx) {
        if (channels.isEmpty()) {
            return null;
        }
        int n = channels.size();
        // The double modulo handles negative positions. For example, idx -1 with n = 5 gives ((-1
        // % 5) + 5) % 5 = 4.
        int i = ((idx % n) + n) % n;
        Channel c = channels.get(i);
        if (c == null) {
            return null;
        }
        String u = c.primaryUrl();
        return (u == null || u.isEmpty()) ? null : u;
    }

    private void scheduleSlowHint() {
        // Removing the pending hint first means only the latest switch's 8-second timer can fire.
        handler.removeCallbacks(slowHint);
        handler.postDelayed(slowHint, 8000L);
    }

    private void zapping(int step) {
        // With a pseudo-category zap list of two or more entries, zapping walks that list and
        // recovers its position from current() when zapIndex is invalid, defaulting to 0.
        // Otherwise it walks `channels`. A target that FilterStore marks as protected goes through
        // PassDialog, and the switch happens only in its success callback.
        if (zapList != null && zapList.size() > 1) {
            int n = zapList.size();
            if (zapIndex < 0 || zapIndex >= n) {
                zapIndex = indexOfInZapList(current());
            }
            if (zapIndex < 0) {
                zapIndex = 0;
            }
            final int ni = zapStep(zapIndex, step, n);
            Channel target = zapList.get(ni);
            if (target != null && FilterStore.needPass(this, target)) {
                PassDialog.showVerify(this, new Runnable() {
                    @Override
                    public void run() {
                        doZapInList(zapList, ni);
                    }
                });
                return;
            }
            doZapInList(zapList, ni);
            return;
        }
        if (channels.size() <= 1) {
            return;
        }
        // Adding four times the size keeps the sum non-negative for small steps. For example,
        // index 0, step -1, size 10 gives (0 - 1 + 40) % 10 = 9.
        final int ni = (index + step + channels.size() * 4) % channels.size();
        Channel target = channels.get(ni);
        if (target != null && FilterStore.needPass(this, target)) {
            PassDialog.showVerify(this, new Runnable() {
                @Override
                public void run() {
                    doZap(ni);
                }
            });
            return;
        }
        doZap(ni);
    }

    static int zapStep(int pos, int step, int n) {
        // Returns -1 for an empty list. Otherwise it wraps both ways, so pos 0, step -1, n 3 gives
        // ((-1 % 3) + 3) % 3 = 2.
        if (n <= 0) {
            return -1;
        }
        return ((pos + step) % n + n) % n;
    }

    private int indexOfInZapList(Channel c) {
        // Matching uses axisSame, so a channel is found by name and sub even if it is a different
        // object from the list entry.
        if (zapList == null || c == null) {
            return -1;
        }
        for (int i = 0; i < zapList.size(); i++) {
            if (axisSame(zapList.get(i), c)) {
                return i;
            }
        }
        return -1;
    }

    private void doZapInList(List<Channel> list, int pos) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int n = list.size();
        // The position is clamped into range rather than wrapped, because callers pass positions
        // they already computed.
        if (pos < 0) {
            pos = 0;
        }
        if (pos >= n) {
            pos = n - 1;
        }
        zapList = list;
        zapIndex = pos;
        setPlayingTo(list.get(pos));
    }

    private void setPlayingTo(Channel target) {
        // Finds the target in `channels`, first through the repository and then by name and sub
        // key. If it is still missing, it is appended and played from the end. The zap index is
        // synced from the panel before doZap opens it.
        if (target == null) {
            return;
        }
        userZapped = true;
        int ni = ChannelRepository.locateInSequence(channels, target);
        if (ni < 0) {
            String tn = ChannelRepository.channelKey(target.name);
            String ts = ChannelRepository.channelKey(target.sub);
            for (int i = 0; i < channels.size(); i++) {
                Channel c = channels.get(i);
                if (tn.equals(ChannelRepository.channelKey(c.name))
                        && ts.equals(ChannelRepository.channelKey(c.sub))) {
                    ni = i;
                    break;
                }
            }
        }
        if (ni >= 0) {
            index = ni;
        } else {
            channels.add(target);
            index = channels.size() - 1;
        }
        syncZapIndexFromPanel();
        doZap(index);
    }

    private void applyZapListForCategory(String cat) {
        // A pseudo category copies its current panel rows as the zap list. Any other category, or
        // null, clears it so zapping walks `channels`. zapIndex -1 makes the next zap recover the
        // position from the playing channel.
        if (cat != null && isPseudoCategory(cat)) {
            ensurePanelIndex();
            zapList = new ArrayList<>(cachedCurrentList());
            zapListCat = cat;
        } else {
            zapList = null;
            zapListCat = null;
        }
        zapIndex = -1;
    }

    private void syncZapIndexFromPanel() {
        // Only runs when the zap list belongs to the category on screen. It prefers the focused
        // row, then channelFocusIndex, then the playing channel, and leaves zapIndex alone if the
        // pick is not in the list.
        if (zapList == null || zapListCat == null) {
            return;
        }
        if (!zapListCat.equals(currentCat)) {
            return;
        }
        Channel picked = null;
        if (listPanelShown()) {
            int row = focusedRowIndex();
            if (row < 0) {
                row = channelFocusIndex;
            }
            List<Channel> list = cachedCurrentList();
            if (row >= 0 && row < list.size()) {
                picked = list.get(row);
            }
        }
        if (picked == null) {
            picked = current();
        }
        int idx = indexOfInZapList(picked);
        if (idx >= 0) {
            zapIndex = idx;
        }
    }

    private void refreshZapListIfStale() {
        // Called from ensurePanelIndex after a rebuild, which has already marked the cache valid,
        // so the nested ensurePanelIndex call returns at once instead of recursing. A zap list
        // whose category is gone, or is not a pseudo one, is dropped.
        if (zapList == null) {
            return;
        }
        if (zapListCat == null || !isPseudoCategory(zapListCat)) {
            zapList = null;
            zapListCat = null;
            zapIndex = -1;
            return;
        }
        ensurePanelIndex();
        int ci = panelCatCache.indexOf(zapListCat);
        if (ci < 0) {
            zapList = null;
            zapListCat = null;
            zapIndex = -1;
            return;
        }
        List<Channel> fresh = panelListCache.get(ci);
        // The snapshot is replaced only when the sizes differ or some position fails axisSame. For
        // example, a new favourite changes the size, so a fresh copy is taken and zapIndex is
        // recomputed. An empty result clears the zap list.
        boolean same = fresh != null && fresh.size() == zapList.size();
        if (same) {
            for (int i = 0; i < fresh.size(); i++) {
                if (!axisSame(fresh.get(i), zapList.get(i))) {
                    same = false;
                    break;
                }
            }
        }
        if (same) {
            return;
        }
        zapList = fresh == null ? null : new ArrayList<>(fresh);
        zapIndex = indexOfInZapList(current());
        if (zapList == null || zapList.isEmpty()) {
            zapList = null;
            zapListCat = null;
        }
    }

    private void doZap(int newIndex) {
        // Resets the panel flags so that, if the panel is open, focus follows the new channel.
        // Pending focus attempts are cancelled and a single one is posted 160 ms later.
        userZapped = true;
        index = newIndex;
        panelFocusTarget = current();
        panelUserMoved = false;
        userJumpedCategory = false;
        if (listPanelShown()) {
            handler.removeCallbacks(focusChannelRowLater);
            handler.removeCallbacks(ensurePanelFocusLater);
            handler.postDelayed(ensurePanelFocusLater, 160L);
        }
        saveLastChannel(current());
        openCurrent();
    }

    private void saveLastChannel(Channel c) {
        // Channels without a stable key are neither saved nor added to recents. Pushing to the
        // recent list changes the recent category's rows, so the panel index is invalidated before
        // the list is stored.
        if (c == null) {
            return;
        }
        try {
            String k = c.stableKey();
            if (k == null || k.isEmpty()) {
                return;
            }
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putString(KEY_LAST, k).apply();
            recentKeys = RecentWatch.push(recentKeys, k);
            invalidatePanelIndex();
            getSharedPreferences(PREF, MODE_PRIVATE).edit()
                    .putString(KEY_RECENT, RecentWatch.join(recentKeys)).apply();
        } catch (Throwable ignore) {
        }
    }

    private void switchSource() {
        // No-op once playback has started, whether everPlayed is set or the player reports it has
        // played. Otherwise it first retries the same url with the next parse attempt, and only
        // after the last attempt does it move to the next url at attempt 0.
        Channel c = current();
        if (c == null) {
            return;
        }
        if (livePlayer == null) {
            return;
        }
        if (everPlayed || livePlayer.hasPlayed()) {
            return;
        }
        // Try the next parse strategy on the same url before moving to the next url.
        if (livePlayer.attemptIndex() + 1 < LivePlayer.MAX_ATTEMPT) {
            int nextAttempt = livePlayer.attemptIndex() + 1;
            String url = c.activeUrl();
            if (url != null && !url.isEmpty()) {
                try {
                    if (tvNet != null) {
                        tvNet.setText("● 正在换解析方式…");
                        tvNet.setTextColor(0xFFFFC64D);
                    }
                    livePlayer.open(c, url, true, false, nextAttempt);
                    return;
                } catch (Throwable t) {
                    scheduleReswitch();
                }
                // An empty active url skips the attempt cycling and falls through to the next url.
                return;
            }
        }
        String next = c.nextUrlAlways();
        // null means the channel has no alternative url, so retrying stops and a notice is shown.
        if (next == null) {
            if (tvNet != null) {
                tvNet.setText("● 该频道暂无可用地址");
                tvNet.setTextColor(0xFFFF5C7A);
            }
            return;
        }
        try {
            if (tvNet != null) {
                tvNet.setText("● 正在换源…");
                tvNet.setTextColor(0xFFFFC64D);
            }
            livePlayer.open(c, next, true, false, 0);
        } catch (Throwable t) {
            scheduleReswitch();
        }
    }

    private void scheduleReswitch() {
        // At most one delayed switch is pending. Further requests before it runs are dropped, and
        // the 900 ms delay spaces out the retries.
        if (retryScheduled) {
            return;
        }
        retryScheduled = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryScheduled = false;
                if (isFinishing() || released) {
                    return;
                }
                switchSource();
            }
        }, 900L);
    }


    private void updateOsd() {
        Channel c = current();
        if (c == null) {
            return;
        }
        setText(tvName, c.name);
        setText(tvSub, c.sub);
        // Without a stored number, the label falls back to (index % 4) + 1, so index 6 shows "03".
        // An accent colour of 0 means unset and uses white.
        setText(tvNum, c.num != null ? c.num : String.format("%02d", (index % 4) + 1));
        tvNum.setTextColor(c.accentColor != 0 ? c.accentColor : 0xFFFFFFFF);   // 0 = unset
        String tip = "▲▼ 换台    OK 频道列表    菜单 设置";
        try {
            // When the proxy is active, the tip gets a proxy marker. It notes direct playback for
            // channels that ProxyStore says should not be proxied.
            if (ProxyStore.active(this)) {
                boolean direct = c != null && !ProxyStore.shouldProxy(this, c);
                tip = "● 走节点" + (direct ? "（本台未勾选，直连）" : "") + "    " + tip;
            }
        } catch (Throwable ignore) {
        }
        setText(tvTip, tip);
    }

    private void setText(TextView v, String s) {
        if (v != null) {
            v.setText(s == null ? "" : s);
        }
    }

    private void setOsd(boolean visible) {
        // Hiding the OSD also hides the phone touch bar and cancels its timer. Showing it restarts
        // the 5-second auto-hide. The clock visibility is re-applied each time, because the clock
        // may sit inside osdTop.
        osdVisible = visible;
        int vis = visible ? View.VISIBLE : View.GONE;
        if (osdTop != null) {
            osdTop.setVisibility(vis);
        }
        if (osdBottom != null) {
            osdBottom.setVisibility(vis);
        }
        if (!visible && touchBar != null && !UiMode.isTv(this)) {
            touchBar.setVisibility(View.GONE);
            handler.removeCallbacks(touchBarAutoHide);
        }
        applyClockVisibility();
        if (visible) {
            autoHideOsd();
        } else {
            handler.removeCallbacks(hideOsd);
        }
    }

    private void autoHideOsd() {
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, 5000L);
    }

    private boolean listPanelShown() {
        return listPanel != null && listPanel.getVisibility() == View.VISIBLE;
    }

    private boolean settingsBarShown() {
        return settingsBar != null && settingsBar.getVisibility() == View.VISIBLE;
    }

    private void toggleSettings() {
        // A second press closes the bar. The bar never opens over the list panel. On TV the first
        // pill is focused now, and a posted retry runs only if no pill was recorded as selected by
        // then.
        if (settingsBarShown()) {
            hideSettings();
            setOsd(false);
            return;
        }
        if (listPanelShown()) {
            return;
        }
        settingsMenuItem = -1;
        if (settingsBar != null) {
            settingsBar.setVisibility(View.VISIBLE);
        }
        refreshSettingsTexts();
        setOsd(true);
        if (!UiMode.isTv(this)) {
            return;
        }
        focusSettingsItem(0);
        if (settingsBar != null) {
            settingsBar.post(new Runnable() {
                @Override
                public void run() {
                    if (settingsBarShown() && settingsMenuItem < 0) {
                        focusSettingsItem(0);
                    }
                }
            });
        }
    }

    private void hideSettings() {
        // Besides hiding the bar, this clears the pill selection and re-shows the sticky paused
        // hint if playback is paused.
        if (settingsBar != null) {
            settingsBar.setVisibility(View.GONE);
        }
        settingsMenuItem = -1;
        highlightSettingsItem(-1);
        refreshPauseHint(pausedNow);
        if (scaleFrame != null) {
            scaleFrame.setFocusable(false);
        }
    }

    private void focusSettingsItem(int item) {
        // The requested item goes through PlaySettings.cycleGroup with step 0 before it indexes
        // the pill array. A missing pill leaves the selection unchanged.
        TextView[] items = settingsItems();
        int idx = PlaySettings.cycleGroup(item, 0);
        TextView tv = items[idx];
        if (tv == null) {
            return;
        }
        settingsMenuItem = idx;
        highlightSettingsItem(idx);
        tv.requestFocus();
    }

    private TextView[] settingsItems() {
        // highlightSettingsItem compares positions in this array with the group numbers returned
        // by itemIndex. The order must therefore match those PlaySettings group values.
        return new TextView[] { setPlay, setScale, setDiag, setSource };
    }

    private void refreshSettingsTexts() {
        actRefreshGroupLabels();
    }

    private void highlightSettingsItem(int selected) {
        TextView[] items = settingsItems();
        for (int i = 0; i < items.length; i++) {
            TextView iv = items[i];
            if (iv == null) {
                continue;
            }
            iv.setBackgroundResource(i == selected ? R.drawable.bg_pill_active : R.drawable.bg_pill);
        }
    }

    private void setupSettingsItem(final TextView item) {
        // Pills take focus only on TV but are clickable everywhere. Focus records the pill's group
        // and scales it up by 6%, and a click records the group before acting on it.
        if (item == null) {
            return;
        }
        UiMode.setFocusable(item, UiMode.isTv(this));
        UiMode.setClickableAlways(item);
        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int i = itemIndex(item);
                    if (i >= 0) {
                        settingsMenuItem = i;
                        highlightSettingsItem(i);
                    }
                    v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(100).start();
                } else {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                }
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = itemIndex(item);
                if (i >= 0) {
                    settingsMenuItem = i;
                }
                activateSettingsItem();
            }
        });
    }

    private int itemIndex(TextView v) {
        if (v == setPlay) {
            return PlaySettings.GROUP_PLAY;
        }
        if (v == setScale) {
            return PlaySettings.GROUP_SCALE;
        }
        if (v == setDiag) {
            return PlaySettings.GROUP_DIAGSRC;
        }
        if (v == setSource) {
            return PlaySettings.GROUP_SET;
        }
        return -1;
    }

    private boolean settingsBarHasFocus() {
        return settingsBar != null && settingsBarShown() && settingsBar.findFocus() != null;
    }

    private void moveSettingsFocus(int step) {
        // With no pill selected, it steps from the first pill.
        int cur = Math.max(settingsMenuItem, 0);
        focusSettingsItem(PlaySettings.cycleGroup(cur, step));
    }

    private void activateSettingsItem() {
        // Direct groups whose first item is play/pause or scale act immediately, leaving the bar
        // open. Every other group closes the bar and opens its dialog.
        final int gi = PlaySettings.clampGroup(settingsMenuItem);
        if (PlaySettings.isDirect(gi)) {
            final int inner = PlaySettings.groupItem(gi, 0);
            if (inner == PlaySettings.MENU_PLAY) {
                actTogglePlayPause();
                return;
            }
            if (inner == PlaySettings.MENU_SCALE) {
                actCycleScale();
                return;
            }
        }
        hideSettings();
        PlayerGroupDialog.show(this, gi);
    }

    private void toggleClock() {
        // The new state is stored, applied and confirmed with a 1.2 s centre hint.
        showClock = ClockSwitch.toggle(showClock);
        try {
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(KEY_SHOW_CLOCK, showClock).apply();
        } catch (Throwable ignore) {
        }
        applyClockVisibility();
        showCenterHint(ClockSwitch.toast(showClock), 1200, false);
    }

    private void applyClockVisibility() {
        // A shown clock is moved to the root's top-right corner so it stays visible when the OSD
        // hides. A hidden clock is put back into the OSD row.
        if (tvOsdClock == null) {
            return;
        }
        if (showClock) {
            attachClockToRoot();
            tvOsdClock.setVisibility(View.VISIBLE);
            updateOsdClock();
        } else {
            detachClockBackToTop();
            tvOsdClock.setVisibility(View.GONE);
        }
    }

    private void attachClockToRoot() {
        if (tvOsdClock == null || root == null) {
            return;
        }
        // Returns at once if the clock is already in the root. Otherwise it is removed from its
        // current parent first, because a view may have only one parent and addView would throw.
        if (tvOsdClock.getParent() == root) {
            return;
        }
        View parent = (View) tvOsdClock.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(tvOsdClock);
        }
        // -2 is WRAP_CONTENT for both dimensions. The margins place the clock in the top-right
        // corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.topMargin = dp(22);
        lp.rightMargin = dp(24);
        root.addView(tvOsdClock, lp);
    }

    private void detachClockBackToTop() {
        if (tvOsdClock == null || root == null) {
            return;
        }
        // The clock goes back at position 0 of osdTop's last child when that child is a
        // LinearLayout. Otherwise it stays attached to the root, so it is never left without a
        // parent.
        if (tvOsdClock.getParent() != root) {
            return;
        }
        root.removeView(tvOsdClock);
        if (osdTop instanceof ViewGroup && ((ViewGroup) osdTop).getChildCount() > 0) {
            ViewGroup osdTopGrp = (ViewGroup) osdTop;
            View osdLine = osdTopGrp.getChildAt(osdTopGrp.getChildCount() - 1);
            if (osdLine instanceof LinearLayout) {
                ((LinearLayout) osdLine).addView(tvOsdClock, 0);
                return;
            }
        }
        root.addView(tvOsdClock);
    }

    private void updateOsdClock() {
        if (tvOsdClock == null || !showClock) {
            return;
        }
        try {
            Calendar c = Calendar.getInstance();
            String t = ClockSwitch.format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            // The text is rewritten only when the formatted time differs, so the 10-second tick
            // causes a layout change at most once a minute.
            if (!t.equals(tvOsdClock.getText().toString())) {
                tvOsdClock.setText(t);
            }
        } catch (Throwable ignore) {
        }
    }

    private void toggleEgress() {
        showEgress = EgressConfig.toggle(showEgress);
        try {
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(KEY_SHOW_EGRESS, showEgress).apply();
        } catch (Throwable ignore) {
        }
        applyEgressVisibility();
        showCenterHint(EgressConfig.toast(showEgress), 1200, false);
    }

    private void applyEgressVisibility() {
        // Showing the label clears lastEgressKey, so the throttle cannot skip the first probe.
        if (tvOsdEgress == null) {
            return;
        }
        if (showEgress) {
            tvOsdEgress.setText(EgressConfig.TEXT_LOADING);
            tvOsdEgress.setVisibility(View.VISIBLE);
            lastEgressKey = null;
            refreshEgressIp();
        } else {
            tvOsdEgress.setVisibility(View.GONE);
        }
    }

    private void refreshEgressIp() {
        // One probe per channel key every 10 s. For example, asking again for the same channel
        // 9,000 ms later returns early, while 10,000 ms later starts a new probe. A null channel
        // uses the key "".
        if (!showEgress) {
            return;
        }
        Channel c = current();
        String key = (c == null) ? "" : Favorites.keyOf(c);
        long now = SystemClock.elapsedRealtime();
        if (key.equals(lastEgressKey) && now - lastEgressAt < 10_000L) {
            return;
        }
        lastEgressKey = key;
        lastEgressAt = now;
        if (tvOsdEgress != null) {
            tvOsdEgress.setText(EgressConfig.TEXT_LOADING);
        }
        // Only the newest probe may update the label.
        final int seq = ++egressSeq;
        try {
            EgressIp.probe(this, c, new EgressIp.Callback() {
                @Override
                public void onResult(String display, boolean ok) {
                    // Results that arrive after release, after the label is hidden, or from a
                    // superseded probe are ignored.
                    if (released || !showEgress || tvOsdEgress == null) {
                        return;
                    }
                    if (seq != egressSeq) {
                        return;
                    }
                    tvOsdEgress.setText(EgressConfig.display(display, ok));
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "出口 IP 探测启动失败", t);
        }
    }

    /**
     * Counter for egress probes. Each probe captures the value, and only a match with the latest
     * one updates the label.
     */
    private int egressSeq = 0;

    private void showCenterHint(String msg, long ttlMs, boolean sticky) {
        // tvBuffer is shared with the connecting and slow messages, so any hint replaces them. A
        // sticky hint stays until replaced, while others hide after ttlMs.
        if (tvBuffer == null) {
            return;
        }
        tvBuffer.setText(msg);
        tvBuffer.setVisibility(View.VISIBLE);
        handler.removeCallbacks(centerHintGone);
        if (!sticky) {
            handler.postDelayed(centerHintGone, ttlMs);
        }
    }

    private void refreshPauseHint(boolean paused) {
        // Clearing hides tvBuffer only if it currently shows the paused text, so a connecting
        // message is not hidden by mistake.
        if (paused) {
            showCenterHint(UiMode.isTv(this) ? "已暂停 · 菜单键可继续" : "已暂停 · 点画面后按「继续」", 0, true);
        } else if (tvBuffer != null && tvBuffer.getText() != null
                && tvBuffer.getText().toString().startsWith("已暂停")) {
            tvBuffer.setVisibility(View.GONE);
            handler.removeCallbacks(centerHintGone);
        }
    }

    private void togglePlayPause() {
        if (livePlayer == null) {
            return;
        }
        // The player reports the new paused state, which the touch bar and settings labels read
        // through pausedNow.
        pausedNow = livePlayer.togglePause();
        if (pausedNow) {
            showCenterHint("已暂停 · 菜单键可继续", 0, true);
            if (tvNet != null) {
                tvNet.setText("● 已暂停");
                tvNet.setTextColor(0xFF8FA3C0);
            }
        } else {
            refreshPauseHint(false);
            if (tvNet != null) {
                tvNet.setText("● 直播中");
                tvNet.setTextColor(0xFF35E08A);
            }
        }
    }

    private void cycleScale() {
        // The scale is applied, then persisted, then the pill labels are refreshed, then a 1.2 s
        // hint names the new mode.
        scaleMode = PlaySettings.nextScale(scaleMode);
        applyScale();
        persistPrefs();
        refreshSettingsTexts();
        showCenterHint("画面：" + PlaySettings.scaleName(scaleMode), 1200, false);
    }

    private void applyScale() {
        if (scaleFrame == null) {
            return;
        }
        try {
            scaleFrame.setResizeMode(PlaySettings.resizeMode(scaleMode));
            // A ratio of 0 or less leaves the aspect ratio unchanged. This happens, for example,
            // before onVideoSize has reported a size and videoRatio is still 0.
            float r = PlaySettings.scaleRatio(scaleMode, videoRatio);
            if (r > 0f) {
                scaleFrame.setAspectRatio(r);
            }
        } catch (Throwable ignore) {
        }
    }

    private void persistPrefs() {
        try {
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putInt(KEY_SCALE, scaleMode).apply();
        } catch (Throwable ignore) {
        }
    }


    private void loadExtraSources() {
        // Starts a silent fetch, with no toasts, for each enabled extra source url.
        List<String> off = ExtraSources.offList(this);
        for (String u : ExtraSources.list(this)) {
            if (ExtraSources.isEnabled(off, u)) {
                fetchExtraSource(u, false);
            }
        }
    }

    public void fetchExtraSource(final String url, final boolean toast) {
        // Invalid urls are rejected, with a toast only when asked, and a url already in flight is
        // not fetched again.
        if (!ExtraSources.isValidUrl(url)) {
            if (toast) {
                Toast.makeText(this, "地址无效（需 http/https 且无空格）：" + url, Toast.LENGTH_LONG).show();
            }
            return;
        }
        synchronized (extraInFlight) {
            if (extraInFlight.contains(url)) {
                return;
            }
            extraInFlight.add(url);
        }
        if (toast) {
            Toast.makeText(this, "正在抓取：" + url, Toast.LENGTH_SHORT).show();
        }
        new ChannelRepository(this).fetchExtra(url, new ChannelRepository.ExtraCallback() {
            @Override
            public void onDone(List<Channel> extra, String error) {
                // The in-flight entry is removed before the released check, so the set stays
                // correct even after release. A failed fetch keeps any earlier list for that url.
                synchronized (extraInFlight) {
                    extraInFlight.remove(url);
                }
                if (released) {
                    return;
                }
                if (error != null) {
                    Log.i(TAG, "附加源抓取失败 " + url + " : " + error);
                    if (toast) {
                        Toast.makeText(PlayerActivity.this, "抓取失败：" + url, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // For example, 40 extra channels before and 52 after gives 12 added. A source that
                // only duplicates existing channels reports 0.
                int before = extraChannels.size();
                extraBySource.put(url, new ArrayList<>(extra));
                recomputeExtraChannels();
                int added = extraChannels.size() - before;
                Log.i(TAG, "附加源 " + url + " 解析 " + extra.size()
                        + " 条，新增 " + added + " 条");
                rebuildChannelsFromSources();
                if (toast) {
                    Toast.makeText(PlayerActivity.this,
                            added > 0 ? "已加载 " + added + " 个频道（附加源）" : "附加源没有新增频道（可能与现有频道重复）",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void recomputeExtraChannels() {
        // Walks sources in the configured ExtraSources order, not the order fetches finished, and
        // skips disabled ones. appendDedup merges each list, so an earlier source wins on
        // duplicates.
        List<Channel> all = new ArrayList<>();
        List<String> off = ExtraSources.offList(this);
        for (String s : ExtraSources.list(this)) {
            if (!ExtraSources.isEnabled(off, s)) {
                continue;
            }
            List<Channel> part = extraBySource.get(s);
            if (part != null && !part.isEmpty()) {
                all = ExtraSources.appendDedup(all, part);
            }
        }
        extraChannels.clear();
        extraChannels.addAll(all);
    }

    private int rebuildChannelsFromSources() {
        // Builds two lists. `merged` is filtered for visibility and feeds the panel. `raw` is
        // unfiltered and goes to the repository's shared lists. Categories and currentCat are
        // refreshed, the zap sequence is rebuilt, and an open panel is redrawn. The returned size
        // feeds the before/after toasts.
        boolean mainOn = ExtraSources.isMainOn(this);
        List<Channel> merged = ChannelSources.build(
                FilterStore.filterVisible(this, mainChannels), filteredExtraBySource(),
                enabledExtraUrls(), mainOn,
                FilterStore.filterVisible(this, homeFallbackChannels()));
        fullList = merged;
        listLoaded = true;
        reloadFavKeys();
        categories.clear();
        categories.addAll(buildPanelCategories());
        invalidatePanelIndex();
        if (categories.isEmpty()) {
            currentCat = "";
        } else if (!categories.contains(currentCat)) {
            currentCat = ChannelRepository.defaultCategory(categories, currentCat, fullList, current());
        }
        List<Channel> raw = ChannelSources.build(mainChannels, extraBySource, enabledExtraUrls(), mainOn, null);
        ChannelRepository.setAllChannels(raw);
        ChannelRepository.setRawActiveChannels(raw);
        ChannelRepository.setActiveChannels(merged);
        ChannelRepository.markSourcesChanged();
        rebuildZapAfterSourceChange();
        if (listPanelShown()) {
            renderCategories();
            renderCatChannels();
        }
        return merged.size();
    }

    private List<String> enabledExtraUrls() {
        // Enabled extra urls in the configured order, the same order recomputeExtraChannels uses.
        List<String> off = ExtraSources.offList(this);
        List<String> out = new ArrayList<>();
        for (String u : ExtraSources.list(this)) {
            if (ExtraSources.isEnabled(off, u)) {
                out.add(u);
            }
        }
        return out;
    }

    private Map<String, List<Channel>> filteredExtraBySource() {
        // Applies FilterStore visibility to each fetched source separately. Entries with a null
        // url or list are skipped.
        Map<String, List<Channel>> out = ChannelSources.newLedger();
        for (Map.Entry<String, List<Channel>> en : extraBySource.entrySet()) {
            String url = en.getKey();
            List<Channel> part = en.getValue();
            if (url != null && part != null) {
                out.put(url, FilterStore.filterVisible(this, part));
            }
        }
        return out;
    }

    private List<Channel> homeFallbackChannels() {
        // Fresh Channel objects placed in the NINGBO_GROUP group so they form their own category.
        // Their url lists are copied into the new objects.
        List<Channel> out = new ArrayList<>();
        for (Channel c : new ChannelRepository(this).buildHome()) {
            Channel h = new Channel(c.id, c.name, Favorites.NINGBO_GROUP, c.poster, c.accentColor);
            h.urls.addAll(c.urls);
            out.add(h);
        }
        return out;
    }

    private void rebuildZapAfterSourceChange() {
        // Builds a lookup set of trimmed, lower-cased urls and stable keys from `fullList`. Home
        // channels are always kept. Other channels survive only if they share a url or stable key
        // with the list.
        Set<String> keep = new HashSet<>();
        for (Channel c : fullList) {
            if (c == null) {
                continue;
            }
            for (String u : c.urls) {
                String k = u == null ? "" : u.trim().toLowerCase();
                if (!k.isEmpty()) {
                    keep.add(k);
                }
            }
            String rk = c.stableKey();
            if (rk != null && !rk.isEmpty()) {
                keep.add(rk);
            }
        }
        Channel cur = current();
        List<Channel> reordered = new ArrayList<>();
        for (Channel ch : channels) {
            if (ch == null) {
                continue;
            }
            if (ChannelRepository.isNingboHome(ch.id)) {
                reordered.add(ch);
                continue;
            }
            boolean match = false;
            for (String u : ch.urls) {
                String k = u == null ? "" : u.trim().toLowerCase();
                if (!k.isEmpty() && keep.contains(k)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                String rk = ch.stableKey();
                match = rk != null && !rk.isEmpty() && keep.contains(rk);
            }
            if (match) {
                reordered.add(ch);
            }
        }
        // If every channel would be removed, the sequence is left unchanged.
        if (reordered.isEmpty()) {
            return;
        }
        // The survivors are renumbered from 01. For example, dropping B from [A, B, C] gives A =
        // 01 and C = 02, and a playing C moves from index 2 to 1. If the playing channel was
        // dropped, the old index is clamped into range.
        for (int i = 0; i < reordered.size(); i++) {
            reordered.get(i).num = String.format("%02d", i + 1);
        }
        int pos = -1;
        for (int i = 0; i < reordered.size(); i++) {
            if (reordered.get(i) == cur) {
                pos = i;
                break;
            }
        }
        channels.clear();
        channels.addAll(reordered);
        if (pos >= 0) {
            index = pos;
        } else {
            index = Math.max(0, Math.min(index, channels.size() - 1));
        }
    }

    private List<Channel> withExtras(List<Channel> base) {
        if (extraChannels.isEmpty()) {
            return base;
        }
        return ExtraSources.appendDedup(base, FilterStore.filterVisible(this, extraChannels));
    }

    public int fullListSize() {
        return fullList == null ? 0 : fullList.size();
    }

    public int mainChannelCountForUi() {
        return mainChannels == null ? 0 : mainChannels.size();
    }

    /**
     * -1 means the source has not been fetched yet, which callers can tell apart from a source
     * that fetched zero channels.
     */
    public int extraChannelCountForUi(String url) {
        if (url == null || extraBySource == null) {
            return -1;
        }
        List<Channel> l = extraBySource.get(url);
        return l == null ? -1 : l.size();
    }

    public void onMainSourceToggled(boolean enabled) {
        // Enabling while no main list is loaded starts a full load instead of rebuilding.
        // Otherwise the toast shows the list change, clamped at 0. For example, 100 to 160 shows
        // +60, and disabling from 160 to 100 shows -60.
        if (enabled && mainChannels.isEmpty()) {
            Toast.makeText(this, "正在加载主源频道…", Toast.LENGTH_SHORT).show();
            loadFullList();
            return;
        }
        int before = fullListSize();
        int after = rebuildChannelsFromSources();
        int n = after - before;
        Toast.makeText(this,
                enabled ? ("已启用主源 · 频道列表 + " + Math.max(n, 0)) : ("已停用主源 · 频道列表 - " + Math.max(-n, 0)),
                Toast.LENGTH_SHORT).show();
    }

    public void onExtraSourceToggled(String url, boolean enabled) {
        // Enabling a source that was already fetched reuses its stored list. A source never
        // fetched is fetched now with toasts.
        if (enabled) {
            if (url == null) {
                return;
            }
            if (extraBySource.containsKey(url)) {
                int before = fullListSize();
                recomputeExtraChannels();
                int after = rebuildChannelsFromSources();
                int n = after - before;
                Toast.makeText(this, "已启用：该源频道 + " + Math.max(n, 0), Toast.LENGTH_SHORT).show();
            } else {
                fetchExtraSource(url, true);
            }
        } else {
            int before = fullListSize();
            recomputeExtraChannels();
            int after = rebuildChannelsFromSources();
            int n = before - after;
            Toast.makeText(this, "已停用：该源频道 - " + Math.max(n, 0), Toast.LENGTH_SHORT).show();
        }
    }

    public void onExtraSourceDeleted(String url) {
        if (url == null) {
            return;
        }
        // The source's stored list is dropped before recomputing, so its channels disappear from
        // the merge.
        extraBySource.remove(url);
        int before = fullListSize();
        recomputeExtraChannels();
        int after = rebuildChannelsFromSources();
        int n = before - after;
        Toast.makeText(this, "已删除：该源频道 - " + Math.max(n, 0), Toast.LENGTH_SHORT).show();
    }

    private void loadFullList() {
        // Shows the repository's current snapshot at once, preferring the raw active list and then
        // the full list. It copies `channels` as the home fallback before the extra and remote
        // loads run.
        List<Channel> src = ChannelRepository.rawActiveOrNull();
        List<Channel> synced = src != null ? new ArrayList<>(src)
                : (ChannelRepository.hasFullList() ? ChannelRepository.allChannels() : new ArrayList<Channel>());
        ChannelRepository.clearCache();
        if (!synced.isEmpty()) {
            applyFullList(synced, false);
        }
        final List<Channel> initialFallback = new ArrayList<>(channels);
        loadExtraSources();
        new ChannelRepository(this).loadRemote(new ChannelRepository.Callback() {
            @Override
            public void onRemote(List<Channel> remote, String error) {
                if (released) {
                    return;
                }
                // The remote list counts only if it has something besides the home channels.
                boolean hasOnlyHome = true;
                if (remote != null) {
                    for (Channel rc : remote) {
                        if (!ChannelRepository.isNingboHome(rc.id)) {
                            hasOnlyHome = false;
                            break;
                        }
                    }
                }
                // There are three outcomes. A remote list with non-home channels becomes the main
                // list. If the main source is disabled, the main part is empty. Otherwise the home
                // channels are regrouped under NINGBO_GROUP. The last two pass fromRemote as
                // false, so mainChannels keeps its earlier contents.
                if (remote != null && !remote.isEmpty() && !hasOnlyHome) {
                    applyFullList(remote, true);
                } else if (!ExtraSources.isMainOn(PlayerActivity.this)) {
                    applyFullList(new ArrayList<Channel>(), false);
                } else {
                    List<Channel> ning = new ArrayList<>();
                    for (Channel c : initialFallback) {
                        Channel nc = new Channel(c.id, c.name, Favorites.NINGBO_GROUP, c.poster, c.accentColor);
                        nc.urls.addAll(c.urls);
                        ning.add(nc);
                    }
                    applyFullList(ning, false);
                }
            }

            @Override
            public void onReady(List<Channel> recommend) {
            }
        });
    }

    private void applyFullList(List<Channel> source, boolean fromRemote) {
        // Only a remote result replaces mainChannels. `fullList` is built from `source`, but the
        // repository's shared lists are built from mainChannels, so the two differ when source is
        // a snapshot or fallback.
        if (source == null) {
            return;
        }
        if (fromRemote) {
            mainChannels.clear();
            mainChannels.addAll(source);
        }
        boolean mainOn = ExtraSources.isMainOn(this);
        fullList = ChannelSources.build(
                FilterStore.filterVisible(this, source), filteredExtraBySource(),
                enabledExtraUrls(), mainOn,
                FilterStore.filterVisible(this, homeFallbackChannels()));
        List<Channel> activeForRepo = ChannelSources.build(
                mainChannels, extraBySource, enabledExtraUrls(), mainOn, null);
        ChannelRepository.setAllChannels(activeForRepo);
        ChannelRepository.setRawActiveChannels(activeForRepo);
        ChannelRepository.setActiveChannels(fullList);
        ChannelRepository.markSourcesChanged();
        listLoaded = true;
        reloadFavKeys();
        List<String> rebuilt = buildPanelCategories();
        categories.clear();
        categories.addAll(rebuilt);
        invalidatePanelIndex();
        if (categories.isEmpty()) {
            currentCat = "";
        } else if (!categories.contains(currentCat)) {
            currentCat = ChannelRepository.defaultCategory(categories, currentCat, fullList, current());
        }
        mergeFullListIntoChannels();
        // The start channel is looked for again only while it is unfound, the user has not zapped
        // and a start name exists. Playback switches only if the match differs from the channel
        // already playing.
        if (!startLocated && !userZapped && !startName.isEmpty()) {
            int si = locateStartChannel(channels, startId, startName, startSub, startUrls);
            if (si >= 0 && si < channels.size()
                    && ChannelRepository.channelKey(channels.get(si).name)
                    .equals(ChannelRepository.channelKey(startName))) {
                startLocated = true;
                if (si != index) {
                    index = si;
                    saveLastChannel(current());
                    openCurrent();
                }
            }
        }
        if (listPanelShown()) {
            // Category pills are re-rendered only when the category list changed, and channel rows
            // always are. A category change opens the panelOpening window and re-targets focus,
            // and focusChannelRowLater closes the window 60 ms later.
            boolean catChanged = !rebuilt.equals(shownCategories);
            if (catChanged) {
                shownCategories.clear();
                shownCategories.addAll(rebuilt);
                renderCategories();
                scrollCatToSelected();
            } else {
                highlightCategories();
            }
            renderCatChannels();
            if (catChanged) {
                panelOpening = true;
                if (!panelUserMoved) {
                    focusFirstChannelRow();
                }
                handler.removeCallbacks(focusChannelRowLater);
                handler.postDelayed(focusChannelRowLater, 60);
            }
        }
    }

    private void mergeFullListIntoChannels() {
        // Merges channels from `fullList` that are missing from the zap sequence. The returned
        // count is logged only when some were added.
        int n = ChannelRepository.mergeInto(channels, fullList);
        if (n > 0) {
            Log.i(TAG, "换台序列已合入 " + n + " 个频道，共 " + channels.size() + " 个");
        }
    }

    private boolean isCurrent(Channel c) {
        return isCurrentStatic(c, current());
    }


    private List<Channel> panelChannelsOf(String cat) {
        // Recent rows are resolved against `fullList` and capped at RecentWatch.CAP. Favourites
        // come from favKeys, and real categories come from their group.
        if (PSEUDO_RECENT.equals(cat)) {
            return RecentWatch.resolve(fullList, recentKeys, RecentWatch.CAP);
        }
        if (PSEUDO_FAV.equals(cat)) {
            return Favorites.resolve(fullList, favKeys);
        }
        return ChannelRepository.channelsOf(fullList, cat);
    }

    private void reloadFavKeys() {
        // Falls back to an empty set if the repository is missing or fails. The cache is
        // invalidated because the favourites category rows depend on this set.
        try {
            favKeys = repo == null ? new HashSet<String>() : repo.favKeys();
        } catch (Throwable t) {
            favKeys = new HashSet<>();
        }
        invalidatePanelIndex();
    }

    private List<String> buildPanelCategories() {
        // Favourites come first when any favourite is visible, and recents follow them, or come
        // first when there are no favourites. For example, [A, B] with both pseudo categories
        // becomes [favourites, recent, A, B].
        List<String> list = new ArrayList<>(ChannelRepository.categoriesOf(fullList));
        boolean favOk = Favorites.hasVisible(fullList, favKeys);
        if (favOk) {
            list.add(0, PSEUDO_FAV);
        }
        if (RecentWatch.hasVisible(fullList, recentKeys)) {
            list.add(favOk ? 1 : 0, PSEUDO_RECENT);
        }
        return list;
    }

    private void renderCategories() {
        // Rebuilds every pill. An empty list shows a loading placeholder with no tag and no
        // handlers.
        if (catInner == null) {
            return;
        }
        shownCategories.clear();
        shownCategories.addAll(categories);
        catInner.removeAllViews();
        if (categories.isEmpty()) {
            TextView tip = new TextView(this);
            tip.setText("加载中…");
            tip.setTextColor(0xFF8FA3C0);
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = dp(14);
            tip.setPadding(pad, pad, pad, pad);
            catInner.addView(tip);
            return;
        }
        for (int i = 0; i < categories.size(); i++) {
            final String cat = categories.get(i);
            final TextView tv = new TextView(this);
            tv.setText(cat);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setSingleLine(true);
            tv.setPadding(dp(16), dp(14), dp(10), dp(14));
            boolean isTv = UiMode.isTv(this);
            tv.setFocusable(isTv);
            tv.setFocusableInTouchMode(isTv);
            UiMode.setClickableAlways(tv);
            tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On TV, focusing a different category switches to it on the next message. The
                    // switch is skipped if the panel closed, the category vanished, the panel is
                    // opening, or the user jumped categories. The background shows whether the
                    // pill is the current category.
                    if (hasFocus) {
                        focusOnCat = true;
                        v.animate().scaleX(1.03f).setDuration(100).start();
                        if (!panelOpening && !cat.equals(currentCat)) {
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (released || !listPanelShown()) {
                                        return;
                                    }
                                    if (cat.equals(currentCat)) {
                                        return;
                                    }
                                    if (!categories.contains(cat)) {
                                        return;
                                    }
                                    if (userJumpedCategory) {
                                        return;
                                    }
                                    currentCat = cat;
                                    highlightCategories();
                                    renderCatChannels();
                                }
                            });
                        }
                        refreshChannelActive();
                    } else {
                        v.animate().scaleX(1f).setDuration(100).start();
                    }
                    v.setBackgroundResource(cat.equals(currentCat) ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
                }
            });
            tv.setOnClickListener(new View.OnClickListener() {
                // A tap or OK selects the category explicitly. It marks the panel as user-moved,
                // so automatic focus does not pull focus back to the playing channel.
                @Override
                public void onClick(View v) {
                    focusOnCat = false;
                    categoryFocusIndex = -1;
                    panelUserMoved = true;
                    userJumpedCategory = false;
                    currentCat = cat;
                    highlightCategories();
                    renderCatChannels();
                    refreshChannelActive();
                }
            });
            catInner.addView(tv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (UiMode.isTv(this)) {
            // Keep D-pad focus inside the category column.
            final int cn = catInner.getChildCount();
            // setNextFocus*Id needs view ids, so pills without one get a generated id. The first
            // pill has no upward link and the last none downward.
            for (int i = 0; i < cn; i++) {
                final View v = catInner.getChildAt(i);
                if (v == null || !v.isFocusable()) {
                    continue;
                }
                if (v.getId() == View.NO_ID) {
                    v.setId(View.generateViewId());
                }
                final View pv = i > 0 ? catInner.getChildAt(i - 1) : null;
                final View nx = i < cn - 1 ? catInner.getChildAt(i + 1) : null;
                if (pv != null) {
                    v.setNextFocusUpId(pv.getId());
                }
                if (nx != null) {
                    v.setNextFocusDownId(nx.getId());
                }
                v.setNextFocusLeftId(v.getId());
                v.setNextFocusRightId(v.getId());
            }
        }
        highlightCategories();
    }

    private void highlightCategories() {
        if (catInner == null) {
            return;
        }
        for (int i = 0; i < catInner.getChildCount(); i++) {
            View v = catInner.getChildAt(i);
            // Children past the category list, such as the loading placeholder, compare against ""
            // and keep the normal background.
            String c = i < categories.size() ? categories.get(i) : "";
            v.setBackgroundResource(c.equals(currentCat) ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
        }
    }

    private void scrollCatToSelected() {
        if (catScroll == null || catInner == null) {
            return;
        }
        final int idx = categories.indexOf(currentCat);
        if (idx < 0) {
            return;
        }
        final View v = catInner.getChildAt(idx);
        if (v == null) {
            return;
        }
        // Posted so the pill has its laid-out top. The scroll keeps a 40 dp margin above it and
        // never goes below 0.
        catScroll.post(new Runnable() {
            @Override
            public void run() {
                catScroll.smoothScrollTo(0, Math.max(0, v.getTop() - dp(40)));
            }
        });
    }

    private void selectCategory(String cat) {
        if (cat == null || cat.isEmpty()) {
            return;
        }
        currentCat = cat;
        highlightCategories();
        renderCatChannels();
    }

    private void renderCatChannels() {
        if (listPanelInner == null) {
            return;
        }
        // Guards against re-entry from focus callbacks fired while rows are rebuilt.
        if (renderingChannels) {
            return;
        }
        renderingChannels = true;
        // The finally block clears the flag even if rendering throws, so later renders are not
        // blocked.
        try {
            renderCatChannelsInner();
        } finally {
            renderingChannels = false;
        }
    }

    private void renderCatChannelsInner() {
        // Rows are tagged with their Channel. The helpers that count, index or focus rows look
        // only at tagged children, so the placeholder tip is never treated as a row.
        listPanelInner.removeAllViews();
        channelFocusIndex = -1;
        List<Channel> list = panelChannelsOf(currentCat);
        if (list.isEmpty()) {
            TextView tip = new TextView(this);
            tip.setText(listLoaded ? "该分类下暂无频道" : "正在加载频道列表…");
            tip.setTextColor(0xFF8FA3C0);
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tip.setPadding(dp(18), dp(16), dp(18), dp(16));
            listPanelInner.addView(tip);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            final Channel c = list.get(i);
            boolean playing = isCurrent(c);
            TextView row = new TextView(this);
            boolean fav = repo != null && repo.isFav(c);
            // Rows show global numbers. The row at position i shows channelNumberOffset() + i + 1,
            // so with offsets 0, 3 and 8 the third category's first row reads "09". The playing
            // row is marked by white text only.
            row.setText(Favorites.decorate(channelRowText(channelNumberOffset() + i, c), fav));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.setTextColor(playing ? 0xFFFFFFFF : 0xFFB9C6DC);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setSingleLine(true);
            row.setPadding(dp(18), dp(12), dp(18), dp(12));
            UiMode.setFocusable(row, UiMode.isTv(this));
            UiMode.setClickableAlways(row);
            row.setBackgroundResource(R.drawable.bg_item_focus);
            row.setTag(c);
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus on a row records its child index and clears focusOnCat. The active
                    // background is recomputed now and again on the next message, once focus has
                    // settled.
                    if (hasFocus) {
                        focusOnCat = false;
                        if (listPanelInner != null) {
                            int ci = listPanelInner.indexOfChild(v);
                            if (ci >= 0) {
                                channelFocusIndex = ci;
                            }
                        }
                        v.animate().scaleX(1.02f).setDuration(100).start();
                    }
                    refreshChannelActive();
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshChannelActive();
                        }
                    });
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playFromList(c);
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleFav(c);
                    return true;
                }
            });
            listPanelInner.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (UiMode.isTv(this)) {
            // Chain up/down focus between channel rows and keep left/right on the row itself.
            final int cn = listPanelInner.getChildCount();
            for (int i = 0; i < cn; i++) {
                // Placeholder children are skipped. Each row's up/down link goes to the nearest
                // tagged row, and left/right stay on the row because dispatchKeyEvent handles
                // column changes.
                View v = listPanelInner.getChildAt(i);
                if (v == null || !(v.getTag() instanceof Channel)) {
                    continue;
                }
                if (v.getId() == View.NO_ID) {
                    v.setId(View.generateViewId());
                }
                View pv = null;
                for (int j = i - 1; j >= 0; j--) {
                    if (listPanelInner.getChildAt(j).getTag() instanceof Channel) {
                        pv = listPanelInner.getChildAt(j);
                        break;
                    }
                }
                View nx = null;
                for (int j = i + 1; j < cn; j++) {
                    if (listPanelInner.getChildAt(j).getTag() instanceof Channel) {
                        nx = listPanelInner.getChildAt(j);
                        break;
                    }
                }
                if (pv != null) {
                    v.setNextFocusUpId(pv.getId());
                }
                if (nx != null) {
                    v.setNextFocusDownId(nx.getId());
                }
                v.setNextFocusLeftId(v.getId());
                v.setNextFocusRightId(v.getId());
            }
        }
        // Automatic focus is placed only when the user has not navigated and focus is not in the
        // category column.
        if (!panelUserMoved && !focusOnCat) {
            ensurePanelFocus();
        }
        refreshChannelActive();
    }

    private void refreshChannelActive() {
        // Only the focused row gets the active background, and nothing is highlighted if the
        // column lacks focus. Rows are counted by tag, so focusedRow matches the loop's row
        // numbering.
        if (listPanelInner == null) {
            return;
        }
        int focusedRow = -1;
        if (listPanelInner.hasFocus()) {
            int ri = 0;
            for (int i = 0; i < listPanelInner.getChildCount(); i++) {
                View v = listPanelInner.getChildAt(i);
                if (v.getTag() instanceof Channel) {
                    if (v.hasFocus()) {
                        focusedRow = ri;
                        break;
                    }
                    ri++;
                }
            }
        }
        int ri = 0;
        for (int i = 0; i < listPanelInner.getChildCount(); i++) {
            View v = listPanelInner.getChildAt(i);
            if (v.getTag() instanceof Channel) {
                v.setBackgroundResource(ri == focusedRow ? R.drawable.bg_item_active : R.drawable.bg_item_focus);
                ri++;
            }
        }
    }

    static int pickEntryRowPos(List<Channel> rows, Channel want) {
        // Returns the row matching the wanted channel, else the first non-null row, so an entry
        // point always exists when any row does.
        if (rows == null || rows.isEmpty()) {
            return -1;
        }
        int p = pickCurrentRowPos(rows, want);
        if (p >= 0) {
            return p;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) != null) {
                return i;
            }
        }
        return -1;
    }

    static int pickCurrentRowPos(List<Channel> rows, Channel want) {
        // The first row matching by isCurrentStatic, with `want` as the reference, or -1.
        if (rows == null || rows.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            Channel r = rows.get(i);
            if (r != null && isCurrentStatic(r, want)) {
                return i;
            }
        }
        return -1;
    }

    private void invalidatePanelIndex() {
        panelIndexValid = false;
    }

    private void ensurePanelIndex() {
        // Rebuilt when the cache was invalidated or the category count changed. Offsets are
        // running sums of row counts, for example lengths 3, 5, 2 give 0, 3, 8 and a total of 10.
        // The zap list is checked against the fresh rows afterwards.
        int n = categories.size();
        if (panelIndexValid && panelCatCache.size() == n) {
            return;
        }
        panelCatCache = new ArrayList<>(n);
        panelListCache = new ArrayList<>(n);
        panelOffCache = new int[n + 1];
        int off = 0;
        for (int ci = 0; ci < n; ci++) {
            String cat = categories.get(ci);
            panelCatCache.add(cat);
            List<Channel> l = panelChannelsOf(cat);
            panelListCache.add(l);
            panelOffCache[ci] = off;
            off += l == null ? 0 : l.size();
        }
        panelOffCache[n] = off;
        panelIndexValid = true;
        refreshZapListIfStale();
    }

    private List<Channel> cachedCurrentList() {
        // If currentCat is not among the cached categories, its rows are resolved directly,
        // uncached.
        ensurePanelIndex();
        int ci = panelCatCache.indexOf(currentCat);
        if (ci < 0) {
            return panelChannelsOf(currentCat);
        }
        List<Channel> l = panelListCache.get(ci);
        return l == null ? new ArrayList<Channel>() : l;
    }

    private boolean isPseudoCategory(String cat) {
        return PSEUDO_FAV.equals(cat) || PSEUDO_RECENT.equals(cat);
    }

    private boolean moveInPseudoCategory(int delta) {
        // Up/down inside favourites or recents wraps around within the category instead of leaving
        // it. For example, with 4 rows, +1 from row 3 goes to row 0. A non-empty list always
        // reports handled, so moveChannelFocus does nothing further.
        if (listPanelInner == null) {
            return false;
        }
        List<Channel> flat = cachedCurrentList();
        int n = flat.size();
        if (n <= 0) {
            return false;
        }
        int row = focusedRowIndex();
        if (row < 0) {
            row = channelFocusIndex;
        }
        if (row < 0) {
            row = 0;
        }
        if (row >= n) {
            row = n - 1;
        }
        if (pseudoRowWithin(row, delta, n)) {
            channelFocusIndex = row + delta;
            focusOnCat = false;
            panelUserMoved = true;
            focusRowAt(channelFocusIndex);
            return true;
        }
        int wrap = pseudoWrapRow(row, delta, n);
        if (wrap >= 0) {
            channelFocusIndex = wrap;
            focusOnCat = false;
            panelUserMoved = true;
            focusRowAt(channelFocusIndex);
            return true;
        }
        panelUserMoved = true;
        focusOnCat = false;
        return true;
    }

    static boolean pseudoRowWithin(int row, int delta, int n) {
        if (n <= 0) {
            return false;
        }
        int target = row + delta;
        return target >= 0 && target < n;
    }

    static int pseudoWrapRow(int row, int delta, int n) {
        // Wraps in both directions. For example, row 0, delta -1, n 4 gives -1 % 4 = -1, which is
        // raised to 3.
        if (n <= 0) {
            return -1;
        }
        int target = (row + delta) % n;
        if (target < 0) {
            target += n;
        }
        return target;
    }

    private int globalIndexOf(List<Channel> axis, Channel c) {
        if (axis == null || c == null) {
            return -1;
        }
        for (int i = 0; i < axis.size(); i++) {
            if (axisSame(axis.get(i), c)) {
                return i;
            }
        }
        return -1;
    }

    static int axisIndexOf(List<Channel> axis, int[] panelOffCache, int[] catLens,
                           boolean[] catPseudo, Channel cur, int catIdx) {
        if (axis == null || cur == null || panelOffCache == null || catLens == null || catPseudo == null) {
            return -1;
        }
        int catCount = Math.min(catLens.length, catPseudo.length);
        if (catIdx >= 0 && catIdx < catCount) {
            int s = panelOffCache[catIdx];
            int e = s + catLens[catIdx];
            int i = axisScan(axis, cur, s, e);
            if (i >= 0) {
                return i;
            }
        }
        for (int c = 0; c < catCount; c++) {
            if (catPseudo[c]) {
                continue;
            }
            int s = panelOffCache[c];
            int e = s + catLens[c];
            int i = axisScan(axis, cur, s, e);
            if (i >= 0) {
                return i;
            }
        }
        for (int c = 0; c < catCount; c++) {
            if (!catPseudo[c]) {
                continue;
            }
            int s = panelOffCache[c];
            int e = s + catLens[c];
            int i = axisScan(axis, cur, s, e);
            if (i >= 0) {
                return i;
            }
        }
        return -1;
    }

    static int axisScan(List<Channel> axis, Channel cur, int lo, int hiExclusive) {
        // Bounds are clamped to the axis, so stale offsets cannot index past its end.
        int s = lo < 0 ? 0 : lo;
        int e = hiExclusive > axis.size() ? axis.size() : hiExclusive;
        for (int i = s; i < e; i++) {
            if (axisSame(axis.get(i), cur)) {
                return i;
            }
        }
        return -1;
    }

    static boolean axisSame(Channel a, Channel b) {
        // Same object, or the same name (null treated as a default name) and the same sub. A null
        // sub compares as the text "null" through String.valueOf.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        String an = a.name != null ? a.name : "频道";
        String bn = b.name != null ? b.name : "频道";
        return an.equals(bn) && String.valueOf(a.sub).equals(String.valueOf(b.sub));
    }

    private int[] catLens() {
        // Both arrays line up with panelCatCache index by index, which is what axisIndexOf expects
        // next to panelOffCache.
        int n = panelListCache.size();
        int[] lens = new int[n];
        for (int i = 0; i < n; i++) {
            lens[i] = panelListCache.get(i).size();
        }
        return lens;
    }

    private boolean[] catPseudos() {
        int n = panelCatCache.size();
        boolean[] p = new boolean[n];
        for (int i = 0; i < n; i++) {
            p[i] = isPseudoCategory(panelCatCache.get(i));
        }
        return p;
    }

    private int[] catAndRowOfGlobalIndex(int gi) {
        // Maps a global row number back to its category and row. For example, with offsets 0, 3, 8
        // and lengths 3, 5, 2, number 9 is category 2, row 1. Numbers past the total return null.
        if (gi < 0) {
            return null;
        }
        ensurePanelIndex();
        for (int ci = 0; ci < panelCatCache.size(); ci++) {
            int len = panelListCache.get(ci).size();
            int off = panelOffCache[ci];
            if (gi < off + len) {
                return new int[] {ci, gi - off};
            }
        }
        return null;
    }

    private boolean moveByGlobalNumber(int delta) {
        // Main D-pad path in the channel column. Pseudo categories are handled separately.
        // Otherwise the focused row, or else the playing channel, is found on the global axis and
        // moved by delta. At either end the key is consumed without moving. A target in another
        // category goes through stepToCategory.
        if (listPanelInner == null) {
            return false;
        }
        if (isPseudoCategory(currentCat)) {
            return moveInPseudoCategory(delta);
        }
        List<Channel> axis = buildGlobalChannelAxis();
        int n = axis.size();
        if (n <= 1) {
            return false;
        }
        // Empty categories add nothing to the axis and nothing to the offsets, so an axis index
        // equals the global row number that catAndRowOfGlobalIndex decodes.
        int[] off = panelOffCache.clone();
        int[] lens = catLens();
        boolean[] pseudo = catPseudos();
        int curCat = panelCatCache.indexOf(currentCat);
        int foc = focusedRowIndex();
        int curFocusIdx = foc >= 0 ? foc : channelFocusIndex;
        Channel focused = null;
        if (curFocusIdx >= 0) {
            List<Channel> panelNow = cachedCurrentList();
            if (curFocusIdx < panelNow.size()) {
                focused = panelNow.get(curFocusIdx);
            }
        }
        int gi = axisIndexOf(axis, off, lens, pseudo, focused, curCat);
        if (gi < 0) {
            gi = axisIndexOf(axis, off, lens, pseudo, current(), curCat);
        }
        if (gi < 0) {
            return false;
        }
        int next = gi + delta;
        Log.i(TAG, "▲▼ 编号导航 delta=" + delta + " currentCat=" + currentCat
                + " curCatIdx=" + curCat + " curIdx=" + curFocusIdx
                + " gi=" + gi + " next=" + next + " axisSize=" + n);
        if (next < 0 || next >= n) {
            panelUserMoved = true;
            focusOnCat = false;
            return true;
        }
        int[] loc = catAndRowOfGlobalIndex(next);
        if (loc == null) {
            return false;
        }
        int cat = loc[0];
        int row = loc[1];
        if (cat == categories.indexOf(currentCat)) {
            panelUserMoved = true;
            focusOnCat = false;
            focusRowAt(row);
            refreshChannelActive();
            return true;
        }
        stepToCategory(cat, row);
        return true;
    }

    static int[] crossCategoryStep(int delta, int idx, int childCount, int curCat, int catCount) {
        // Returns a target category and row only when leaving the edge row: row 0 for the next
        // category, -1 (meaning last) for the previous one. For example, delta +1 at idx 4 of 5 in
        // category 1 of 3 gives {2, 0}. Any other case returns null.
        if (catCount <= 0 || childCount <= 0 || curCat < 0 || curCat >= catCount) {
            return null;
        }
        if (delta > 0) {
            if (idx >= childCount - 1 && curCat < catCount - 1) {
                return new int[] {curCat + 1, 0};
            }
            return null;
        }
        if (delta < 0) {
            if (idx <= 0 && curCat > 0) {
                return new int[] {curCat - 1, -1};
            }
            return null;
        }
        return null;
    }

    static int nextNonEmptyCategory(int[] lens, int curCat, int dir) {
        // Steps from curCat in direction dir and returns the first category with rows. For
        // example, lengths [2, 0, 3] from 0 with dir +1 return 2, and -1 means none.
        if (lens == null || lens.length == 0) {
            return -1;
        }
        for (int c = curCat + dir; c >= 0 && c < lens.length; c += dir) {
            if (lens[c] > 0) {
                return c;
            }
        }
        return -1;
    }

    private List<Channel> buildGlobalChannelAxis() {
        // Concatenates the cached category rows in category order, the same order used to build
        // panelOffCache.
        ensurePanelIndex();
        List<Channel> out = new ArrayList<Channel>();
        for (int ci = 0; ci < panelListCache.size(); ci++) {
            List<Channel> prow = panelListCache.get(ci);
            if (prow == null || prow.isEmpty()) {
                continue;
            }
            out.addAll(prow);
        }
        return out;
    }

    static boolean isCurrentStatic(Channel a, Channel b) {
        // `b` is the reference channel. The tests run in order: matching non-empty id, same name
        // and sub key, a url belonging to b's home id, and finally any url shared after trimming
        // and lower-casing. The first test that passes returns true.
        if (b == null || a == null) {
            return false;
        }
        if (b.id != null && !b.id.isEmpty() && b.id.equals(a.id)) {
            return true;
        }
        if (b.name != null && b.name.equals(a.name)
                && ChannelRepository.channelKey(b.sub).equals(ChannelRepository.channelKey(a.sub))) {
            return true;
        }
        if (ChannelRepository.isNingboHome(b.id)) {
            for (String want : a.urls) {
                if (ChannelRepository.belongsTo(b.id, want)) {
                    return true;
                }
            }
        }
        if (!b.urls.isEmpty() && !a.urls.isEmpty()) {
            for (String want : a.urls) {
                if (want == null || want.trim().isEmpty()) {
                    continue;
                }
                String w = normalizeUrl(want);
                for (String u : b.urls) {
                    if (u != null && normalizeUrl(u).equals(w)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String normalizeUrl(String u) {
        if (u == null) {
            return "";
        }
        return u.trim().toLowerCase();
    }

    private void focusFirstChannelRow() {
        // Targets the playing channel's row, not row 0, and re-enables automatic focus before
        // asking ensurePanelFocus to place it.
        panelFocusTarget = current();
        panelUserMoved = false;
        ensurePanelFocus();
    }

    private boolean ensurePanelFocus() {
        // Does nothing once the user has navigated or focus is in the category column. If the
        // playing channel is not in the shown category, the panel switches to that channel's
        // category, with panelCategorySwitching blocking the nested render from doing the same.
        // Otherwise it focuses the first usable row.
        if (released || listPanelInner == null || !listPanelShown()) {
            return false;
        }
        if (panelUserMoved) {
            return true;
        }
        if (focusOnCat) {
            return true;
        }
        int rows = channelRowCount();
        if (rows == 0) {
            return false;
        }
        Channel want = panelFocusTarget != null ? panelFocusTarget : current();
        List<Channel> entries = new ArrayList<>();
        for (int ri = 0; ri < rows; ri++) {
            View r = listPanelInner.getChildAt(channelChildIndexOf(ri));
            Object tag = r.getTag();
            entries.add(tag instanceof Channel ? (Channel) tag : null);
        }
        int p = pickCurrentRowPos(entries, want);
        if (p < 0 || p >= rows || !(entries.get(p) instanceof Channel)) {
            Channel playing = current();
            p = -1;
            for (int ri = 0; ri < rows; ri++) {
                if (entries.get(ri) instanceof Channel && isCurrentStatic(entries.get(ri), playing)) {
                    p = ri;
                    break;
                }
            }
            if (p < 0 && !panelCategorySwitching) {
                // The playing channel is not in this category: switch the panel to its own category.
                String playingCat = ChannelRepository.categoryOf(fullList, playing);
                if (playingCat != null && !playingCat.isEmpty() && !focusOnCat && !userJumpedCategory
                        && categories.contains(playingCat) && !playingCat.equals(currentCat)) {
                    Log.w(TAG, "★终极自愈生效：currentCat " + currentCat + " → " + playingCat
                            + " (playing=" + (playing == null ? "null" : playing.name + "/" + playing.sub)
                            + ", panelUserMoved=" + panelUserMoved
                            + ", userJumpedCategory=" + userJumpedCategory + ")");
                    panelCategorySwitching = true;
                    try {
                        currentCat = playingCat;
                        highlightCategories();
                        scrollCatToSelected();
                        renderCatChannels();
                    } finally {
                        panelCategorySwitching = false;
                    }
                    return true;
                }
                p = pickEntryRowPos(entries, playing);
                if (p < 0) {
                    return false;
                }
            }
        }
        final View target = listPanelInner.getChildAt(channelChildIndexOf(p));
        if (target == null) {
            return false;
        }
        if (target.hasFocus()) {
            channelFocusIndex = p;
            return true;
        }
        if (!target.isFocusable()) {
            return false;
        }
        channelFocusIndex = p;
        focusOnCat = false;
        target.requestFocus();
        // The posted check retries after layout only if the user has not moved and the row is
        // still attached without focus. The return value reports focus as it stands right now.
        target.post(new Runnable() {
            @Override
            public void run() {
                if (released || panelUserMoved || !listPanelShown()) {
                    return;
                }
                if (!listPanelShown() || !target.isAttachedToWindow()) {
                    return;
                }
                if (!target.hasFocus()) {
                    ensurePanelFocus();
                }
            }
        });
        return target.hasFocus();
    }

    private boolean restorePanelRowFocus() {
        // Used when leaving the category column. It focuses the target or playing row, else the
        // first row, and marks the panel as user-moved so automatic focus stops. A failed request
        // is retried once on the next message.
        if (released || listPanelInner == null || !listPanelShown()) {
            return false;
        }
        int rows = channelRowCount();
        if (rows == 0) {
            return false;
        }
        List<Channel> entries = new ArrayList<>();
        for (int ri = 0; ri < rows; ri++) {
            View r = listPanelInner.getChildAt(channelChildIndexOf(ri));
            Object tag = r.getTag();
            entries.add(tag instanceof Channel ? (Channel) tag : null);
        }
        Channel want = panelFocusTarget != null ? panelFocusTarget : current();
        int p = pickEntryRowPos(entries, want);
        if (p < 0 || p >= rows) {
            return false;
        }
        final View target = listPanelInner.getChildAt(channelChildIndexOf(p));
        if (target == null || !target.isFocusable()) {
            return false;
        }
        focusOnCat = false;
        categoryFocusIndex = -1;
        panelUserMoved = true;
        channelFocusIndex = p;
        target.requestFocus();
        if (!target.hasFocus()) {
            target.post(new Runnable() {
                @Override
                public void run() {
                    if (released || !listPanelShown() || focusOnCat) {
                        return;
                    }
                    if (!target.isAttachedToWindow()) {
                        return;
                    }
                    if (!target.hasFocus()) {
                        target.requestFocus();
                    }
                }
            });
        }
        refreshChannelActive();
        return target.hasFocus();
    }

    private String groupNameOf(Channel c) {
        if (c == null) {
            return "其它";
        }
        String sub = c.sub == null ? "" : c.sub.trim();
        return sub.isEmpty() ? "其它" : sub;
    }

    private String categoryOfCurrent() {
        return ChannelRepository.categoryOf(fullList, current());
    }

    private void playFromList(final Channel picked) {
        // A protected channel re-enters this method only after PassDialog succeeds. The zap list
        // follows the category it was picked from. A channel missing from the sequence is
        // appended, and the panel closes once playback starts.
        if (picked == null) {
            return;
        }
        if (FilterStore.needPass(this, picked)) {
            PassDialog.showVerify(this, new Runnable() {
                @Override
                public void run() {
                    playFromList(picked);
                }
            });
            return;
        }
        userZapped = true;
        userJumpedCategory = false;
        applyZapListForCategory(currentCat);
        int pos = ChannelRepository.locateInSequence(channels, picked);
        if (pos < 0) {
            String pn = ChannelRepository.channelKey(picked.name);
            String ps = ChannelRepository.channelKey(picked.sub);
            int hit = -1;
            for (int i = 0; i < channels.size(); i++) {
                Channel c = channels.get(i);
                if (pn.equals(ChannelRepository.channelKey(c.name))
                        && ps.equals(ChannelRepository.channelKey(c.sub))) {
                    hit = i;
                    break;
                }
            }
            if (hit >= 0) {
                index = hit;
            } else {
                channels.add(picked);
                index = channels.size() - 1;
            }
        } else {
            index = pos;
        }
        // If a zap list exists but does not contain the pick, position 0 is used so the next zap
        // still has a valid start.
        zapIndex = indexOfInZapList(picked);
        if (zapIndex < 0 && zapList != null) {
            zapIndex = 0;
        }
        saveLastChannel(channels.get(index));
        openCurrent();
        listPanel.setVisibility(View.GONE);
        autoHideOsd();
    }

    private void toggleList() {
        // Closing resets the jump flag and restarts OSD auto-hide. Opening first makes sure
        // `fullList` has data, using the repository snapshot if needed. It prefers the playing
        // channel's category, or the first category if currentCat is empty.
        if (listPanel == null) {
            return;
        }
        if (listPanelShown()) {
            listPanel.setVisibility(View.GONE);
            userJumpedCategory = false;
            autoHideOsd();
            return;
        }
        if (fullList.isEmpty()) {
            List<Channel> snap = ChannelRepository.rawActiveOrNull();
            if (snap == null && ChannelRepository.hasFullList()) {
                snap = ChannelRepository.allChannels();
            }
            if (snap != null && !snap.isEmpty()) {
                applyFullList(snap, false);
            }
        }
        if (!fullList.isEmpty()) {
            reloadFavKeys();
            List<String> rebuilt = buildPanelCategories();
            if (!rebuilt.equals(categories)) {
                categories.clear();
                categories.addAll(rebuilt);
                invalidatePanelIndex();
                currentCat = ChannelRepository.defaultCategory(categories, currentCat, fullList, current());
            }
        }
        if (current() != null && !fullList.isEmpty()) {
            String recorded = categoryOfCurrent();
            if (categories.contains(recorded)) {
                currentCat = recorded;
            }
        }
        if (currentCat.isEmpty() && !categories.isEmpty()) {
            currentCat = categories.get(0);
        }
        renderCategories();
        renderCatChannels();
        scrollCatToSelected();
        listPanel.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        panelOpening = true;
        panelFocusTarget = current();
        panelUserMoved = false;
        userJumpedCategory = false;
        focusOnCat = false;
        categoryFocusIndex = -1;
        // Focus is requested now, then again at 60, 160 and 320 ms. Later attempts retry in case
        // an earlier request did not leave a row focused, and each stops once the user has
        // navigated.
        if (!fullList.isEmpty()) {
            focusFirstChannelRow();
        }
        handler.removeCallbacks(focusChannelRowLater);
        handler.removeCallbacks(ensurePanelFocusLater);
        handler.postDelayed(focusChannelRowLater, 60);
        handler.postDelayed(ensurePanelFocusLater, 160);
        handler.postDelayed(ensurePanelFocusLater, 320);
    }

    private void moveCategory(int step) {
        if (categories.isEmpty()) {
            return;
        }
        int idx = categories.indexOf(currentCat);
        if (idx < 0) {
            idx = 0;
        }
        idx = (idx + step + categories.size()) % categories.size();
        switchCategoryTo(categories.get(idx));
    }

    private void switchCategoryTo(String cat) {
        if (cat == null || cat.equals(currentCat)) {
            return;
        }
        currentCat = cat;
        highlightCategories();
        renderCatChannels();
        scrollCatToSelected();
        focusRowAt(0);
    }

    private int dp(int v) {
        // Converts dp to pixels using the display metrics, truncating the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }


    private void toggleFavOfCurrent() {
        Channel cur = current();
        if (cur == null) {
            return;
        }
        toggleFav(cur);
    }

    private boolean toggleFav(Channel c) {
        // A repository failure returns false without any hint. On success the rows' heart marks
        // and the favourites category are refreshed while the panel is visible.
        if (c == null || repo == null) {
            return false;
        }
        boolean on;
        try {
            on = repo.toggleFav(c);
        } catch (Throwable t) {
            return false;
        }
        String msg = on
                ? (getString(R.string.fav_heart) + " 已收藏  " + safeName(c))
                : ("已取消收藏  " + safeName(c));
        showCenterHint(msg, 1400, false);
        refreshFavRows();
        refreshFavCategory();
        return on;
    }

    private void refreshFavCategory() {
        // Runs only with the panel open and data loaded. If the category list did not change, only
        // the favourites rows are re-rendered. A change, such as the first favourite adding the
        // category, rebuilds the pills and chooses a default category.
        if (listPanel == null || !listPanelShown() || fullList.isEmpty()) {
            return;
        }
        reloadFavKeys();
        List<String> rebuilt = buildPanelCategories();
        if (rebuilt.equals(categories)) {
            invalidatePanelIndex();
            if (PSEUDO_FAV.equals(currentCat)) {
                renderCatChannels();
            }
            return;
        }
        categories.clear();
        categories.addAll(rebuilt);
        invalidatePanelIndex();
        currentCat = ChannelRepository.defaultCategory(categories, currentCat, fullList, current());
        renderCategories();
        renderCatChannels();
        highlightCategories();
        scrollCatToSelected();
    }

    private static String safeName(Channel c) {
        if (c == null) {
            return "频道";
        }
        return c.name != null ? c.name : "频道";
    }

    private void refreshFavRows() {
        // Rewrites row texts in place without recreating views, so the focused row keeps focus.
        // Row numbers continue from the category's global offset.
        if (listPanelInner == null) {
            return;
        }
        int offset = channelNumberOffset();
        int ri = 0;
        for (int i = 0; i < listPanelInner.getChildCount(); i++) {
            View v = listPanelInner.getChildAt(i);
            Object tag = v.getTag();
            if (!(tag instanceof Channel) || !(v instanceof TextView)) {
                continue;
            }
            Channel c = (Channel) tag;
            boolean on = repo != null && repo.isFav(c);
            ((TextView) v).setText(Favorites.decorate(channelRowText(offset + ri, c), on));
            ri++;
        }
    }

    private int channelNumberOffset() {
        // The global number of the shown category's first row, minus one. It is 0 when the
        // category is not cached.
        ensurePanelIndex();
        int ci = panelCatCache.indexOf(currentCat);
        return ci < 0 ? 0 : panelOffCache[ci];
    }

    private String channelRowText(int pos, Channel c) {
        return String.format("%02d  %s", pos + 1, safeName(c));
    }

    private Channel focusedChannelInPanel() {
        if (listPanelInner == null) {
            return null;
        }
        View f = listPanelInner.findFocus();
        if (f == null) {
            return null;
        }
        Object tag = f.getTag();
        return tag instanceof Channel ? (Channel) tag : null;
    }

    private void scheduleFavLongPress() {
        // The favourite toggle fires after the system long-press timeout if OK is still held.
        // favLongDone tells onKeyUp to swallow the release.
        cancelFavLongPress();
        favLongDone = false;
        favLongRunnable = new Runnable() {
            @Override
            public void run() {
                favLongDone = true;
                toggleFavOfCurrent();
            }
        };
        handler.postDelayed(favLongRunnable, ViewConfiguration.getLongPressTimeout());
    }

    private void cancelFavLongPress() {
        if (favLongRunnable != null) {
            handler.removeCallbacks(favLongRunnable);
            favLongRunnable = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the diagnostics overlay is showing, MENU, BACK and OK close it on key down, and
        // both down and up are consumed. Other keys pass through normally.
        if (DiagOverlay.isShowing()) {
            int k = event.getKeyCode();
            if (k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_BACK
                    || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                    || k == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    DiagOverlay.hide(this);
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // While focus is inside either panel column, the D-pad is handled here before view focus
        // search. Left/right move between columns and up/down use the custom movement, so the
        // framework's focus traversal never runs inside the panel.
        if (event.getAction() == KeyEvent.ACTION_DOWN && listPanelShown()) {
            int code = event.getKeyCode();
            View f = getCurrentFocus();
            boolean overChannel = listPanelInner != null && f != null && listPanelInner.findFocus() == f;
            boolean overCat = catInner != null && f != null && catInner.findFocus() == f;
            if (overChannel || overCat) {
                switch (code) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (!overCat) {
                            focusCatColumn();
                        } else {
                            restorePanelRowFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (overCat) {
                            restorePanelRowFocus();
                        } else {
                            int ri = channelFocusIndex >= 0 ? channelFocusIndex : 0;
                            focusRowAt(ri);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (overCat) {
                            moveCatFocus(1);
                        } else {
                            moveChannelFocus(1, false);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (overCat) {
                            moveCatFocus(-1);
                        } else {
                            moveChannelFocus(-1, false);
                        }
                        return true;
                    default:
                        break;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean listShown = listPanelShown();
        boolean settingsShown = settingsBarShown();
        // OK on the bare player: long press toggles favourite, short press (handled in onKeyUp) opens the list.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A)
                && !listShown && !settingsShown) {
            // Only the first key down of OK arms the long-press timer. Auto-repeats are consumed.
            if (event.getRepeatCount() > 0) {
                return true;
            }
            scheduleFavLongPress();
            return true;
        }

        if (settingsShown) {
            // Arrow keys either move between pills or close the bar and zap, depending on
            // PlaySettings.dispatchNavKey. OK activates a pill once per press when focus is on the
            // pills. OK elsewhere closes the bar and falls through to the switch below.
            boolean inItems = settingsBarHasFocus();
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (PlaySettings.dispatchNavKey(inItems) == 1) {
                    moveSettingsFocus(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                } else {
                    hideSettings();
                    zapping(keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (inItems && event.getRepeatCount() == 0) {
                    activateSettingsItem();
                    return true;
                }
                if (inItems) {
                    return true;
                }
                hideSettings();
            }
        }
        // With only the settings bar open, key 1 toggles pause and key 2 cycles the scale.
        if (!listShown && settingsShown) {
            if (keyCode == KeyEvent.KEYCODE_1) {
                togglePlayPause();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                cycleScale();
                return true;
            }
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the innermost layer first: panel, then settings, touch bar, then
                // OSD. It finishes the activity only when nothing is open.
                if (listShown) {
                    toggleList();
                    return true;
                } else if (settingsShown) {
                    hideSettings();
                    setOsd(false);
                    return true;
                } else if (touchBarShown()) {
                    hideTouchBar();
                    setOsd(false);
                    return true;
                } else if (osdVisible) {
                    setOsd(false);
                    return true;
                }
                finish();
                return true;
            case KeyEvent.KEYCODE_S:
                switchSource();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // With the panel open, OK goes to the framework so the focused row's click
                // listener plays it.
                if (listShown) {
                    return super.onKeyDown(keyCode, event);
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
                toggleSettings();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (!listShown) {
                    zapping(1);
                } else if (focusOnCat) {
                    moveCatFocus(1);
                } else {
                    moveChannelFocus(1, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (!listShown) {
                    zapping(-1);
                } else if (focusOnCat) {
                    moveCatFocus(-1);
                } else {
                    moveChannelFocus(-1, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!listShown) {
                    zapping(-1);
                } else if (!focusOnCat) {
                    focusCatColumn();
                } else {
                    restorePanelRowFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!listShown) {
                    zapping(1);
                } else if (!focusOnCat) {
                    focusCatColumn();
                } else {
                    restorePanelRowFocus();
                }
                return true;
            default:
                // On the bare player, digits 1–9 jump straight to that sequence position and clear
                // the zap list. For example, key 3 opens index 2 when there are at least 3
                // channels.
                if (!listShown && !settingsShown && keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
                    int n = keyCode - KeyEvent.KEYCODE_1;
                    if (n < channels.size()) {
                        userZapped = true;
                        applyZapListForCategory(null);
                        index = n;
                        openCurrent();
                        return true;
                    }
                }
                return super.onKeyDown(keyCode, event);
        }
    }

    private void moveChannelFocus(int step) {
        moveChannelFocus(step, false);
    }

    private void moveChannelFocus(int step, boolean internalStep) {
        // Tries global numbering first. If that declines, it moves within the shown rows and
        // crosses to the nearest non-empty category at an edge. At the top with no earlier
        // category it stays on row 0. At the bottom with no later category it does nothing.
        if (listPanelInner == null) {
            return;
        }
        if (moveByGlobalNumber(step)) {
            return;
        }
        if (isPseudoCategory(currentCat)) {
            return;
        }
        int n = channelRowCount();
        if (n == 0) {
            return;
        }
        int i = focusedRowIndex();
        if (i < 0) {
            i = channelFocusIndex;
        }
        if (i < 0) {
            i = 0;
        }
        if (i >= n) {
            i = n - 1;
        }
        panelUserMoved = true;
        focusOnCat = false;
        int dst = i + step;
        if (dst < 0) {
            int curCat = categories.indexOf(currentCat);
            int[] boundary = crossCategoryStep(-1, i, n, curCat, categories.size());
            if (boundary != null) {
                int nextCat = nextNonEmptyCategory(categoryRowCounts(), curCat, -1);
                if (nextCat >= 0) {
                    stepToCategory(nextCat, -1);
                    return;
                }
            }
            focusRowAt(0);
            return;
        }
        if (dst >= n) {
            int curCat = categories.indexOf(currentCat);
            int[] boundary = crossCategoryStep(1, i, n, curCat, categories.size());
            if (boundary != null) {
                int nextCat = nextNonEmptyCategory(categoryRowCounts(), curCat, 1);
                if (nextCat >= 0) {
                    stepToCategory(nextCat, 0);
                }
            }
            return;
        }
        focusRowAt(dst);
    }

    private int[] categoryRowCounts() {
        // Row counts per cached category, with null lists counted as 0, in category order as
        // nextNonEmptyCategory expects.
        ensurePanelIndex();
        int n = panelListCache.size();
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            List<Channel> l = panelListCache.get(i);
            out[i] = l == null ? 0 : l.size();
        }
        return out;
    }

    private void stepToCategory(int ci, int targetRow) {
        // panelOpening is held true while redrawing, so focus events from the new rows cannot
        // switch category. A row-count mismatch forces a second render with the re-entry guard
        // cleared. A targetRow of -1, or one out of range, lands on the last row. The opening flag
        // is restored afterwards.
        if (ci < 0 || ci >= categories.size()) {
            return;
        }
        if (listPanelInner == null) {
            return;
        }
        String nc = categories.get(ci);
        panelUserMoved = true;
        focusOnCat = false;
        categoryFocusIndex = -1;
        userJumpedCategory = true;
        final boolean prevOpenWindow = panelOpening;
        panelOpening = true;
        try {
            currentCat = nc;
            highlightCategories();
            scrollCatToSelected();
            renderCatChannels();
            int expect = panelChannelsOf(currentCat).size();
            int rows = channelRowCount();
            if (rows != expect) {
                Log.w(TAG, "右列行数与数据不符：渲染=" + rows + " 期望=" + expect
                        + "（分类=" + currentCat + "）→ 强制重建");
                renderingChannels = false;
                renderCatChannels();
                rows = channelRowCount();
            }
            if (rows == 0) {
                return;
            }
            int row = targetRow >= 0 && targetRow < rows ? targetRow : rows - 1;
            focusRowAt(row >= 0 ? row : 0);
            refreshChannelActive();
        } finally {
            panelOpening = prevOpenWindow;
        }
    }

    private int focusedRowIndex() {
        // Row numbers count only channel-tagged children, which matches channelChildIndexOf and
        // channelRowCount.
        if (listPanelInner == null) {
            return -1;
        }
        int ri = 0;
        for (int i = 0; i < listPanelInner.getChildCount(); i++) {
            View v = listPanelInner.getChildAt(i);
            if (!(v.getTag() instanceof Channel)) {
                continue;
            }
            if (v.hasFocus()) {
                return ri;
            }
            ri++;
        }
        return -1;
    }

    private int channelRowCount() {
        if (listPanelInner == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < listPanelInner.getChildCount(); i++) {
            if (listPanelInner.getChildAt(i).getTag() instanceof Channel) {
                n++;
            }
        }
        return n;
    }

    private int channelChildIndexOf(int ri) {
        if (listPanelInner == null || ri < 0) {
            return -1;
        }
        int row = 0;
        for (int i = 0; i < listPanelInner.getChildCount(); i++) {
            if (listPanelInner.getChildAt(i).getTag() instanceof Channel) {
                if (row == ri) {
                    return i;
                }
                row++;
            }
        }
        return -1;
    }

    private void focusRowAt(int ri) {
        // Records the row and user-moved state before requesting focus, so the focus listener and
        // zap sync read current values. A posted retry re-requests focus if the row still lacks it
        // after layout.
        if (listPanelInner == null) {
            return;
        }
        final int childIdx = channelChildIndexOf(ri);
        if (childIdx < 0) {
            return;
        }
        final View target = listPanelInner.getChildAt(childIdx);
        if (target == null || !target.isFocusable()) {
            return;
        }
        channelFocusIndex = ri;
        focusOnCat = false;
        panelUserMoved = true;
        syncZapIndexFromPanel();
        target.requestFocus();
        target.post(new Runnable() {
            @Override
            public void run() {
                if (!released && listPanelShown() && !target.hasFocus()) {
                    target.requestFocus();
                }
            }
        });
    }

    private void focusCatColumn() {
        // Focuses the pill of the shown category, falling back to the first. If no focusable pill
        // exists, it only clears focusOnCat and refreshes the highlights.
        if (catInner == null) {
            return;
        }
        int ci = categories.indexOf(currentCat);
        if (ci < 0) {
            ci = 0;
        }
        if (ci < 0 || ci >= catInner.getChildCount()) {
            focusOnCat = false;
            highlightCategories();
            scrollCatToSelected();
            refreshChannelActive();
            return;
        }
        View t = catInner.getChildAt(ci);
        if (t != null && t.isFocusable()) {
            categoryFocusIndex = ci;
            focusOnCat = true;
            t.requestFocus();
            scrollCatToSelected();
            highlightCategories();
            refreshChannelActive();
        } else {
            focusOnCat = false;
            highlightCategories();
            scrollCatToSelected();
            refreshChannelActive();
        }
    }

    private void moveCatFocus(int step) {
        // Clamps at both ends without wrapping. Moving onto another category shows its rows at
        // once and resets the navigation flags for that category.
        if (catInner == null) {
            return;
        }
        int n = catInner.getChildCount();
        if (n == 0) {
            return;
        }
        int i = categoryFocusIndex;
        if (i < 0) {
            i = categories.indexOf(currentCat);
            if (i < 0) {
                i = 0;
            }
        }
        int dst = i + step;
        if (dst < 0) {
            dst = 0;
        }
        if (dst >= n) {
            dst = n - 1;
        }
        if (dst == i) {
            return;
        }
        View t = catInner.getChildAt(dst);
        if (t == null || !t.isFocusable()) {
            return;
        }
        categoryFocusIndex = dst;
        focusOnCat = true;
        t.requestFocus();
        if (dst < categories.size()) {
            String cat = categories.get(dst);
            if (!cat.equals(currentCat)) {
                currentCat = cat;
                highlightCategories();
                panelUserMoved = false;
                userJumpedCategory = false;
                renderCatChannels();
                scrollCatToSelected();
            }
        }
        t.requestFocus();
        highlightCategories();
        refreshChannelActive();
    }


    @Override
    public void onPlaying() {
        // Start-up time appears only between 200 and 4000 ms after the switch. For example, 1234
        // ms shows "1234ms". The working url is remembered for this channel, and the egress label
        // is refreshed if it is shown.
        long elapsed = System.currentTimeMillis() - lastSwitchTime;
        everPlayed = true;
        retryRound = 0;
        Channel ch = current();
        if (ch != null && livePlayer != null) {
            new ChannelRepository(this).rememberWorked(ch.id, ch.activeUrl());
        }
        if (tvNet != null) {
            String t = "● 直播中";
            if (elapsed < 4000 && elapsed > 200) {
                t += "  " + elapsed + "ms";
            }
            tvNet.setText(t);
            tvNet.setTextColor(0xFF35E08A);
        }
        if (tvBuffer != null) {
            tvBuffer.setVisibility(View.GONE);
        }
        if (showEgress) {
            refreshEgressIp();
        }
    }

    @Override
    public void onBuffering(boolean active) {
        if (tvNet == null) {
            return;
        }
        if (active) {
            tvNet.setText("● 缓冲中…");
            tvNet.setTextColor(0xFFFFC64D);
        } else {
            tvNet.setText("● 直播中");
            tvNet.setTextColor(0xFF35E08A);
        }
    }

    @Override
    public void onFirstFrame() {
        if (tvBuffer != null) {
            tvBuffer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(final String msg) {
        // After playback has started, errors only show a recovering notice. Before that, each
        // error schedules a switch: 700 ms while retryRound is at most the url count, else 2200
        // ms. For example, with 3 urls, errors 1–3 wait 700 ms and later ones 2200 ms.
        if (isFinishing() || released) {
            return;
        }
        final Channel cur = current();
        if (cur == null) {
            return;
        }
        if (everPlayed || (livePlayer != null && livePlayer.hasPlayed())) {
            if (tvNet != null) {
                tvNet.setText("● 信号波动，正在自动恢复…");
                tvNet.setTextColor(0xFFFFC64D);
            }
            return;
        }
        retryRound++;
        if (tvNet != null) {
            tvNet.setText("● " + (msg == null ? "播放失败" : msg) + "，正在自动换源…");
            tvNet.setTextColor(0xFFFF5C7A);
        }
        long delay = retryRound <= cur.urls.size() ? 700L : 2200L;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || released || everPlayed) {
                    return;
                }
                switchSource();
            }
        }, delay);
    }

    @Override
    public void onVideoSize(int w, int h) {
        // A valid size updates the aspect used by the scale modes. The resolution text is written
        // only when the label is empty, so track text from onTracks is not overwritten.
        if (w > 0 && h > 0) {
            videoRatio = (float) w / h;
            applyScale();
        }
        if (tvQuality != null && (tvQuality.getText() == null || tvQuality.length() == 0) && w > 0) {
            tvQuality.setText(w + "×" + h);
        }
    }

    @Override
    public void onTracks(String video, String audio) {
        if (tvQuality != null) {
            tvQuality.setText(video + " · " + audio);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            releasePlayer();
        } else {
            try {
                if (livePlayer != null) {
                    livePlayer.setVolume(0f);
                }
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favourites are re-read on return and shown rows updated. The player is unmuted and its
        // proxy settings refreshed.
        try {
            reloadFavKeys();
            refreshFavRows();
            refreshFavCategory();
        } catch (Throwable ignore) {
        }
        try {
            if (livePlayer != null) {
                livePlayer.setVolume(1f);
                livePlayer.refreshProxy();
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void onDestroy() {
        // Overlays are released before the player. Clearing every handler message last stops the
        // clock tick and any pending retries or focus posts.
        DiagOverlay.release();
        QrOverlay.onActivityDestroy();
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void releasePlayer() {
        // The released flag makes repeated calls harmless. The listener is detached before
        // release, so no player callback arrives afterwards.
        if (released) {
            return;
        }
        released = true;
        cancelFavLongPress();
        handler.removeCallbacks(netTick);
        handler.removeCallbacks(hideOsd);
        if (livePlayer != null) {
            try {
                livePlayer.setListener(null);
                livePlayer.release();
            } catch (Throwable ignore) {
            }
            livePlayer = null;
        }
    }


    /**
     * Package-private hooks that expose state and actions outside this class. Each act toggle also
     * refreshes the touch-bar labels so both UIs stay in step.
     */
    String actPlayLabel() {
        if (livePlayer == null) {
            return "播放 / 暂停";
        }
        return pausedNow ? "继续" : "暂停";
    }

    int actScaleMode() {
        return scaleMode;
    }

    boolean actShowClock() {
        return showClock;
    }

    boolean actShowEgress() {
        return showEgress;
    }

    int actEnabledExtraCount() {
        int n = 0;
        try {
            List<String> list = ExtraSources.list(this);
            List<String> off = ExtraSources.offList(this);
            for (String u : list) {
                if (ExtraSources.isEnabled(off, u)) {
                    n++;
                }
            }
        } catch (Throwable ignore) {
        }
        return n;
    }

    void actTogglePlayPause() {
        togglePlayPause();
        refreshTouchBarTexts();
        refreshSettingsTexts();
    }

    void actCycleScale() {
        cycleScale();
        refreshTouchBarTexts();
    }

    void actToggleClock() {
        toggleClock();
        refreshTouchBarTexts();
    }

    void actToggleEgress() {
        toggleEgress();
        refreshTouchBarTexts();
    }

    void actOpenPlayerSetting(int group) {
        openPlayerSetting(group);
    }

    void actOpenPlayerSetting() {
        openPlayerSetting(-1);
    }

    void actRefreshGroupLabels() {
        // Collects display values for eight groups, then labels the four pills that groupButton
        // maps. A summary is added only for groups that PlaySettings marks as showing one.
        try {
            String[] s = new String[8];
            for (int g = 0; g < 8; g++) {
                s[g] = PlayerGroupDialog.valueOf(this, g);
            }
            for (int g = 0; g < 4; g++) {
                TextView tv = groupButton(g);
                if (tv == null) {
                    continue;
                }
                String summary = PlaySettings.pillShowsSummary(g) ? PlaySettings.groupSummary(g, s) : "";
                String text = PlaySettings.groupLabel(g);
                if (!summary.isEmpty()) {
                    text = text + " · " + summary;
                }
                tv.setText(text);
            }
        } catch (Throwable ignore) {
        }
    }

    private TextView groupButton(int g) {
        if (g == PlaySettings.GROUP_PLAY) {
            return setPlay;
        }
        if (g == PlaySettings.GROUP_SCALE) {
            return setScale;
        }
        if (g == PlaySettings.GROUP_DIAGSRC) {
            return setDiag;
        }
        if (g == PlaySettings.GROUP_SET) {
            return setSource;
        }
        return null;
    }

    private void openPlayerSetting() { openPlayerSetting(-1); }
    private void openPlayerSetting(int group) {
        try { DiagOverlay.hide(this); } catch (Throwable ignore) { }
        PlayerSettingDialog.show(this, group);
    }

    public Channel currentChannelForInfo() {
        return current();
    }

    void applyPlayerConfigAndReconnect() {
        // Rebuilds the player with new parameters. Clearing `released` lets ensurePlayer create a
        // fresh player, but playerStarted stays true, so the channel is opened here. netTick is
        // re-posted because releasePlayer removed it. Without a ready surface no player exists and
        // openCurrent returns quietly.
        try {
            Channel cur = current();
            releasePlayer();
            released = false;
            ensurePlayer();
            handler.postDelayed(netTick, 1500);
            refreshSettingsTexts();
            if (cur != null) {
                try { if (livePlayer != null) livePlayer.refreshProxy(); } catch (Throwable ignore) { }
                cur.resetSource();
                openCurrent();
            }
            DiagLog.net("【v2.85】播放参数已应用并重连：" + describePlayerConfig());
            Toast.makeText(this, "参数已生效，正在重连…", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            DiagLog.net("【v2.85】应用播放参数失败：" + t);
            Toast.makeText(this, "应用参数失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private String describePlayerConfig() {
        return "ua=" + PlayerConfig.UA()
                + " min=" + PlayerConfig.LIVE_MIN_BUFFER()
                + " max=" + PlayerConfig.LIVE_MAX_BUFFER()
                + " play=" + PlayerConfig.LIVE_BUFFER_FOR_PLAYBACK()
                + " rebuf=" + PlayerConfig.LIVE_BUFFER_AFTER_REBUFFER()
                + " drift=" + PlayerConfig.LIVE_MAX_DRIFT()
                + " seek=" + PlayerConfig.ALLOW_DRIFT_SEEK();
    }

    void onPlayerParamEdited() {
        refreshSettingsTexts();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only OK-type keys are handled here. With the panel open they pass through so the focused
        // row's click runs.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_BUTTON_A) {
            return super.onKeyUp(keyCode, event);
        }
        if (listPanelShown()) {
            return super.onKeyUp(keyCode, event);
        }
        // A release after the long-press timer fired is swallowed. A system long-press release is
        // swallowed too, and only a plain short press opens the list.
        boolean fired = favLongDone;
        cancelFavLongPress();
        favLongDone = false;
        if (fired) {
            return true;
        }

        if (settingsBarShown()) {
            return true;
        }
        if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
            return true;
        }
        toggleList();
        return true;
    }
}
