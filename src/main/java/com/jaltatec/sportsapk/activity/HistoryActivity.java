/*
 * Shows the user's daily activity history as three line charts, one per tab, plotting minutes of
 * activity, calories and distance against day offsets from a base date eight days before today.
 * Startup runs in a fixed order: the DAO is created, the tabs are added, the first nine days of
 * data and the body settings are loaded, and then each tab's dataset, renderer and chart view are
 * built and appended to three parallel lists indexed by tab. Horizontal panning, tab switching and
 * the calendar picker all change a tab's x range and call updateChartAt. That method queries nine
 * days from the DAO, adds them as points and date labels, and rescales the y axis to the visible
 * page. The x text labels also record which days are already loaded.
 */
package com.jaltatec.sportsapk.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.UnitConverter;
import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.db.DBHelper;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;
import com.jaltatec.sportsapk.util.Constants;
import com.jaltatec.sportsapk.util.DateUtil;
import com.jaltatec.sportsapk.util.Formula;
import com.jaltatec.sportsapk.util.StringUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class HistoryActivity extends TabActivity implements ParameterChangeListener {
  public static final String EXTRA_MILLIS = "selectedDate";
  private static final String TAG = HistoryActivity.class.getSimpleName();
  private static final String TAB_TIME = "time";
  private static final String TAB_CALORIES = "calories";
  private static final String TAB_DISTANCE = "distance";
  private static final int TAB_INDEX_TIME = 0, TAB_INDEX_CALORIES = 1, TAB_INDEX_DISTANCE = 2;
  /**
   * Number of y-axis labels, also the divisor for the headroom added above the highest value when
   * a chart is first built.
   */
  private static final int YLABEL_COUNT = 15;
  private static final int REQ_CALENDAR = 1;
  private TabHost myTabhost;
  private TabWidget myTabWidget;
  /**
   * Body settings kept as metric strings; initSetting converts them from imperial when the saved
   * unit says so.
   */
  private String weight, height, stride;
  /**
   * unit picks km or miles for the distance chart, and saveUnit is the unit the settings were
   * saved in. tabIndex is the shown tab and previousTabIndex the one shown before the last switch.
   */
  private int unit, saveUnit, previousTabIndex, tabIndex;
  /**
   * Day data from the DAO keyed by date string; element 1 holds the step count and element 2 the
   * seconds, both read as Integer.
   */
  private HashMap<String, Object[]> datas = null;
  /**
   * The nine dates of the first window; a date's list position is its x value.
   */
  private ArrayList<String> xDates = null;
  /**
   * Date at x = 0; every x value on every chart is a day offset from this date.
   */
  private String xLabelIndex0Date;
  /**
   * Lowest and highest x indexes the pan logic has reached; panning past either one loads more
   * days if that index carries no label yet.
   */
  private long xLabelIndexMin, xLabelIndexMax;
  /**
   * renders, chartViews and datasets are parallel lists whose positions must match the TAB_INDEX
   * constants, so charts must be built in time, calories, distance order.
   */
  private final ArrayList<XYMultipleSeriesRenderer> renders = new ArrayList<XYMultipleSeriesRenderer>(3);
  private final ArrayList<GraphicalView> chartViews = new ArrayList<GraphicalView>(3);
  private final ArrayList<XYMultipleSeriesDataset> datasets = new ArrayList<XYMultipleSeriesDataset>(3);

  private SimpleSportsDAO dao;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.history);
    CrashHandler.getInstance().init(this);

    init();
  }

  /**
   * initData must run before buildChart because the y values need the dates, the day data and the
   * body settings it loads.
   */
  private void init() {
    initDatabase();
    initTabHost();
    initData();
    buildChart();
  }

  private void initDatabase() {
    DBHelper dbHelper = new DBHelper(this);
    dao = new SimpleSportsDAO(dbHelper);
  }

  private void insertDebugData() {
    dao.deleteDebugData();
    dao.insertDebugDataByRandom();
  }

  /**
   * Builds in tab order so each chart lands at the list position of its TAB_INDEX constant.
   */
  private void buildChart() {
    buildChart(R.id.tab_time);
    buildChart(R.id.tab_calories);
    buildChart(R.id.tab_distance);
  }

  private void initTabHost() {
    myTabhost = getTabHost();
    myTabhost.addTab(myTabhost.newTabSpec(TAB_TIME).setIndicator(getString(R.string.tab_time))
        .setContent(R.id.tab_time));
    myTabhost.addTab(myTabhost.newTabSpec(TAB_CALORIES).setIndicator(getString(R.string.tab_calories))
        .setContent(R.id.tab_calories));
    myTabhost.addTab(myTabhost.newTabSpec(TAB_DISTANCE).setIndicator(getString(R.string.tab_distance))
        .setContent(R.id.tab_distance));
    myTabWidget = myTabhost.getTabWidget();
    myTabWidget.setStripEnabled(false);
    // Styles the first tab as selected because the tab host starts on it.
    updateTabWidget(TAB_INDEX_TIME);
    // Each switch goes to doTabChange, which moves the previous tab's x range onto the new tab.
    myTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      public void onTabChanged(String tabId) {
        doTabChange(tabId);
      }
    });
  }

  /**
   * Adds the chart as a full-size child of the tab's content layout, looked up by the same id used
   * as the tab content.
   */
  private void buildChart(int resId) {
    LinearLayout chartLayout = (LinearLayout) findViewById(resId);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT);
    chartLayout.addView(getChartView(resId), params);
  }

  /**
   * Dispatches button clicks by view id; the history button opens the sleep history screen.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_setting:
        doSetting();
        break;
      case R.id.btn_pedometer:
        doPedometer();
        break;
      case R.id.btn_set_date:
        doSetDate();
        break;
      case R.id.btn_pedo_history:
        doSleepHistory();
      default:
        break;
    }
  }

  /**
   * Each navigation method starts the next screen and finishes this one so it does not stay behind
   * the new screen.
   */
  private void doSleepHistory() {
    Intent intent = new Intent(this, SleepHistoryActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * Opens the calendar; its result arrives in onActivityResult under REQ_CALENDAR.
   */
  private void doSetDate() {
    Log.d(TAG, "xIndexMin=" + renders.get(0).getXAxisMin());
    Intent intent = new Intent(this, CalendarActivity.class);
    startActivityForResult(intent, REQ_CALENDAR);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, StringUtil.format("onActivityResult(): requestCode={0}, resultCode={1}", requestCode,
        resultCode));
    // Other request codes and cancelled picks are ignored.
    if (requestCode == REQ_CALENDAR && resultCode == RESULT_OK) {
      String selectDate = DateUtil.getSelectedDateFromCalendarActivity(data);
      // The picked date becomes its day offset from xLabelIndex0Date as computed by
      // DateUtil.subtractDay, and the window spans that index and the eight following days.
      xLabelIndexMin = getXLabelIndexByDate(selectDate);
      xLabelIndexMax = xLabelIndexMin + 8; // 目前只支持显示8天的
      // Only the current tab is moved; the other tabs take this range when the user switches to
      // them.
      updateChartAndXRangeAt(tabIndex, xLabelIndexMin, xLabelIndexMax);
    }
  }

  /**
   * Sets every renderer to a nine-index window starting at xIndexMin, e.g. 3 gives 3 to 11, and
   * repaints all three views without loading data.
   */
  private void updateAllChart(double xIndexMin) {
    for (XYMultipleSeriesRenderer render : renders) {
      render.setXAxisMin(xIndexMin);
      render.setXAxisMax(8 + xIndexMin);
    }
    for (GraphicalView view : chartViews) {
      view.repaint();
    }
  }

  /**
   * The dates come from the xLabelIndexMin and xLabelIndexMax fields, not from the axis arguments,
   * so callers must set those fields first. With fields 5 and 13 the query covers xLabelIndex0Date
   * plus 5 days through plus 13 days.
   */
  private void updateChartAndXRangeAt(int tabIndex, double xAxisMin, double xAxisMax) {
    getRenderAt(tabIndex).setXAxisMin(xAxisMin);
    getRenderAt(tabIndex).setXAxisMax(xAxisMax);
    String startDate = DateUtil.addDay(getXLabelIndex0Date(), (int)xLabelIndexMin);
    String endDate = DateUtil.addDay(getXLabelIndex0Date(), (int)xLabelIndexMax);
    updateChartAt(tabIndex, startDate, endDate);
  }

  /**
   * Returns the position of selectDate in xDates, -4 when it sorts before the first date,
   * xDates.size() - 4 when after the last, and xDates.size() when it falls inside the range
   * without an exact match.
   */
  private int getXIndexMinBySelectDate_old(String selectDate) {
    int index;
    if (selectDate.compareTo(xDates.get(0)) < 0) { // 如果小于第一个日期
      index = -4;
    } else if (selectDate.compareTo(xDates.get(xDates.size() - 1)) > 0) { // 如果大于最后一个日期
      index = xDates.size() - 4;
    } else {
      for (index = 0; index < xDates.size(); index++) {
        if (xDates.get(index).equals(selectDate)) {
          break;
        }
      }
    }
    return index;
  }

  /**
   * The x value of a date is its day offset from xLabelIndex0Date.
   */
  private int getXLabelIndexByDate(String selectDate) {
    return DateUtil.subtractDay(selectDate, getXLabelIndex0Date());
  }

  /**
   * previousTabIndex is updated only after updateTabChart, which still needs it to read the range
   * of the tab being left.
   */
  private void doTabChange(String tabId) {
    tabIndex = getSelectedTabIndex(tabId);
    updateTabWidget(tabIndex);
    updateTabChart(tabIndex);

    previousTabIndex = tabIndex;
  }

  /**
   * These accessors are valid only after buildChart has filled the three lists.
   */
  private GraphicalView getCurrentChartView() {
    return chartViews.get(tabIndex);
  }

  private XYMultipleSeriesRenderer getCurrentRender() {
    return renders.get(tabIndex);
  }

  private XYMultipleSeriesDataset getCurrentDataset() {
    return datasets.get(tabIndex);
  }

  private GraphicalView getChartViewAt(int tabIndex) {
    return chartViews.get(tabIndex);
  }

  private XYMultipleSeriesRenderer getRenderAt(int tabIndex) {
    return renders.get(tabIndex);
  }

  private XYMultipleSeriesDataset getDatasetAt(int tabIndex) {
    return datasets.get(tabIndex);
  }

  /**
   * Copies the previous tab's visible x range onto the new tab and reloads that window for it, so
   * all tabs show the same days. The empty check skips this before buildChart has filled renders.
   */
  private void updateTabChart(int tabIndex) {
    if (!renders.isEmpty()) {
      double preTabXAxisMin = renders.get(previousTabIndex).getXAxisMin();
      double preTabXAxisMax = renders.get(previousTabIndex).getXAxisMax();
      // Panning leaves fractional bounds, so they are rounded to whole day indexes for the date
      // query, e.g. 2.6 to 10.6 becomes 3 and 11.
      xLabelIndexMin = Math.round(preTabXAxisMin);
      xLabelIndexMax = Math.round(preTabXAxisMax);
      updateChartAndXRangeAt(tabIndex, preTabXAxisMin, preTabXAxisMax);
    }

  }

  /**
   * The selected tab gets orange text and the selected background, the rest white text and the
   * plain background.
   */
  private void updateTabWidget(int tabIndex) {
    for (int i = 0; i < myTabWidget.getChildCount(); i++) {
      View tab = myTabWidget.getChildTabViewAt(i);
      TextView title = (TextView) tab.findViewById(android.R.id.title);
      title.setTextSize(16);
      if (i == tabIndex) {
        title.setTextColor(getResources().getColor(R.color.orange));
        tab.setBackgroundResource(R.drawable.bg_tab_selected);
      } else {
        title.setTextColor(Color.WHITE);
        tab.setBackgroundResource(R.drawable.bg_tab);
      }
    }
  }

  /**
   * Unknown ids fall back to the time tab.
   */
  private int getSelectedTabIndex(String tabId) {
    int index = TAB_INDEX_TIME;
    if (TAB_CALORIES.equals(tabId)) {
      index = TAB_INDEX_CALORIES;
    } else if (TAB_DISTANCE.equals(tabId)) {
      index = TAB_INDEX_DISTANCE;
    }
    return index;
  }

  private void doSetting() {
    Intent intent = new Intent(this, SettingActivity.class);
    startActivity(intent);
    finish();
  }

  private void doPedometer() {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * The dataset must be created before the renderer because getRenderer sizes the y axis from the
   * dataset already stored at this tab's position.
   */
  private GraphicalView getChartView(int resId) {
    XYMultipleSeriesDataset dataSet = getDataset(xDates, datas, resId);
    XYMultipleSeriesRenderer renderer = getRenderer(xDates, resId);
    GraphicalView chartView = ChartFactory.getLineChartView(this, dataSet, renderer);
    chartView.addPanListener(panListener);
    chartViews.add(chartView);
    return chartView;
  }

  /**
   * Builds a plain line chart view after checking that dataset and renderer have matching series
   * counts.
   */
  private GraphicalView getLineChartView(XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer) {
    checkParameters(dataset, renderer);
    XYChart chart = new LineChart(dataset, renderer);
    return new GraphicalView(this, chart);
  }

  private int getTabIndex() {
    return tabIndex;
  }

  /**
   * Runs after each pan gesture; both edge checks run, and each rescales the y axis to the days
   * now in view.
   */
  protected void doPan() {
    XYMultipleSeriesRenderer render = getCurrentRender();
    doIfMoveRight(render);
    doIfMoveLeft(render);
  }

  /**
   * Resets the y axis to run from 0 to the highest value of the whole current series and repaints.
   */
  private void doIfMoveUnder0(XYMultipleSeriesRenderer render) {
    GraphicalView chartView = getCurrentChartView();
    double yAxisMin = render.getYAxisMin();
    double yAxisMax = render.getYAxisMax();
    XYSeries series = getCurrentDataset().getSeriesAt(0);
    double maxYValue = series.getMaxY();
    render.setYAxisMin(0);
    render.setYAxisMax(maxYValue);
    chartView.repaint();
  }

  /**
   * Handles the right edge: when the rounded right bound passes xLabelIndexMax and that index has
   * no label, nine days are loaded starting at the date labelled at xLabelIndexMax. Example:
   * loaded 0 to 8, a right bound of 9.6 rounds to 10, label 10 is missing, so 8 to 16 are queried
   * and xLabelIndexMax becomes 10.
   */
  private void doIfMoveLeft(XYMultipleSeriesRenderer render) {
    double xAxisMax = render.getXAxisMax();
    long xIndexMaxPan = Math.round(xAxisMax);
    if (xIndexMaxPan > xLabelIndexMax) {
      if (render.getXTextLabel((double) xIndexMaxPan) == null) {
        String startDate = render.getXTextLabel((double) xLabelIndexMax);
        updateChartAt(getTabIndex(), startDate, null);
      }
      xLabelIndexMax = xIndexMaxPan;
    }
    adjustYAxis(render);
  }

  /**
   * Uses the renderer passed in but the view and series of the tab in the tabIndex field; y always
   * starts at 0.
   */
  private void adjustYAxis(XYMultipleSeriesRenderer render) {
    GraphicalView chartView = getChartViewAt(tabIndex);
    XYSeries series = getDatasetAt(tabIndex).getSeriesAt(0);
    render.setYAxisMin(0);
    render.setYAxisMax(getMaxYValueOfCurrentPage(series, render));
    chartView.repaint();
  }

  /**
   * Scans each whole-day key from the rounded left bound to the rounded right bound, so the result
   * covers just the visible page. Keys with a negative index are skipped as absent, and starting
   * from 0 means an empty or all-zero page gives 0, never a negative maximum.
   */
  private double getMaxYValueOfCurrentPage(XYSeries series, XYMultipleSeriesRenderer render) {
    double maxYValue = 0;
    long xMinKey = Math.round(render.getXAxisMin());
    long xMaxKey = Math.round(render.getXAxisMax());
    Log.e(TAG, "getMaxYValueOfCurrentPage: xMinKey=" + xMinKey + ", xMaxKey=" + xMaxKey);
    int indexForKey;
    for (long key = xMinKey; key <= xMaxKey; key++) {
      indexForKey = series.getIndexForKeyLong(key);
      Log.e(TAG, "getMaxYValueOfCurrentPage: key=" + key + ", indexForKey=" + indexForKey);
      if (indexForKey >= 0) {
        double yValue = series.getY(indexForKey);
        if (yValue > maxYValue) {
          maxYValue = yValue;
        }
      }
    }
    return maxYValue;
  }

  /**
   * Handles the left edge: when the rounded left bound falls below xLabelIndexMin and no label
   * exists there, nine days are loaded ending at the date labelled at xLabelIndexMin. Example:
   * loaded 0 to 8, a left bound of -2.4 rounds to -2, label -2 is missing, so -8 to 0 are loaded
   * and xLabelIndexMin becomes -2; a later pan to -5 finds a label and queries nothing.
   */
  private void doIfMoveRight(XYMultipleSeriesRenderer render) {
    double xAxisMin = render.getXAxisMin();
    long xIndexMinPan = Math.round(xAxisMin);
    if (xIndexMinPan < xLabelIndexMin) {
      if (render.getXTextLabel((double) xIndexMinPan) == null) {
        String startDate = DateUtil.addDay(render.getXTextLabel((double) xLabelIndexMin), -8);
        updateChartAt(getTabIndex(), startDate, null);
      }
      xLabelIndexMin = xIndexMinPan;
    }
    adjustYAxis(render);
  }

  /**
   * A null start date, e.g. from a missing label, does nothing. A null end date means eight days
   * after the start; the loop adds points and labels for nine days from the start whatever end
   * date is passed, with 0 for days that have no row.
   */
  private void updateChartAt(int tabIndex, String startDate, String endDate) {
    if (startDate == null) {
      return;
    }
    GraphicalView chartView = getChartViewAt(tabIndex);
    XYMultipleSeriesRenderer render = getRenderAt(tabIndex);
    XYMultipleSeriesDataset dataset = getDatasetAt(tabIndex);

    endDate = endDate == null ? DateUtil.addDay(startDate, 8) : endDate;
    HashMap<String, Object[]> dataMap = dao.getDataMap(startDate, endDate);
    // Local that shadows the field; it places this batch and leaves the pan bounds unchanged.
    long xLabelIndexMin = getXLabelIndexByDate(startDate);
    Log.e(TAG, "updateChartAt: xLabelIndexMin=" + xLabelIndexMin);
    XYSeries series = dataset.getSeriesAt(0);
    for (int i = 0; i <= 8; i++) {
      String xDate = DateUtil.addDay(startDate, i);
      long x = xLabelIndexMin + i;
      // Each added label also marks the day as loaded for the pan edge checks.
      render.addXTextLabel((int) x, xDate);
      double yValue = getYValue(dataMap, xDate, tabIndex);
      series.add(x, yValue);
    }
    List<Double> indexList = series.getIndexList();
    for(int i = 0; i < indexList.size(); i++){
      Log.d(TAG, "indexList[" + i + "]=" + indexList.get(i));
    }
    adjustYAxis(render);
    chartView.repaint();
  }

  /**
   * Throws IllegalArgumentException if either is null or their series counts differ.
   */
  private static void checkParameters(final XYMultipleSeriesDataset dataset,
      final XYMultipleSeriesRenderer renderer) {
    if (dataset == null || renderer == null
        || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
      throw new IllegalArgumentException("Dataset and renderer should be "
          + "not null and should have the same number of series");
    }
  }

  /**
   * The base date is eight days before today, and the first data query and xDates both cover base
   * through base plus eight. initSetting runs here so body settings exist before buildChart
   * computes any y value.
   */
  private void initData() {
    xLabelIndex0Date = DateUtil.addDay(DateUtil.getCurrentDateString(), -8);
    datas = getSportsData();
    xDates = initXDates(xLabelIndex0Date);
    initSetting();
  }

  /**
   * Takes the first date in row 0 of the table, or the date eight days ago when that row is empty.
   */
  private String getStartDate(Object[][] data) {
    String startDate;
    if (data[0].length == 0) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DAY_OF_MONTH, -8);
      startDate = DateUtil.formatDateString(cal.getTime());
    } else {
      startDate = (String) data[0][0];
    }
    return startDate;
  }

  /**
   * Reads the saved settings with defaults, converts height, weight and stride from inches and
   * pounds to metric when they were saved in imperial units, and sets the distance unit label from
   * unit.
   */
  private void initSetting() {
    SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
    height = setting.getString("height", "180");
    weight = setting.getString("weight", "70");
    stride = setting.getString("stride", "50");
    unit = setting.getInt("unit", 0);
    saveUnit = setting.getInt("saveUnit", 0);
    if (saveUnit == Constants.UNIT_IMPERAL) {
      height = "" + UnitConverter.inchToCmNoRound(height);
      weight = "" + UnitConverter.poundToKgNoRound(weight);
      stride = "" + UnitConverter.inchToCmNoRound(stride);
    }
    TextView unitTv = (TextView) findViewById(R.id.tv_distance_unit);
    if (unit == Constants.UNIT_IMPERAL) {
      unitTv.setText(R.string.mi);
    } else {
      unitTv.setText(R.string.km);
    }
  }

  /**
   * Appends the dataset to datasets, so calls must follow tab order.
   */
  private XYMultipleSeriesDataset getDataset(ArrayList<String> xDates, HashMap<String, Object[]> dataMap, int resId) {
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    dataset.addSeries(getSeries(xDates, dataMap, resId));
    datasets.add(dataset);
    return dataset;
  }

  /**
   * Returns the cached map when one exists, otherwise queries the DAO for the first nine-day
   * window.
   */
  private HashMap<String, Object[]> getSportsData() {
    HashMap<String, Object[]> datas;

    if (this.datas != null) {
      datas = this.datas;
    } else {
      String startDate = getXLabelIndex0Date();
      String endDate = getEndDate(startDate);
      datas = dao.getDataMap(startDate, endDate);
    }
    return datas;
  }

  private String getXLabelIndex0Date() {
    return xLabelIndex0Date;
  }

  /**
   * For each date in xDates, searches row 0 of the table for a matching date and plots that
   * column's value, or 0 when no column matches.
   */
  private XYSeries getSeries(ArrayList<String> xDates, Object[][] data, int resId) {
    XYSeries series = new XYSeries("Demo series ");
    for (int x = 0; x < xDates.size(); x++) {
      String dt = xDates.get(x);
      int i = 0;
      for (; i < data[0].length; i++) {
        if (dt.equals(data[0][i])) {
          double yValue = getYValue(data, i, resId);
          series.add(x, yValue);
          break;
        }
      }
      if (i == data[0].length) {
        series.add(x, 0);
      }
    }
    return series;
  }

  /**
   * Plots one point per date at its list position, with 0 for dates missing from the map.
   */
  private XYSeries getSeries(ArrayList<String> xDates, HashMap<String, Object[]> dataMap, int resId) {
    XYSeries series = new XYSeries("Demo series ");
    for (int x = 0; x < xDates.size(); x++) {
      String date = xDates.get(x);
      int tabIndex = getTabIndexByResId(resId);
      series.add(x, getYValue(dataMap, date, tabIndex));
    }
    return series;
  }

  /**
   * Maps a chart layout id to its tab index, defaulting to time.
   */
  private int getTabIndexByResId(int resId) {
    int tabIndex = TAB_INDEX_TIME;
    switch (resId) {
      case R.id.tab_time:
        tabIndex = TAB_INDEX_TIME;
        break;
      case R.id.tab_calories:
        tabIndex = TAB_INDEX_CALORIES;
        break;
      case R.id.tab_distance:
        tabIndex = TAB_INDEX_DISTANCE;
        break;
      default:
        break;
    }
    return tabIndex;
  }

  /**
   * Reads steps from row 1 and seconds from row 2 of column i, then converts them for the chart
   * picked by resId.
   */
  private double getYValue(Object[][] data, int i, int resId) {
    int step = (Integer) data[1][i];
    int second = (Integer) data[2][i];
    double ret = 0;
    switch (resId) {
      case R.id.tab_time:
        ret = Formula.getMinute(second);
        break;
      case R.id.tab_calories:
        ret = Formula.getCalories(step, weight, height);
        break;
      case R.id.tab_distance:
        ret = Formula.getDistanceKmOrMi(step, stride, unit);
        break;
      default:
        break;
    }
    return ret;
  }

  /**
   * A date with no entry gives 0. Minutes come from seconds alone, while calories and distance
   * depend on the body settings, which is why onParameterChanged clears just those two tabs.
   */
  private double getYValue(HashMap<String, Object[]> dataMap, String keyDate, int tabIndex) {
    if (dataMap.get(keyDate) == null) {
      return 0;
    }
    int step = (Integer) dataMap.get(keyDate)[1];
    int second = (Integer) dataMap.get(keyDate)[2];
    double ret = 0;
    switch (tabIndex) {
      case TAB_INDEX_TIME:
        ret = Formula.getMinute(second);
        break;
      case TAB_INDEX_CALORIES:
        ret = Formula.getCalories(step, weight, height);
        break;
      case TAB_INDEX_DISTANCE:
        ret = Formula.getDistanceKmOrMi(step, stride, unit);
        break;
      default:
        break;
    }
    return ret;
  }

  /**
   * Returns the cached list if set; otherwise walks one day at a time from startDate until it
   * equals the end date, then appends the end date, giving nine entries for an eight-day span. The
   * null check stops the walk if addOneDay returns null.
   */
  private ArrayList<String> initXDates(String startDate) {
    ArrayList<String> xDates;
    if (this.xDates != null) {
      xDates = this.xDates;
    } else {
      String endDate = getEndDate(startDate);
      xDates = new ArrayList<String>();
      while (startDate != null && !startDate.equals(endDate)) {
        xDates.add(startDate);
        startDate = DateUtil.addOneDay(startDate);
      }
      xDates.add(endDate);
    }
    return xDates;
  }

  /**
   * A window ends eight days after its start, so it holds nine days.
   */
  private String getEndDate(String startDate) {
    return DateUtil.addDay(startDate, 8);
  }

  /**
   * Label position equals list position, matching the x values used by getSeries.
   */
  private void setXAxisLabel(XYMultipleSeriesRenderer render, ArrayList<String> xDates) {
    for (int x = 0; x < xDates.size(); x++) {
      render.addXTextLabel(x, xDates.get(x));
    }
  }

  /**
   * Appends the renderer to renders, so calls must follow tab order and come after getDataset for
   * the same tab.
   */
  public XYMultipleSeriesRenderer getRenderer(ArrayList<String> xDates, int resId) {
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer r = getSeriesRender(resId);
    renderer.addSeriesRenderer(r);
    setChartSettings(renderer, resId);
    setXAxisLabel(renderer, xDates);
    renders.add(renderer);
    return renderer;
  }

  private XYSeriesRenderer getSeriesRender(int resId) {
    XYSeriesRenderer r = new XYSeriesRenderer();
    setSeries(r, resId);
    return r;
  }

  /**
   * Filled circle points with sizes from dimension resources; bounding points are drawn too.
   */
  private void setSeries(XYSeriesRenderer r, int resId) {
    setSeriesColor(r, resId);
    r.setFillPoints(true);
    r.setLineWidth(getResources().getDimension(R.dimen.History_lineWidth));
    r.setPointStrokeWidth(getResources().getDimension(R.dimen.History_pointWidth));
    r.setPointStyle(PointStyle.CIRCLE);
    r.setDisplayBoundingPoints(true);
  }

  /**
   * Time is white, calories red and distance green.
   */
  private void setSeriesColor(XYSeriesRenderer r, int resId) {
    int tabIndex = getTabIndexByResId(resId);
    switch (tabIndex) {
      case TAB_INDEX_TIME:
        r.setColor(Color.WHITE);
        break;
      case TAB_INDEX_CALORIES:
        r.setColor(Color.RED);
        break;
      case TAB_INDEX_DISTANCE:
        r.setColor(Color.GREEN);
        break;
      default:
        break;
    }
  }

  private void setChartSettings(XYMultipleSeriesRenderer renderer, int resId) {
    renderer.setGridColor(Color.GRAY);
    renderer.setLabelsColor(Color.GREEN);
    renderer.setPointSize(getResources().getDimension(R.dimen.History_pointSize));
    renderer.setShowGrid(true);
    renderer.setShowLabels(true);
    renderer.setShowLegend(false);
    // top, left, bottom, right
    renderer.setMargins(new int[] {getResources().getDimensionPixelSize(R.dimen.History_marginTop),
        getResources().getDimensionPixelSize(R.dimen.History_marginLeft),
        getResources().getDimensionPixelSize(R.dimen.History_marginBottom),
        getResources().getDimensionPixelSize(R.dimen.History_marginRight)});
    renderer.setLabelsTextSize( getResources().getDimension(R.dimen.History_labelSize));
    // Touch can pan the days sideways but cannot zoom or move the y axis.
    renderer.setPanEnabled(true, false);
    renderer.setZoomEnabled(false);
    renderer.setZoomEnabled(false, false);


    setXAxis(renderer);

    setYAxis(renderer, resId);
  }

  private void setYAxis(XYMultipleSeriesRenderer renderer, int resId) {
    // Needs this tab's dataset to exist already.
    double maxYValue = getMaxYValue(resId);
    renderer.setYLabelsAlign(Paint.Align.RIGHT);
    renderer.setYLabels(YLABEL_COUNT);
    renderer.setYAxisMin(0);
    renderer.setYAxisMax(maxYValue);
    renderer.setYLabelsPadding(10);
  }

  private double getMaxYValue(int resId) {
    int tabIndex = getTabIndexByResId(resId);
    XYSeries series = getDatasetAt(tabIndex).getSeriesAt(0);
    return getMaxYValue(series);
  }

  /**
   * Adds one label step of headroom: for a maximum of 30 the top is 30 / 15 + 30 = 32. An all-zero
   * series gives 0.
   */
  private double getMaxYValue(XYSeries series) {
    double maxYValue = series.getMaxY();

    return maxYValue / YLABEL_COUNT + maxYValue;
  }

  /**
   * An x window of 0 to 8 shows nine days, matching the nine dates loaded at startup.
   */
  private void setXAxis(XYMultipleSeriesRenderer renderer) {
    renderer.setXLabels(8);
    renderer.setXLabelsAngle(-45);
    renderer.setXRoundedLabels(true);
    renderer.setXAxisMin(0);
    renderer.setXAxisMax(8);
    renderer.setXLabelsPadding(1000);
    renderer.setXLabelsAlign(Paint.Align.RIGHT);
  }

  /**
   * Resets the current renderer's scale to 1 and logs; returning false lets the touch event
   * continue to other handlers.
   */
  View.OnTouchListener onTouchListener = new View.OnTouchListener() {

    public boolean onTouch(View v, MotionEvent event) {
      getCurrentRender().setScale(1);
      Log.e(TAG, "onTouch>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>.");
      return false;
    }
  };
  View.OnClickListener onClickListener = new View.OnClickListener() {

    public void onClick(View v) {
      getCurrentRender().setScale(1);
      Log.e(TAG, "onClick>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>.");
    }
  };

  ZoomListener zoomListener = new ZoomListener() {

    public void zoomApplied(ZoomEvent e) {
    }

    public void zoomReset() {
    }
  };

  /**
   * Attached to every chart view in getChartView; each pan gesture goes to doPan.
   */
  PanListener panListener = new PanListener() {

    public void panApplied() {
      doPan();
    }
  };

  /**
   * Reloads the settings, empties the two setting-dependent charts and their labels, and refills
   * the current one if it is one of them. A cleared chart that is not shown is refilled when the
   * user switches to it, since doTabChange reloads the window.
   */
  public void onParameterChanged() {
    initSetting();
    clearChartData(TAB_INDEX_CALORIES);
    clearChartData(TAB_INDEX_DISTANCE);
    if (tabIndex != TAB_INDEX_TIME) {
      updateTabChart(tabIndex);
    }
  }

  /**
   * Clearing the labels as well as the points matters because the pan edge checks load data only
   * where no label exists.
   */
  private void clearChartData(int tabIndex) {
    XYMultipleSeriesDataset dataset = getDatasetAt(tabIndex);
    XYMultipleSeriesRenderer render = getRenderAt(tabIndex);
    XYSeries series = dataset.getSeriesAt(0);
    series.clear();
    render.clearXTextLabels();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Publishes this activity as the top one while it is in the foreground; onPause clears it.
    MainActivity.topActivity = this;
  }

  @Override
  protected void onPause() {
    super.onPause();
    MainActivity.topActivity = null;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Starts and stops Google Analytics activity tracking with the visible lifetime.
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }
}
