/*
 * Hosts a sliding side menu and a three-page pager (search, favorites, more) with a bottom tab
 * bar, a splash overlay and an app-update dialog. onCreate builds the sliding menu and splash, and
 * a delayed handler message hides the splash after 2.5 seconds. The pager, tabs and header buttons
 * are wired only on the first window focus, so any call that touches them must come after that.
 * Pager swipes and tab taps both go through setSelectedMenuItem, which keeps the title, tab
 * highlight, page and the two header buttons in step. Favorites sync is paid for with offer
 * points, and checkUpdate drives the download dialog through the UpdateCallback field.
 */
package com.qualevik.torrentsearcher;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobstat.StatService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.qualevik.torrentsearcher.DialogController.DialogCallBack;
import com.qualevik.torrentsearcher.fragments.AppFragment;
import com.qualevik.torrentsearcher.fragments.FavoritesFragment;
import com.qualevik.torrentsearcher.fragments.MenuFragment;
import com.qualevik.torrentsearcher.fragments.SearchFragment;
import com.qualevik.update.UpdateManager;
import com.qualevik.update.UpdateManager.UpdateCallback;

import java.util.ArrayList;

public class MainActivity extends SlidingFragmentActivity {

  private final static String TAG = "MainActivity";

  private ViewPager mCenterContainer;

  private ArrayList<TextView> mBottomItems;

  private MenuFragment mMenuFragment;

  private SearchFragment mSearchFragment;

  private FavoritesFragment mFavoritesFragment;

  private AppFragment mAppFragment;

  private ImageView mMenuSwither;
  private ImageView mSyncFavBtn;

  private ImageView mSwithViewBtn;

  private TextView mTitle;

  private RelativeLayout mSplash;

  /**
   * Points charged for one favorites sync; the balance from OffersManager is compared with this
   * before the confirm dialog is shown.
   */
  private final static int sSyncPrice = 5;

  public final static int sNewGuyReward = 1000;

  /**
   * Time of the last back press that showed the exit prompt. Starting at 0 means the first press
   * always shows the prompt, because the elapsed time is far above 2000 ms.
   */
  private long exitTime = 0L;

  public String mServer = "http://127.0.0.1";

  private Dialog mUpdateDialog = null;

  private Handler mHandler;

  private UpdateManager updateManager;

  private DialogController mDialogController;

  private TextView mVersionText;

  /**
   * Makes initViews run only on the first focus gain; later focus changes, such as returning from
   * a dialog, would otherwise rebuild the adapter and listeners.
   */
  private boolean hasInitView = false;

  /*** 版本升级相关内容****/
  ProgressBar mUpdateProgressBar;
  TextView mProcessValue;

  private TextView mBottomSearch;

  private TextView mBottomFavorite;

