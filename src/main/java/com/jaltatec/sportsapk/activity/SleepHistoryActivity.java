/*
 * Shows one day's sleep as a pie chart of awake, poor and good minutes, and lets the user move
 * between days with horizontal flings or a calendar screen. Each page comes from getFlipperView,
 * which creates the title views first. getChartView then queries the summed minutes for the date
 * into the shared sleepData field, turns them into percentages and builds the renderer, whose
 * setChartTitle fills the new title views from that field and selectDate. Flings shift selectDate
 * by a day and add pages at either end of the flipper. The other buttons open other screens and
 * finish this one, except the calendar, which returns a date.
 */
package com.jaltatec.sportsapk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.db.DatabaseHelper;
import com.jaltatec.sportsapk.db.SleepData;
import com.jaltatec.sportsapk.util.DateUtil;
import com.jaltatec.sportsapk.util.StringUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class SleepHistoryActivity extends Activity{
	private static final String TAG = "SleepHistory ";
	
	
	/**
	 * Request code for the calendar screen; onActivityResult rebuilds pages only for results
	 * carrying it with RESULT_OK.
	 */
	private static final int REQ_SLEEP = 3;
	//init object
	private ViewFlipper flipper;
	private GestureDetector gestureDetector;	
	/**
	 * Created in buildChart and reused for every page, so they must exist before the first
	 * getFlipperView call.
	 */
	private LinearLayout.LayoutParams matchLayoutParams;
	private LinearLayout.LayoutParams wrapLayoutParams;	
	
	/**
	 * Date string of the page most recently shown or built; flings shift it a day and
	 * setChartTitle prints it.
	 */
	private String selectDate;
	
	/**
	 * Result of the latest query, shared with setChartTitle, getSleepSecond and getSleepMinute;
	 * null when the date has no data.
	 */
	private SleepData sleepData;
	
	/**
	 * Point at the views of the page being built, so setChartTitle writes into that page while
	 * older pages keep their own text.
	 */
	private TextView titleView;
	private TextView subTitleView;
	
    DatabaseHelper databaseHelper;
	private RuntimeExceptionDao<SleepData, Integer> sleepDAO;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Inflate view
		setContentView(R.layout.history_sleep);
		CrashHandler.getInstance().init(this);
		init();
	}
	
	
	
	private void init() {
		// Order matters: buildChart needs the flipper from initView and the DAO from initDatabase.
		initView();
		initDatabase();
		buildChart();
		
		
	}
	
	public void initView() {
		
		gestureDetector = new GestureDetector(this, gestureListener);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
	}
	
	private void initDatabase() {
		sleepDAO=getHelper().getSleepDataDao();
	}

	//insert data for debug testing
	private void insertDebugData() {
		// Writes ten records, one per day from five days back to four ahead, each lasting a random
		// span under twelve hours. Bad and wake minutes are each drawn below half the span, so
		// good minutes stay at least 2: a 7-hour span is 420 minutes, maxMinute is 210, and bad
		// plus wake reach at most 418.
		Random random = new Random();
		int currentTimeSecondOverY2K = (int) DateUtil.getCurrentSecondOverY2k();
		for(int i=-5;i<5;i++){			
			int startTime = currentTimeSecondOverY2K + i*60*60*24;
			int endTime =  startTime+random.nextInt(12*60*60);
			int maxMinute = ((endTime-startTime)/60)/2;
			SleepData sleepData = new SleepData();
			
			int badMinutes = random.nextInt(maxMinute);
			
			sleepData.setBadMinute(badMinutes);
			sleepData.setEndSleepSecond(endTime);
			sleepData.setStartSleepSecond(startTime);		
			// The date string stored in startTime is the value getSleepDataByDate matches on.
			sleepData.setStartTime(DateUtil.getDateStringFromSecondOverY2k(startTime));
			
			int wakeMinutes =  random.nextInt(maxMinute);
			sleepData.setWakeMinute(wakeMinutes);
			sleepData.setGoodMinute(getGoodMinute(startTime, endTime, wakeMinutes, badMinutes));
	        sleepDAO.createOrUpdate(sleepData);		
		}
	}



	/**
	 * Minutes between the two second marks, less bad and wake: 0 to 28800 seconds is 480 minutes,
	 * minus 60 bad and 20 wake gives 400.
	 */
	public int getGoodMinute(int startSleepSecond, int endSleepSecond,int wakeMinute,int badMinute) {
		return (endSleepSecond-startSleepSecond)/60-badMinute-wakeMinute;
	}



	/**
	 * Three targets replace this screen by finishing it; the calendar button keeps it open to
	 * receive the chosen date.
	 */
	public void onClick(View view){
		//Start activity or finish current activity
		switch(view.getId()){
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
			doPedometerHistory();
			break;
		default:
			break;
		
		}
	}


	private void doPedometerHistory(){
		Intent intent = new Intent(this, HistoryActivity.class);
		startActivity(intent);
		finish();
	}

	private void doSetDate() {
		Log.d(TAG, "doSetDate");
		Intent intent = new Intent(SleepHistoryActivity.this, CalendarActivity.class);		
       	// The chosen date comes back through onActivityResult under REQ_SLEEP.
       	startActivityForResult(intent, REQ_SLEEP);

		
	}

	private void buildChart() {
		matchLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        wrapLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);        
        // The first page shows today's date.
        selectDate = DateUtil.getCurrentDateString();
        flipper.addView(getFlipperView(selectDate), matchLayoutParams);
	}
	   
	/**
	 * Title views are created and added before the chart, because the renderer step inside
	 * getChartView sets their text.
	 */
	private View getFlipperView(String selectDate) {
		LinearLayout ll = new LinearLayout(this);
		//instantiate TextView and GraphicalView
    
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		
		titleView = new TextView(this);
		titleView.setTextAppearance(this, R.style.sleepTitleAppearance);
        ll.addView(titleView, wrapLayoutParams);
        
        subTitleView = new TextView(this);
        subTitleView.setTextAppearance(this, R.style.sleepSubTitleAppearance);
        
        
        ll.addView(subTitleView, wrapLayoutParams);
        
        
		ll.addView(getChartView(selectDate), matchLayoutParams);
		
		
		return ll;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, StringUtil.format("onActivityResult(): requestCode={0}, resultCode={1}", requestCode, resultCode));
		switch(requestCode){
			case REQ_SLEEP:
				if (resultCode == RESULT_OK) {
					// Replaces all pages with one for the chosen date, dropping pages built by
					// flings; a cancelled pick leaves the pages as they were.
					selectDate = DateUtil.getSelectedDateFromCalendarActivity(data);
					flipper.removeAllViews();
	    	        flipper.addView(getFlipperView(selectDate), matchLayoutParams);
				}
				break;
		default:
			break;		
		}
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
	 * Stores the query result in the field rather than a local, because getRenderer reads it
	 * through setChartTitle and getSleepMinute.
	 */
	private GraphicalView getChartView(String selectDate) {
		//get sleepData from DB by selectDate;
		sleepData = getSleepDataByDate(selectDate);
		//dataset
		CategorySeries dataSet = getDataset(sleepData);
		//renderer
		DefaultRenderer renderer = getRenderer(new int[] { Color.RED, Color.YELLOW, Color.GREEN  });
		//view
		GraphicalView chartView = ChartFactory.getPieChartView(this, dataSet, renderer);
		
	    return chartView;
	}

	
	/**
	 * Sums bad, good and wake minutes over all rows whose startTime equals the date and maps the
	 * single result row, in the column order of getSelectColumns. Any exception, such as
	 * Integer.parseInt meeting the null sum SQL gives when no row matches, yields null.
	 */
	private SleepData getSleepDataByDate(String startTime) {
		QueryBuilder<SleepData, Integer> qb = sleepDAO.queryBuilder();		
		qb.selectRaw(getSelectColumns());
		SleepData sleepData;
		
		try {
			qb.where().eq("startTime", startTime);
			
			String[] queryRawFirst = qb.queryRawFirst();
			sleepData = new SleepData();
			sleepData.setStartTime(queryRawFirst[0]);
			sleepData.setBadMinute(Integer.parseInt(queryRawFirst[1]));
			sleepData.setGoodMinute(Integer.parseInt(queryRawFirst[2]));
			sleepData.setWakeMinute(Integer.parseInt(queryRawFirst[3]));			
		
		} catch (Exception e) {
			sleepData = null;
		}
				
		
		return sleepData;
	}


	private String[] getSelectColumns() {
		return new String[]{"startTime","sum(badMinute)","sum(goodMinute)","sum(wakeMinute)"};
	}


	 /**
	   * Builds the pie chart dataset with the awake, poor and good sleep percentages.
	   * 
	   */
	private CategorySeries getDataset(SleepData sleepData) {
		
		
		CategorySeries dataset = new CategorySeries("title");
		// With no data the pie is one full awake slice beside two empty ones.
		if(sleepData==null){
			dataset.add(getString(R.string.awake), 1);
			dataset.add(getString(R.string.poor), 0);
			dataset.add(getString(R.string.good), 0);
		}else{
			
			int wakeMinute = sleepData.getWakeMinute();
			int poorMinute = sleepData.getBadMinute();
			int goodMinute = sleepData.getGoodMinute();
			Log.d(TAG, "getDataset: wakeMinute="+wakeMinute
					+", badMinute="+poorMinute
					+", goodMinute="+goodMinute);
			// Shares are taken of the summed minutes in the sleepData field, which getChartView
			// set to the same object as the parameter.
			int totalSleepTime = getSleepMinute();
			
			// A non-positive total becomes Integer.MAX_VALUE, so the division cannot fail and
			// every share rounds to 0.
			totalSleepTime = (totalSleepTime>0) ? totalSleepTime : Integer.MAX_VALUE;
			
			// Example: wake 30, bad 90 and good 360 total 480, giving 6.25, 18.75 and 75, rounded
			// to 6, 19 and 75; rounding can leave the sum off 100, as three equal thirds give 33
			// each.
			wakeMinute = Math.round(wakeMinute*100f/totalSleepTime);
			poorMinute = Math.round(poorMinute*100f/totalSleepTime);
			goodMinute = Math.round(goodMinute*100f/totalSleepTime);
			
			dataset.add(getString(R.string.awake), wakeMinute);
			dataset.add(getString(R.string.poor), poorMinute);
			dataset.add(getString(R.string.good), goodMinute);
		
		}
		return dataset;
	}
	
	/**
	 * Builds a renderer for the chart data.
	 * 
	 * @param colors the series colors
	 * @return the renderer
	 */
	public DefaultRenderer getRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setLabelsTextSize(25);
		renderer.setShowLegend(false);
		renderer.setMargins(new int[] { 10, 20, 10, 10}); //the chart layout
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(false);
		renderer.setDisplayValues(true);
		renderer.setDisplayValuesColor(Color.BLACK);
		
		
		// Side effect: fills the current page's title views, relying on sleepData and selectDate
		// already being set for this page.
		setChartTitle();
		
		// One series renderer per color, in order, matching the awake, poor, good slice order from
		// getDataset.
		for (int color : colors) {
		    SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
			    
		
		return renderer;
	}
    
	public void setChartTitle() {		
		titleView.setText(getString(R.string.sleep_quality,selectDate));		
		
		String sleepTime = getString(R.string.no_data);
		
		// getSleepSecond is -1 only when sleepData is null, so the subtitle shows the no-data text
		// in that case.
		if(getSleepSecond()!=-1){
			sleepTime = DateUtil.formatTimeFromSecond(getSleepSecond());
		}
		subTitleView.setText(getString(R.string.sleep_time, sleepTime));
	}
	

	/**
	 * Same text that setChartTitle shows, joined into one string with a newline between title and
	 * sleep time.
	 */
	public String getChartTitle() {
		StringBuffer title = new StringBuffer();
		title.append(getString(R.string.sleep_quality,selectDate));
				
		title.append("\n");

		String sleepTime = getString(R.string.no_data);
		
		if(getSleepSecond()!=-1){
			sleepTime = DateUtil.formatTimeFromSecond(getSleepSecond());
		}
		title.append(getString(R.string.sleep_time, sleepTime));
		return title.toString();
	}
	
	
	
	public int getSleepSecond(){
		// Checks null itself rather than scaling getSleepMinute, so the marker stays -1 and not
		// -60.
		return sleepData==null ? -1 : getSleepMinute()*60;
	}
	
	public int getSleepMinute(){
		return sleepData==null ? -1 : sleepData.getBadMinute()+sleepData.getGoodMinute()+sleepData.getWakeMinute();
	}
	
	/**
	 * Dereferences sleepData without a null check, so it needs data for the date; it formats the
	 * start and end second fields as a date-time range.
	 */
	public String getChartTitle_nouse() {
		StringBuffer title = new StringBuffer();
		title.append(getString(R.string.sleep_quality));
				
		title.append("(");
		
		title.append(DateUtil.getDateTimeStringFromSecondOverY2k(sleepData.getStartSleepSecond()));
		title.append("~");		
		title.append(DateUtil.getDateTimeStringFromSecondOverY2k(sleepData.getEndSleepSecond()));

		title.append(")");
		return title.toString();
	}
	


	/**
	 * Returns the Database Helper
	 */
	private DatabaseHelper getHelper() {
	    // Fetched lazily and cached, so the manager is asked once per activity and onDestroy
	    // releases only what was taken.
	    if (databaseHelper == null) {
	    	databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);        
	    }
	    return databaseHelper;
	}  
    
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {

			Log.i("Fling", "Fling Happened!");
			// Horizontal travel over 50 pixels either way counts; velocity is ignored and every
			// fling is reported as consumed.
			if ((e1.getX() - e2.getX()) > 50) {
				// 从右向左滑动（左移）
				flipper.setInAnimation(AnimationUtils.loadAnimation(
						SleepHistoryActivity.this, R.anim.push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(
						SleepHistoryActivity.this, R.anim.push_left_out));

				// A leftward swipe advances a day; a page is appended only when the last page is
				// shown, otherwise the already built next page is reused.
				selectDate = DateUtil.addDay(selectDate, 1);
				
				if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
					flipper.addView(getFlipperView(selectDate), matchLayoutParams);
				}

				flipper.showNext();
			} else if ((e1.getX() - e2.getX()) < -50) {
				// 从左向右滑动（右移）
				flipper.setInAnimation(AnimationUtils.loadAnimation(
						SleepHistoryActivity.this, R.anim.push_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(
						SleepHistoryActivity.this, R.anim.push_right_out));

				// A rightward swipe goes back a day, inserting a page at the front only when the
				// first page is shown.
				selectDate = DateUtil.addDay(selectDate, -1);

				if (flipper.getDisplayedChild() == 0) {
					flipper.addView(getFlipperView(selectDate),0, matchLayoutParams);
				}
				flipper.showPrevious();
			}

			return true;
		}
	};
   
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes through the detector, which calls gestureListener on a
		// fling.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onStart() {		
		super.onStart();
		// Analytics tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}



	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with getHelper, so the shared helper closes once no screen holds it.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
	
	
}