  private TextView mBottomMore;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, which initSlidMenu calls, because Android rejects window
    // features requested after content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // 设置侧边栏
    initSlidMenu();
    // initOther writes to mVersionText, which is only looked up inside initSlidMenu, so this order
    // is required.
    initOther();
  }

  public void onFragmentReady() {

  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasInitView) {
      hasInitView = true;
      initViews();
      // A null id only produces a warning toast; startup carries on.
      String imei = Utils.getDeviceId(getApplicationContext());
      if (imei == null) {
        Toast.makeText(this, getString(R.string.no_devid), Toast.LENGTH_SHORT)
                .show();
      }
    }
  }

  private void initSlidMenu() {
    SlidingMenu menu = getSlidingMenu();
    menu.setMode(SlidingMenu.LEFT);
    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

    // Content must be set before the findViewById calls below, or they would return null.
    setContentView(R.layout.activity_main);

    // set the Behind View
    setBehindContentView(R.layout.menu_frame);

    //启动界面
    mSplash = (RelativeLayout) findViewById(R.id.splash);
    mVersionText = (TextView) findViewById(R.id.version);

    // Fills the menu_frame container that setBehindContentView has just installed as the sliding
    // menu's back view.
    mMenuFragment = new MenuFragment(this);
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.menu_frame, mMenuFragment).commit();

    // customize the SlidingMenu
    SlidingMenu sm = getSlidingMenu();
    sm.setShadowWidthRes(R.dimen.shadow_width);
    sm.setShadowDrawable(R.drawable.shadow);
    sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    sm.setFadeDegree(0.35f);
    sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

    getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {

      @Override
      public void onOpen() {
      }
    });

    // Created in onCreate on the main thread, so handleMessage runs on the UI thread and may
    // change views directly.
    mHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case 1:
            mSplash.setVisibility(View.GONE);
            break;
        }
        super.handleMessage(msg);
      }
    };
    // Message 1 hides the splash 2500 ms after creation, whether or not the views behind it are
    // ready.
    mHandler.sendEmptyMessageDelayed(1, 2500);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  private void initViews() {
    // 初始化弹出框
    mDialogController = new DialogController(this);

    // 菜单
    mMenuSwither = (ImageView) findViewById(R.id.menu_switcher);
    mMenuSwither.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        getSlidingMenu().toggle();
      }
    });
    // 主体
    mCenterContainer = (ViewPager) findViewById(R.id.center_container);
    // The limit of 5 exceeds the three pages, so every fragment stays attached and keeps its views
    // while the user switches pages.
    mCenterContainer.setOffscreenPageLimit(5);
    // Building the adapter assigns mSearchFragment, mFavoritesFragment and mAppFragment, so the
    // click handlers below depend on this line having run.
    mCenterContainer.setAdapter(new NavigateAdapter(getSupportFragmentManager()));
    mCenterContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageSelected(int index) {
        // Full-screen swiping opens the menu only on the first page; on the others, margin mode
        // leaves horizontal swipes to the pager.
        switch (index) {
          case 0:
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            break;
          case 2:
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            // Runs each time page 2 is selected, not only the first time.
            mAppFragment.AddOfferView();
            break;
          default:
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            break;
        }
        // Routes swipes through the same path as tab taps, so the title, highlight and header
        // buttons follow the visible page.
        setSelectedMenuItem(index);
      }
    });
    // 标题
    mTitle = (TextView) findViewById(R.id.title);
    // 底部菜单
    mBottomItems = new ArrayList<TextView>();
    mBottomSearch = (TextView) findViewById(R.id.bottom_search);
    // Each tag holds the string resource id that setSelectedMenuItem shows as the title. The list
    // order must match the adapter's page order, because both use the same index.
    mBottomSearch.setTag(R.string.app_name);
    mBottomItems.add(mBottomSearch);
    mBottomFavorite = (TextView) findViewById(R.id.bottom_favorite);
    mBottomFavorite.setTag(R.string.favorite);
    mBottomItems.add(mBottomFavorite);
    mBottomMore = (TextView) findViewById(R.id.bottom_more);
    mBottomMore.setTag(R.string.more);
    mBottomItems.add(mBottomMore);
    int count = mBottomItems.size();
    for (int i = 0; i < count; i++) {
      mBottomItems.get(i).setOnClickListener(new OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                 // One listener per view, but the page is chosen by
                                                 // view id, so the list order does not affect which
                                                 // page a tap opens.
                                                 int id = v.getId();
                                                 switch (id) {
                                                   case R.id.bottom_search:
                                                     setSelectedMenuItem(0);
                                                     break;
                                                   case R.id.bottom_favorite:
                                                     setSelectedMenuItem(1);
                                                     StatService.onEvent(MainActivity.this, "view_fav", "view_fav", 1);
                                                     break;
                                                   case R.id.bottom_more:
                                                     setSelectedMenuItem(2);
                                                     StatService.onEvent(MainActivity.this, "view_app", "view_app", 1);
                                                     break;
                                                 }
                                               }
                                             }
      );
    }
    //同步收藏
    mSyncFavBtn = (ImageView) findViewById(R.id.sync_fav);
    mSyncFavBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // 获得当前点数
        int currentPoint = OffersManager.getPoints(MainActivity.this);
        String currencyName = OffersManager.getCurrencyName(MainActivity.this);
        // Example: with a balance of 3 and a price of 5 only a toast is shown, and no points are
        // taken.
        if (currentPoint < sSyncPrice) {
          String toast_msg = String.format(getString(R.string.no_enough_point),
                  currencyName, sSyncPrice, currencyName);
          Toast.makeText(MainActivity.this, toast_msg, Toast.LENGTH_LONG)
                  .show();
        } else {
          String msg = String.format(getString(R.string.cast_prompt),
                  sSyncPrice, currencyName);
          // Kept in a field so the callbacks can dismiss the dialog they belong to; it is assigned
          // before either button can be tapped.
          mCastPromptDialog = mDialogController.showProgressDialog(
                  getString(R.string.prompt), msg, getString(R.string.goon),
                  getString(R.string.cancel), new DialogCallBack() {

                    @Override
                    public void onConfirm(View v) {
                      mCastPromptDialog.dismiss();
                      // Points are subtracted before syncFav is called, so the charge does not
                      // depend on how the sync turns out.
                      OffersManager.subPoints(MainActivity.this, sSyncPrice);
                      mFavoritesFragment.syncFav();
                      StatService.onEvent(MainActivity.this, "sync", "sync", 1);
                    }

                    @Override
                    public void onCancel(View v) {
                      mCastPromptDialog.dismiss();
                    }
                  });
        }
      }
    });
    // 切换视图
    mSwithViewBtn = (ImageView) findViewById(R.id.switch_view);
    mSwithViewBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        mSearchFragment.changeView();
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.bubble_shake);
        v.startAnimation(anim);
      }
    });
  }

  private void initOther() {
    // The return values are discarded; the next line reads the static Utils.current_version_name
    // instead.
    Utils.getCurVersionName(getApplicationContext());
    Utils.getSign(getApplicationContext());
    mVersionText.setText(Utils.current_version_name);
  }

  /**
   * Each call builds a new UpdateManager, and every result is reported back through the callback
   * field.
   */
  public void checkUpdate() {
    updateManager = new UpdateManager(this, callback);
    updateManager.checkUpdate();
  }

  private Dialog mCastPromptDialog;

  /**
   * Fixed page order: 0 search, 1 favorites, 2 app. Constructing it also publishes each fragment
   * to the activity's fields.
   */
  private class NavigateAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> mFragments;

    public NavigateAdapter(FragmentManager fm) {
      super(fm);
      mFragments = new ArrayList<Fragment>();
      SearchFragment search = new SearchFragment(MainActivity.this);
      mSearchFragment = search;
      mFragments.add(search);
      FavoritesFragment favorites = new FavoritesFragment(MainActivity.this);
      mFavoritesFragment = favorites;
      mFragments.add(favorites);
      mAppFragment = new AppFragment(MainActivity.this);
      mFragments.add(mAppFragment);
    }

    @Override
    public Fragment getItem(int position) {
      return mFragments.get(position);
    }

    @Override
    public int getCount() {
      return mFragments.size();
    }
  }

  private void setSelectedMenuItem(int index) {
    View v = mBottomItems.get(index);
    // Casts the tag set in initViews to a resource id; a bottom item without an Integer tag would
    // fail here.
    mTitle.setText(getResources().getString((Integer) v.getTag()));

    int count = mBottomItems.size();
    for (int i = 0; i < count; i++) {
      // Clears every item first, so exactly one tab is highlighted after the next line.
      mBottomItems.get(i).setBackgroundDrawable(null);
    }

    // Translucent white, so the selected tab shows as a light overlay on the bar.
    v.setBackgroundColor(Color.parseColor("#2affffff"));
    mCenterContainer.setCurrentItem(index);
    // 中间按钮
    switch (index) {
      case 0:
        String[] tips = Utils.getTips(this);
        // The switch button appears only when at least 8 tips exist; otherwise its visibility is
        // left unchanged, and showSwitchViewBtn can still reveal it later.
        if (tips.length >= 8) {
          mSwithViewBtn.setVisibility(View.VISIBLE);
        }
        mSyncFavBtn.setVisibility(View.INVISIBLE);
        break;
      case 1:
        mSwithViewBtn.setVisibility(View.INVISIBLE);
        mSyncFavBtn.setVisibility(View.VISIBLE);
        break;
      default:
        mSwithViewBtn.setVisibility(View.INVISIBLE);
        mSyncFavBtn.setVisibility(View.INVISIBLE);
        break;
    }
  }

  /**
   * Receives every update and download event; each handler expects checkUpdate to have set
   * updateManager first.
   */
  private UpdateCallback callback = new UpdateCallback() {

    @Override
    public void checkUpdateCompleted(Boolean hasUpdate) {
      if (hasUpdate) {
        // 显示更新对话框
        String title = getString(R.string.find_new_version);
        String msg = String.format(getString(R.string.update_info),
                Utils.current_version_name, Utils.new_version_name,
                Utils.whats_new);
        mUpdateDialog = mDialogController.showProgressDialog(title, msg,
                getString(R.string.confirm_update),
                getString(R.string.cancel_update), new DialogCallBack() {

                  @Override
                  public void onConfirm(View v) {
                    // Disables the confirm button so a second tap cannot start a second download.
                    v.setEnabled(false);
                    // Binds the progress views before the download starts, so progress events have
                    // something to update.
                    getUpdateDialogViews();
                    updateManager.downloadPackage();
                  }

                  @Override
                  public void onCancel(View v) {
                    if (mUpdateDialog != null) {
                      updateManager.cancelDownload();
                      mUpdateDialog.dismiss();
                    }
                  }
                });
      } else {
        Log.d("checkUpdateCompleted", "已经是最新版本");
      }
    }

    @Override
    public void downloadProgressChanged(int progress) {
      // Progress is ignored until getUpdateDialogViews has bound the bar, and once the dialog is
      // no longer showing.
      if (mUpdateDialog.isShowing() && mUpdateProgressBar != null) {
        mUpdateProgressBar.setProgress(progress);
        mProcessValue.setText("" + progress);
      }
    }

    @Override
    public void downloadCanceled() {
      Toast.makeText(MainActivity.this,
              getString(R.string.download_cancel), Toast.LENGTH_LONG).show();
    }

    @Override
    public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
      if (sucess) {
        if (mUpdateDialog != null) {
          mUpdateDialog.dismiss();
        }
        // The dialog is dismissed before updateManager.update is handed the downloaded package.
        updateManager.update();
      } else {
        Toast.makeText(MainActivity.this,
                getString(R.string.download_error), Toast.LENGTH_LONG).show();
        mUpdateDialog.dismiss();
      }
    }

    @Override
    public void noSDCard() {
      Toast.makeText(MainActivity.this, getString(R.string.no_sdcard),
              Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Looks up the views inside the update dialog's layout, makes the progress area visible and
   * resets both the bar and the label to 0.
   */
  private void getUpdateDialogViews() {
    mUpdateProgressBar = (ProgressBar) mUpdateDialog.findViewById(R.id.dlg_pro);
    mProcessValue = (TextView) mUpdateDialog.findViewById(R.id.dlg_pro_hint);
    mProcessValue.setText("0");

    // 设置显示
    RelativeLayout bar_container = (RelativeLayout) mUpdateDialog
            .findViewById(R.id.dlg_pro_layout);
    bar_container.setVisibility(View.VISIBLE);
    mUpdateProgressBar.setProgress(0);
  }

  public void showSwitchViewBtn() {
    // 只有当前是检索页面的时候才显示按钮
    if (mCenterContainer.getCurrentItem() == 0) {
      mSwithViewBtn.setVisibility(View.VISIBLE);

      // 隐藏同步按钮
      mSyncFavBtn.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Paired with StatService.onResume below so the statistics service sees each pause and resume
    // of this screen.
    StatService.onPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    StatService.onResume(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  public void showAbout() {
    String curVersionName = Utils.getCurVersionName(this);
    String msg = String.format(getString(R.string.about_info), curVersionName);
    mDialogController.showAlertDialog(getString(R.string.about), msg);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Example: with exitTime 0, a press at t=10000 shows the prompt and stores 10000; a press at
    // 11500 is 1500 ms later, which is not over 2000, so the app exits; a press at 12500 instead
    // would prompt again.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
      // An open menu is closed first, so back never exits while the menu is showing.
      if (getSlidingMenu().isMenuShowing()) {
        getSlidingMenu().toggle();
        return true;
      } else {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
          Toast.makeText(getApplicationContext(), getString(R.string.press_again_exit), Toast.LENGTH_SHORT).show();
          exitTime = System.currentTimeMillis();
        } else {
          finish();
          // After finishing the activity, this also ends the whole process rather than leaving it
          // cached.
          System.exit(0);
        }
      }
      return true;
    } else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.getAction() == KeyEvent.ACTION_DOWN) {
      // The hardware menu key opens or closes the sliding menu.
      getSlidingMenu().toggle();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
}
