/*
 * Shows a user's or guest's stored glucose readings in two tabs: a list built on a background
 * task, and a timeline chart with a trend line and two threshold lines. onCreate queries the
 * readings newest first and keeps the cursor, which is shared with AppManager and the filters.
 * Each reading becomes a point whose x is days relative to an origin just after the newest
 * reading, so recent points sit near zero and older ones are negative. Spinners, the meal toggles
 * and the menu change the period, meal and start-date filters, then rebuild the series. After each
 * rebuild the mean, standard deviation and least-squares trend are recomputed for the visible x
 * window.
 */
package com.brarevia.tdcheck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ListaActivity extends Activity implements OnTabChangeListener, OnMenuItemClickListener, OnTouchListener, OnClickListener, OnItemSelectedListener {

	
	/**
	 * Set only here; the shown code never reads it.
	 */
	boolean primo_avvio = false;
	/**
	 * True until the first Query finishes, so only that task dismisses the loading dialog it
	 * opened.
	 */
	boolean primo_avvio2 = true;
	Cursor cursor;
	public static final String USERNAME = "username";
	public static final String USERNAME_OS = "usernameos";
	public static final String OSPITE = "ospite";
	public static final String LINGUA = "lingua";
	public static final String UNITAMISURA = "unitamisura";
	SQLiteDatabase db;
	int ospite;
	ProgressDialog dlog;
	/**
	 * Set only here; the shown code never reads it.
	 */
	int var_spinner=10;
	AmazingListView lista_misurazioni;
	AmazingListView lista_giorni;


	/**
	 * Mean and standard deviation of the whole cursor, filled in by the Query task.
	 */
	private double[] mStats = { 0, 0 };
	/**
	 * Multiplies every stored integer reading; it stays 1 unless the unit preference is "mol".
	 */
	double conversion_factor=1;
	
	/**
	 * Headroom added above the highest reading when setting the Y axis maximum: 50 by default, 1
	 * in mmol mode.
	 */
	double y_margin = 50;

	/**
	 * Period chart model; the four series added in onCreate must stay in the same order as their
	 * renderers and the chart type array.
	 */
	private XYMultipleSeriesDataset mPeriodDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mPeriodRenderer = new XYMultipleSeriesRenderer();

	private XYSeries mTimelineScatterSeries = new XYSeries("Misure");
	/**
	 * Each of the trend, hyper and hypo series always holds exactly two points, the ends of a
	 * horizontal or sloped segment.
	 */
	private XYSeries mMainRegressionSeries = new XYSeries("Trend");
	private XYSeries mMainIperGlicSeries = new XYSeries("IperGlic");
	private XYSeries mMainIpoGlicSeries = new XYSeries("IpoGlic");

	private XYSeriesRenderer mMainScatterRenderer = new XYSeriesRenderer();
	private XYSeriesRenderer mMainRegressionRenderer = new XYSeriesRenderer();
	private XYSeriesRenderer mMainIperGlicRenderer = new XYSeriesRenderer();
	private XYSeriesRenderer mMainIpoGlicRenderer = new XYSeriesRenderer();
	
	private GraphicalView mPeriodChartView;
	Spinner spinnerPeriod;
	AppManager AM;
	
	/**
	 * 0 for the list tab, 1 for the period tab, 2 for "Tab3"; the menu code reads it to decide
	 * whether any menu appears.
	 */
	int miCurrentGraph;
	int miMenuRes;
	

	/**
	 * Daily chart model: x is hour of day plus minutes/60, so a reading at 14:30 plots at 14.5.
	 */
	private XYMultipleSeriesDataset mDailyDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mDailyRenderer = new XYMultipleSeriesRenderer();

	private XYSeries mDailyScatterSeries = new XYSeries("Misure");
	private XYSeries mDailyAverageSeries = new XYSeries("Trend");
	private XYSeries mDailyIperGlicSeries = new XYSeries("IperGlic");
	private XYSeries mDailyIpoGlicSeries = new XYSeries("IpoGlic");

	private XYSeriesRenderer mDailyScatterRenderer = new XYSeriesRenderer();
	private XYSeriesRenderer mDailyAverageRenderer = new XYSeriesRenderer();
	private XYSeriesRenderer mDailyIperGlicRenderer = new XYSeriesRenderer();
	private XYSeriesRenderer mDailyIpoGlicRenderer = new XYSeriesRenderer();

	private GraphicalView mDailyChartView;

	/**
	 * Shown in the media and devst views, and overwritten by whichever statistics routine ran
	 * last.
	 */
	private double media = 0, devst = 0;
	
	/**
	 * Start-date filter; the month is zero-based like Calendar.MONTH, as Calendar.set and
	 * DatePicker.init both expect.
	 */
	private int mYearFrom = 1970;
	private int mMonthFrom = 1;
	private int mDayFrom = 1;
	/**
	 * mPeriod 0 keeps every time slot, any other value keeps only readings whose AppManager slot
	 * matches; mPastoFilter -1 keeps all meals, 1 or 2 must equal column 9.
	 */
	private int mPeriod = 0, mPastoFilter = -1;

	ProgressBar pb;
	
	String welcome_name="";
	
	String lingua="";
	
	SharedPreferences prefs;
	
	int mode=NONE;
	
	boolean stopThread=false;

	static final int NONE = 0;
	static final int ONE_FINGER_DRAG = 1;
	static final int TWO_FINGERS_DRAG = 2;
	/**
	 * Visible x window last set by UpdateTimelineChart; both stay 0 until that method first runs.
	 */
	double currentMinXVal, currentMaxXVal;
	
	float distBetweenFingers;
	PointF firstFinger;

	/**
	 * Current window moved by zoom and scroll, kept inside absMinX..absMaxX.
	 */
	double minX, maxX;
	double absMaxX;
	double absMinX;
	
	// timeline x: start value
	long mlOriginMillis;
	
	// time interval used for labels
	static final double DAY_INTERVAL=1;
	
	// max number of labels to display
	static final int MAX_X_LABELS=4;
	
	/**
	 * Parallel lists in cursor order (newest first, so x descending), which
	 * getStatisticsAndRegression relies on when it scans for its window.
	 */
	List<Double> timelineXList;
	List<Double> timelineValList;

	Spinner spinnerTimelineSpanFilter;

	/**
	 * Builds the whole screen in one pass: reads preferences, queries readings, fills and styles
	 * the period chart, prepares the daily renderer, sets up tabs and starts the list task.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AppManager is given this activity and later the cursor, so other components can reach
		// both.
		AM=AppManager.getInstance();
		
		AM.setActivity(this);
		
		prefs = AM.getPreferences();

		// Setting to no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_lista);
				
		ImageView IVback=(ImageView)findViewById(R.id.IVback);
		IVback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// FINISCO L'ATTIVITA
				finish();			
			}
		});

		spinnerPeriod = (Spinner) findViewById(R.id.SPfascia);
		spinnerPeriod.setOnItemSelectedListener(this);
		
		spinnerTimelineSpanFilter = (Spinner) findViewById(R.id.SPFiltroTimeline);
		spinnerTimelineSpanFilter.setOnItemSelectedListener(this);
		
		LinearLayout LLprepasto=(LinearLayout)findViewById(R.id.LL_diario_tab3_prepasto);
		LLprepasto.setOnClickListener(this);
		CheckBox CBprepasto=(CheckBox)findViewById(R.id.CB_diario_tab3_prepasto);
		CBprepasto.setClickable(false);
		
		LinearLayout LLpostpasto=(LinearLayout)findViewById(R.id.LL_diario_tab3_postpasto);
		LLpostpasto.setOnClickListener(this);
		CheckBox CBpostpasto=(CheckBox)findViewById(R.id.CB_diario_tab3_postpasto);
		CBpostpasto.setClickable(false);
		
		// Setto il corretto valore di Y margin di partenza.
		
		if(prefs.getString(UNITAMISURA, "mg").equals("mol")){
			// Stiamo in mmol.
			TextView tmp=(TextView)findViewById(R.id.TVAxisLabelX);
			tmp.setText("mmol/L");
			// Every value read with getInt(2) is scaled by this factor to match the mmol/L axis
			// label.
			conversion_factor=0.05555555555;
			y_margin=1;
		}
		
		ospite = prefs.getInt(OSPITE, 1);
		
		// ospite 0 means a named user; the name is used below to select only that user's rows.
		if(ospite==0){
			welcome_name= prefs.getString(USERNAME, "");
		}
		
		MioDB mioDB = new MioDB(this);
		db=mioDB.getReadableDatabase();
		
		if(ospite==0){
			// Seleziono tutti i valori dell'utente diabetico
			cursor = db.query("misurazioni", null, "username = ?", new String[]{welcome_name}, null, null, "data DESC", AM.getQueryLimit());
			
			AM.setCursor(cursor);
			
		} else {
			// Guest mode selects rows marked "ospite" instead of filtering by username.
			cursor = db.query("misurazioni", null, "modo = ?", new String[]{"ospite"}, null, null, "data DESC", AM.getQueryLimit());

			// imposto il cursore attuale del misuratore
			AM.setCursor(cursor);
		}

		// Progress bar for the listview creation
		pb=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
		pb.setMax(100);
		pb.setProgress(0);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 20);
		FrameLayout listFrame=(FrameLayout)findViewById(R.id.listframe);
		// Added at index 0 so createListView.onPostExecute can remove it with removeViewAt(0) once
		// the list is ready.
		listFrame.addView(pb,0,params);
        
        
		// Periodo Overview
		timelineXList = new ArrayList<Double>();
		timelineValList = new ArrayList<Double>();

		absMinX = 0;
		absMaxX = 0;
				
		double timelineMaxVal = 0, val, x;
		long millis;

		// With no rows every list stays empty and all statistics fall back to zeros.
		if (cursor.getCount() > 0) {
			// Read first for the calculation of maxX
			cursor.moveToFirst();
			val = conversion_factor*cursor.getInt(2);
			timelineMaxVal = val;

			millis = cursor.getLong(4);
			// Fixes the x origin from the first row, i.e. the newest reading, before any x is
			// computed.
			SetDayZero(millis);
			
			// Milliseconds to days: a reading 36 hours before the origin gives x = -1.5.
			x = ((double) (millis - mlOriginMillis)) / (1000 * 60 * 60 * 24);
			mTimelineScatterSeries.add(x, val);
			timelineValList.add(val);
			timelineXList.add(x);

			absMinX = x;

			cursor.moveToNext();

			while (!cursor.isAfterLast()) {
				millis = cursor.getLong(4);
				x = ((double) (millis - mlOriginMillis)) / (1000 * 60 * 60 * 24);
				val = conversion_factor*cursor.getInt(2);
				if (val > timelineMaxVal) {
					timelineMaxVal = val;
				}
				mTimelineScatterSeries.add(x, val);

				timelineValList.add(val);
				timelineXList.add(x);
				if (x < absMinX) {
					// Half a day is subtracted so the oldest point is not drawn on the chart's
					// edge.
					absMinX = (x - 0.5);
				}
				cursor.moveToNext();
			}
		}
		
		// Forces the left bound to be at least 30 days back, so the initial -30..0 window always
		// lies inside absMinX..absMaxX.
		if((-30)<absMinX){
			absMinX=(-30);
		}
		
		// Returns {mean, std, intercept, slope} over readings with -30 < x <= 0.
		double[] regression=getStatisticsAndRegression(timelineXList, timelineValList, -30.0, 0.0);
		media = regression[0];
		devst = regression[1];
		
		// The trend segment is drawn from -27 to -3, 10 percent inside each end of the initial
		// window, matching the margin that UpdateStatisticsAndRegression uses.
		mMainRegressionSeries.add(-27, regression[2]+regression[3]*(-27.0));
		mMainRegressionSeries.add(-3, regression[2]+regression[3]*(-3.0));
		
		// Threshold preferences are stored as strings and parsed each time a threshold line is
		// drawn.
		mMainIperGlicSeries.add(-27,Double.valueOf(prefs.getString("sogliaiperglicemia", "")));
		mMainIperGlicSeries.add(-3,Double.valueOf(prefs.getString("sogliaiperglicemia", "")));
		
		mMainIpoGlicSeries.add(-27,Double.valueOf(prefs.getString("sogliaipoglicemia", "")));
		mMainIpoGlicSeries.add(-3,Double.valueOf(prefs.getString("sogliaipoglicemia", "")));
		
		mPeriodDataset.addSeries(mTimelineScatterSeries);
		mPeriodDataset.addSeries(mMainRegressionSeries);
		mPeriodDataset.addSeries(mMainIperGlicSeries);
		mPeriodDataset.addSeries(mMainIpoGlicSeries);
		
		TextView tv = (TextView) findViewById(R.id.media);
		tv.setText(String.format("%.1f", media));

		tv = (TextView) findViewById(R.id.devst);
		tv.setText(String.format("%.1f", devst));

		// -30.0: initial min X value
		// 0.0: initial max X value

		mPeriodRenderer.setBackgroundColor(0xffeeeeee);
		mPeriodRenderer.setApplyBackgroundColor(true);

		mPeriodRenderer.setMarginsColor(Color.WHITE);

		mPeriodRenderer.setXAxisMin(-30.0);
		mPeriodRenderer.setXAxisMax(0);

		mPeriodRenderer.setYAxisMin(0);
		// Both charts use the highest reading over all rows plus y_margin, so the scale does not
		// change when filters hide points.
		mPeriodRenderer.setYAxisMax(timelineMaxVal + y_margin);

		minX = -30.0;
		maxX = 0;

		mPeriodRenderer.setAxesColor(Color.GRAY);
		mPeriodRenderer.setLabelsColor(Color.BLACK);

		mPeriodRenderer.setXLabelsColor(Color.DKGRAY);
		mPeriodRenderer.setYLabelsColor(0, Color.DKGRAY);
		mPeriodRenderer.setYLabelsAlign(Align.RIGHT);
		// Disables automatic labels; SetXLabels supplies date text labels instead.
		mPeriodRenderer.setXLabels(0);
		
		SetXLabels(minX, maxX);
		

		mPeriodRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.chart_axis_title_size));
		mPeriodRenderer.setChartTitleTextSize(getResources().getDimension(R.dimen.chart_title_size));
		mPeriodRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.chart_label_size));
		mPeriodRenderer.setPointSize(getResources().getDimension(R.dimen.chart_point_size));
		mPeriodRenderer.setMargins(new int[] { (int) getResources().getDimension(R.dimen.chart_top_margin), // top
				(int) getResources().getDimension(R.dimen.chart_left_margin), // left
				(int) getResources().getDimension(R.dimen.chart_bottom_margin), // bottom
				(int) getResources().getDimension(R.dimen.chart_right_margin) }); // right

		mPeriodRenderer.setShowGridX(true);
		mPeriodRenderer.setGridColor(Color.LTGRAY);
		mMainScatterRenderer.setColor(getResources().getColor(R.color.banner_orange));
		mMainScatterRenderer.setPointStyle(PointStyle.CIRCLE);
		mMainScatterRenderer.setFillPoints(true);

		mMainRegressionRenderer.setColor(getResources().getColor(R.color.banner_orange));
		mMainRegressionRenderer.setPointStyle(PointStyle.POINT);
		mMainRegressionRenderer.setLineWidth(6);
		
		mMainIperGlicRenderer.setColor(Color.RED);
		mMainIperGlicRenderer.setPointStyle(PointStyle.POINT);
		mMainIperGlicRenderer.setLineWidth(6);
		
		mMainIpoGlicRenderer.setColor(Color.RED);
		mMainIpoGlicRenderer.setPointStyle(PointStyle.POINT);
		mMainIpoGlicRenderer.setLineWidth(6);
		

		mPeriodRenderer.addSeriesRenderer(mMainScatterRenderer);
		mPeriodRenderer.addSeriesRenderer(mMainRegressionRenderer);
		mPeriodRenderer.addSeriesRenderer(mMainIperGlicRenderer);
		mPeriodRenderer.addSeriesRenderer(mMainIpoGlicRenderer);
		mPeriodRenderer.setShowLegend(false);
		
		// The type array lines up by index with the dataset series: one scatter, then three lines.
		mPeriodChartView = ChartFactory.getCombinedXYChartView(this, mPeriodDataset, mPeriodRenderer, new String[] { "Scatter", "Line", "Line", "Line"});

		// Touches on the chart go to onTouch, which consumes them; built-in zoom and pan are
		// switched off just below.
		mPeriodChartView.setOnTouchListener(this);

		mPeriodRenderer.setZoomEnabled(false);
		mPeriodRenderer.setPanEnabled(false);

		LinearLayout layout = (LinearLayout) findViewById(R.id.tab2);
		layout.addView(mPeriodChartView, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));

		mPeriodChartView.repaint();

		// ////////////////////////////////////

		mDailyRenderer.setBackgroundColor(0xffeeeeee);
		mDailyRenderer.setApplyBackgroundColor(true);

		mDailyRenderer.setMarginsColor(Color.WHITE);

		// Half an hour of padding each side keeps points at 0:00 and 24:00 off the axis edges.
		mDailyRenderer.setXAxisMin(-0.5);
		mDailyRenderer.setXAxisMax(24.5);
		mDailyRenderer.setYAxisMin(0);
		mDailyRenderer.setYAxisMax(timelineMaxVal + y_margin);

		mDailyRenderer.setAxesColor(Color.GRAY);
		mDailyRenderer.setLabelsColor(Color.BLACK);

		mDailyRenderer.setXLabelsColor(Color.DKGRAY);
		mDailyRenderer.setYLabelsColor(0, Color.DKGRAY);
		mDailyRenderer.setYLabelsAlign(Align.RIGHT);
		mDailyRenderer.setXLabels(0);

		mDailyRenderer.setXTitle(getResources().getString(R.string.diario_labelXaxis));
		// Hour labels every 3 hours
		for (int hour = 0; hour <= 24; hour += 3) {
			mDailyRenderer.addXTextLabel(hour, Integer.toString(hour));
		}

		mDailyRenderer.setZoomEnabled(false);
		mDailyRenderer.setZoomEnabled(false, false);
		
		mDailyRenderer.setPanEnabled(false);

		mDailyRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.chart_axis_title_size));
		mDailyRenderer.setChartTitleTextSize(getResources().getDimension(R.dimen.chart_title_size));
		mDailyRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.chart_label_size));
		mDailyRenderer.setPointSize(getResources().getDimension(R.dimen.chart_point_size));
		mDailyRenderer.setMargins(new int[] { (int) getResources().getDimension(R.dimen.chart_top_margin), // top
				(int) getResources().getDimension(R.dimen.chart_left_margin), // left
				(int) getResources().getDimension(R.dimen.chart_bottom_margin), // bottom
				(int) getResources().getDimension(R.dimen.chart_right_margin) }); // right

		mDailyRenderer.setShowGridX(true);
		mDailyRenderer.setGridColor(Color.LTGRAY);
		mDailyScatterRenderer.setColor(getResources().getColor(R.color.banner_orange));
		mDailyScatterRenderer.setPointStyle(PointStyle.CIRCLE);
		mDailyScatterRenderer.setFillPoints(true);

		// The average renderer is transparent and is never added to mDailyRenderer in the shown
		// code.
		mDailyAverageRenderer.setColor(Color.TRANSPARENT);
		mDailyAverageRenderer.setPointStyle(PointStyle.POINT);
		mDailyAverageRenderer.setLineWidth(1);

		mDailyRenderer.setShowLegend(false);
		
		if(cursor.getCount()>0){
			// The last row is the oldest reading, so the start-date filter initially includes
			// every reading.
			cursor.moveToLast();
			millis=cursor.getLong(4);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millis);
			
			mYearFrom=calendar.get(Calendar.YEAR);
			mMonthFrom=calendar.get(Calendar.MONTH);
			mDayFrom=calendar.get(Calendar.DATE);
		} else {
			// With no readings the filter starts from today.
			Calendar calendar = Calendar.getInstance();
			
			mYearFrom=calendar.get(Calendar.YEAR);
			mMonthFrom=calendar.get(Calendar.MONTH);
			mDayFrom=calendar.get(Calendar.DATE);
		}
		
		// Setto inizialmente il tab 1, quello della lista.
		TabHost th = (TabHost) findViewById(R.id.tabhost);
		th.setup();
		TabHost.TabSpec spec = th.newTabSpec("Tab1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(null, getResources().getDrawable(R.drawable.diariolisttab));

		TabHost.TabSpec spec2 = th.newTabSpec("Tab2");
		spec2.setContent(R.id.tab2);
		spec2.setIndicator(null, getResources().getDrawable(R.drawable.diariograph1tab));

		th.addTab(spec);
		th.addTab(spec2);

		th.setOnTabChangedListener(this);

		// imposto il menu iniziale
		miMenuRes = R.menu.listamisurazioni_menu;
		// The list tab is shown first, so no options menu is offered at start.
		miCurrentGraph = 0;
		
		new createListView().execute(this);
	}// FINE ONCREATE

    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(cursor!=null){
			cursor.close();
		}
		if(cursor!=null){
			db.close();
		}
	}
	
	/**
	 * Builds the day list and its adapter off the UI thread, then swaps it into listframe in place
	 * of the progress bar.
	 */
	public class createListView extends AsyncTask<Activity, Void, Void> {

		@Override
		protected Void doInBackground(Activity... activities) {
			
			lista_giorni=new AmazingListView(activities[0]);
			
			ListaGiorniAdapter adapter;
			// The filters read the same cursor on the UI thread meanwhile.
			synchronized (cursor) {
				adapter = new ListaGiorniAdapter(cursor,activities[0]);
			}
			
			View header=LayoutInflater.from(activities[0]).inflate(R.layout.item_giorno_header, lista_giorni, false);
	    	lista_giorni.setPinnedHeaderView(header);
			
			lista_giorni.setAdapter(adapter);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void value) {

			LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	    	FrameLayout listframe=(FrameLayout)findViewById(R.id.listframe);
	    	// Index 0 holds the progress bar added in onCreate; the list takes its slot.
	    	listframe.removeViewAt(0);
	    	listframe.addView(lista_giorni,0,lp);			

			
		}
	}
	
	/**
	 * Re-runs the reading query without the row limit, publishes the new cursor to AppManager and
	 * stores whole-set statistics in mStats, with a loading dialog shown first.
	 */
	public class Query extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
			mostraDialog();
		}

		@Override
		protected Void doInBackground(Integer... var) {
			if(ospite==0){
				// Seleziono tutti i valori dell'utente diabetico
				cursor = db.query("misurazioni", null, "username = ?", new String[]{welcome_name}, null, null, "data DESC");
				
				//imposto il cursore attuale del misuratore
				AM.setCursor(cursor);

				mStats = getStatistics(cursor);
			} else {
				// Seleziono tutti i valori dell'ospite
				cursor = db.query("misurazioni", null, "modo = ?", new String[]{"ospite"}, null, null, "data DESC");
				
				//imposto il cursore attuale del misuratore
				AM.setCursor(cursor);

				mStats = getStatistics(cursor);
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void value) {
			if(primo_avvio2){
				primo_avvio2=false;
				dlog.dismiss();
			}
		}

	}

	/**
	 * Keeps the dialog in dlog so Query.onPostExecute can dismiss it.
	 */
	public void mostraDialog() {
		dlog = ProgressDialog.show(ListaActivity.this, "", getResources().getString(R.string.diario_caricamento));
	}

	/**
	 * Population mean and standard deviation (dividing by n) of every cursor row, scaled by
	 * conversion_factor; readings 4 and 6 give {5, 1}, and an empty cursor gives {0, 0}.
	 */
	public double[] getStatistics(Cursor dataCur) {
		double[] ret = { 0, 0 };
		List<Double> vals = new ArrayList<Double>();
		dataCur.moveToFirst();
		if (dataCur.getCount() < 1)
			return ret;

		while (!dataCur.isAfterLast()) {
			vals.add(conversion_factor*dataCur.getInt(2));
			dataCur.moveToNext();
		}
		double mean = 0;
		double std = 0;

		for (int i = 0; i < vals.size(); i++) {
			mean += vals.get(i);
		}
		mean /= vals.size();
		for (int i = 0; i < vals.size(); i++) {
			std += ((vals.get(i)) - mean) * ((vals.get(i)) - mean);
		}
		std /= vals.size();
		std = Math.sqrt(std);

		ret[0] = mean;
		ret[1] = std;
		return ret;
	}

	@Override
	public void onTabChanged(String tabId) {
		if ("Tab1".equals(tabId)) {
			
			miMenuRes = R.menu.listamisurazioni_menu;
			
			miCurrentGraph = 0;
		}

		if ("Tab2".equals(tabId)) {
			miMenuRes = R.menu.graficoperiodo_menu;
		}

		if ("Tab3".equals(tabId)) {
			miMenuRes = R.menu.graficogiorno_menu;
		}

		if ("Tab2".equals(tabId)) {
			miCurrentGraph = 1;
		}
		if ("Tab3".equals(tabId)) {
			miCurrentGraph = 2;
		}
	}

	/**
	 * Least-squares line over the points with xStart < x <= xEnd, assuming xSeries is sorted
	 * descending. index1 skips points newer than xEnd; index2 stops at the first point at or
	 * before xStart. Example, window -30..0 with points (-1,100), (-2,120), (-40,90): the range
	 * holds the first two, xMean -1.5, yMean 110, std 10, slope -20, intercept 80, so the line
	 * passes through both points. A single point returns its value as the mean whatever the
	 * window.
	 */
	public double[] getStatisticsAndRegression(List<Double> xSeries, List<Double> ySeries, double xStart, double xEnd) {
		if (xSeries.size() == 0) {
			return new double[] { 0, 0, 0, 0 };
		}
		if (xSeries.size() == 1) {
			return new double[] { ySeries.get(0), 0, 0, 0 };
		}
		int index1 = 0;
		while ((xSeries.get(index1)) > xEnd) {
			index1++;
			// Every point is newer than xEnd, so the window is empty.
			if (index1 == xSeries.size()) {
				return new double[] { 0, 0, 0, 0 };
			}
		}
		int index2 = index1;
		while ((xSeries.get(index2)) > xStart) {
			index2++;
			if (index2 == xSeries.size()) {
				break;
			}
		}
		// No point falls inside the window.
		if (index1 == index2) {
			return new double[] { 0, 0, 0, 0 };
		}
		double xMean = 0, yMean = 0;
		int count = 0;
		for (int i = index1; i < index2; i++) {
			try {
				xMean += xSeries.get(i);
				yMean += ySeries.get(i);
			} catch (Exception e) {
				System.out.print(e);
			}
			count++;
		}
		if (count != 0) {
			xMean /= count;
			yMean /= count;
		} else {
			xMean = yMean = 0;
		}
		double std = 0;
		for (int i = index1; i < index2; i++) {
			std += ((ySeries.get(i)) - yMean) * ((ySeries.get(i)) - yMean);
		}
		// Population standard deviation of y inside the window.
		std /= count;
		std = Math.sqrt(std);
		double b = 0, den = 0;
		for (int i = index1; i < index2; i++) {
			den += ((xSeries.get(i)) - xMean) * ((xSeries.get(i)) - xMean);
			b += ((xSeries.get(i)) - xMean) * ((ySeries.get(i)) - yMean);
		}
		// Slope = covariance over x variance; intercept below makes the line pass through (xMean,
		// yMean).
		b /= den;
		double a = yMean - b * xMean;
		return new double[] { yMean, std, a, b };
	}

	// TODO: Perché questa seconda funzione? Quale delle due usare?
	public double[] getStatistics(List<Double> vals) {
		double mean = 0, std = 0;
		int i, j;
		for (i = 0; i < vals.size(); i++) {
			mean += vals.get(i);
		}
		if (i != 0) {
			mean /= i;
		}
		for (j = 0; j < vals.size(); j++) {
			std += ((vals.get(j)) - mean) * ((vals.get(j)) - mean);
		}

		if (j != 0) {
			std /= j;
			std = Math.sqrt(std);
		}
		return new double[] { mean, std };

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if ((miCurrentGraph==0) || (miCurrentGraph==1)) {
			return false;
		}
		
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.removeGroup(0);

		MenuInflater mi = getMenuInflater();
		mi.inflate(miMenuRes, menu);
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setOnMenuItemClickListener(this);
		}
		return true;
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {

		if ((miCurrentGraph==0) || (miCurrentGraph==1)) {
			return true;
		}
		
		switch (item.getItemId()) {

		case R.id.diario_datefrom: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.diario_datefrom);
			DatePicker dp = new DatePicker(this);
			// The month passed here is zero-based, the same as mMonthFrom.
			dp.init(mYearFrom, mMonthFrom, mDayFrom, null);
			builder.setView(dp);

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});

			builder.show();

		}
			break;
		case R.id.diario_alldata: {
			showAllDailyGraphData();
		}
			break;
		}
		return true;
	}

	/**
	 * Moves the start date back to the oldest reading's day and rebuilds the daily chart; it reads
	 * the last row, so the cursor must not be empty.
	 */
	private void showAllDailyGraphData() {

		cursor.moveToLast();
		long millis = cursor.getLong(4);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);

		mYearFrom = calendar.get(Calendar.YEAR);
		mMonthFrom = calendar.get(Calendar.MONTH);
		mDayFrom = calendar.get(Calendar.DATE);

		updateDailyChart();

		mDailyChartView.repaint();

	}

	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {

		if (spinner.getId() == R.id.SPfascia) {

			mPeriod = position;
			updateTimelineChartScatterSeries();
		} else if (spinner.getId() == R.id.SPFiltroTimeline) {

			switch (position) {
			case 0: {
				// Each span ends one day past the origin; for example position 1 shows -15..1.
				UpdateTimelineChart(-31.0, 1.0);
				break;
			}
			case 1: {
				UpdateTimelineChart(-15.0, 1.0);
				break;
			}
			case 2: {
				UpdateTimelineChart(-8.0, 1.0);
				break;
			}
			case 3: {
				// Whole history: seven days of padding on each side, starting from the oldest
				// point.
				UpdateTimelineChart(absMinX - 7, 7.0);
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	
	/**
	 * Turns an x value back into a date label "d Mon" with the year on a second line; for example
	 * x = -2 gives the date two days before the origin. The split assumes the formatted date has
	 * three space-separated parts.
	 */
	public String GetLabelFromDay(double x) {
		Date mDate = new Date(mlOriginMillis + (long) (x * 1000 * 60 * 60 * 24));
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

		String dateString = sdf.format(mDate);

		String mArr[] = dateString.split(" ");

		// Capitalize month symbols
		return mArr[0] + " " + Character.toUpperCase(mArr[1].charAt(0)) + mArr[1].substring(1) + "\n" + mArr[2];

	}

	
	// Define zero as the start of the day following the given measurement time.
	private void SetDayZero(long time) {

		// Formatting and parsing back with a date-only pattern drops the time of day, leaving
		// local midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
		// Adding one day first makes the origin the midnight after the given time, so a reading at
		// 15:00 gets x = -0.375.
		Date date = new Date(time + 1000 * 60 * 60 * 24);
		String strDate = sdf.format(date);
		try {
			date = sdf.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If parsing fails, date still holds time plus one day, time of day included.
		mlOriginMillis = date.getTime();

	}

	/**
	 * Scales the window around its centre: minX -30, maxX 0, factor 0.5 gives -22.5..-7.5. A
	 * result under two days is rejected, and each end is clamped to the absolute bounds on its
	 * own.
	 */
	private void zoom(float factor) {
		float xRange = (float) (maxX - minX);
		float centerX = (float) maxX - xRange / 2;
		float xLow = centerX - xRange * factor / 2;
		float xHigh = centerX + xRange * factor / 2;
		// minimum range of 2 days
		if (xHigh - xLow < 2) {
			return;
		}
		if (xLow < absMinX) {
			minX = absMinX;
		} else {
			minX = xLow;
		}
		if (xHigh > absMaxX) {
			maxX = absMaxX;
		} else {
			maxX = xHigh;
		}
	}

	/**
	 * Pixel distance becomes days via range/width: a 30-day window on a 600 px chart moves 5 days
	 * for 100 px. Clamping shifts the window back and keeps its width.
	 */
	private void scroll(float distance) {
		float xRange = (float) (maxX - minX);
		distance *= (xRange / mPeriodChartView.getWidth());
		minX = (float) (minX + distance);
		maxX = (float) (maxX + distance);
		if (minX < absMinX) {
			minX = absMinX;
			maxX = absMinX + xRange;
		} else if (maxX > absMaxX) {
			maxX = absMaxX;
			minX = absMaxX - xRange;
		}

	}

	/**
	 * Distance between the first two pointers; the event must carry at least two.
	 */
	private float spacing(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Label spacing in days is floor(range/4)+1. For -31..1: range 32 gives 9, so labels are
	 * placed from 0 down to 9*(int)(-31/9) = -27, at 0, -9, -18 and -27. The int casts truncate
	 * toward zero.
	 */
	private void SetXLabels(double minX, double maxX) {
		mPeriodRenderer.clearXTextLabels();
		
		double mDayInterval=((int)((maxX-minX)/MAX_X_LABELS)+1)*DAY_INTERVAL;
		
		// labels are placed on multiples of the interval
		double limit=mDayInterval*(int)(maxX/mDayInterval);
		while (limit >= (mDayInterval*(int)(minX/mDayInterval))) {
			double x = limit;
			mPeriodRenderer.addXTextLabel(x, GetLabelFromDay(x));
			limit-=mDayInterval;
		}
	}

	/**
	 * Recomputes the statistics for the window and redraws the trend and threshold segments 10
	 * percent inside it; for -31..1 the ends are -27.8 and -2.2.
	 */
	private void UpdateStatisticsAndRegression(double minX, double maxX) {

		double[] regression = getStatisticsAndRegression(timelineXList, timelineValList, minX, maxX);

		media = regression[0];
		devst = regression[1];

		double minXminusMargin = minX, maxXminusMargin = maxX;
		double marginBetweenIntersections = (maxXminusMargin - minXminusMargin) * 0.1;
		double marginLeftStart = minXminusMargin + marginBetweenIntersections;
		double marginRightEnd = maxXminusMargin - marginBetweenIntersections;

		// Index 1 is removed before index 0 so the second removal still finds the first point;
		// both series must hold exactly two points here.
		mMainRegressionSeries.remove(1);
		mMainRegressionSeries.remove(0);
		mMainRegressionSeries.add(marginLeftStart, regression[2] + regression[3] * (marginLeftStart));
		mMainRegressionSeries.add(marginRightEnd, regression[2] + regression[3] * (marginRightEnd));
		
		mMainIperGlicSeries.remove(1);
		mMainIperGlicSeries.remove(0);
		mMainIperGlicSeries.add(marginLeftStart,Double.valueOf(prefs.getString("sogliaiperglicemia", "")));
		mMainIperGlicSeries.add(marginRightEnd,Double.valueOf(prefs.getString("sogliaiperglicemia", "")));
		
		mMainIpoGlicSeries.remove(1);
		mMainIpoGlicSeries.remove(0);
		mMainIpoGlicSeries.add(marginLeftStart,Double.valueOf(prefs.getString("sogliaipoglicemia", "")));
		mMainIpoGlicSeries.add(marginRightEnd,Double.valueOf(prefs.getString("sogliaipoglicemia", "")));

		TextView tv = (TextView) findViewById(R.id.media);
		tv.setText(String.format("%.1f", media));

		tv = (TextView) findViewById(R.id.devst);
		tv.setText(String.format("%.1f", devst));
	}

	/**
	 * Same as UpdateTimelineChart but leaves currentMinXVal/currentMaxXVal unchanged.
	 */
	public void UpdateTimelineChartXSpan(double minX, double maxX) {
		mPeriodRenderer.setXAxisMin(minX);
		mPeriodRenderer.setXAxisMax(maxX);
		
		SetXLabels(minX, maxX);
		
		UpdateStatisticsAndRegression(minX, maxX);
		
		mPeriodChartView.repaint();

	}

	// use mPeriod to filter data.
	public void updateTimelineChartScatterSeries() {
			
		List<Double> vals = new ArrayList<Double>();
		mTimelineScatterSeries.clear();
		timelineXList.clear();
		timelineValList.clear();

		// Locks the same cursor object that createListView reads while it builds its adapter.
		synchronized (cursor) {
		if (cursor.getCount() > 0) {

			double timelineMaxVal = 0, val, x;
			long millis;

			Calendar calendar = Calendar.getInstance();
			// si imposta l'oggetto calendar con la data ricevuta come filtro
			calendar.set(mYearFrom, mMonthFrom, mDayFrom, 0, 0, 0);

			// si estraggono i millisecondi dalla data di cui sopra.
			long millis_filter = calendar.getTimeInMillis();

			// si sposta il cursore alla prima misurazione immessa
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				millis = cursor.getLong(4);
				val = conversion_factor*cursor.getInt(2);
				if (val > timelineMaxVal) {
					timelineMaxVal = val;
				}

				calendar.setTimeInMillis(millis);

				// doppio filtro: si visualizzano solo i dati la cui data sia
				// dopo quella scelta
				// e in base alla fascia del giorno selezionata.

				// primo confronto: se 0 è "live view", se 1 è "alba view"
				// ecc....
				// secondo confronto: la fascia del cursore deve essere maggiore
				// di 0, quindi non in live
				// e infine deve avere una corrispondenza con il mPeriod

				// faccio la stessa cosa con i pasti

				if (((mPeriod == 0) || (mPeriod > 0) && (AM.MillisToFascia(millis) == mPeriod))) {
					if (millis >= millis_filter) {
						if (mPastoFilter == -1 || mPastoFilter == cursor.getInt(9)) {

							x = ((double) (millis - mlOriginMillis)) / (1000 * 60 * 60 * 24);
							mTimelineScatterSeries.add(x, val);

							timelineXList.add(x);
							timelineValList.add(val);

							vals.add(val);
						}
					}
				}
				cursor.moveToNext();
			}

			// Mean and deviation of every filtered reading, regardless of the visible window.
			double[] ret = getStatistics(vals);
			media = ret[0];
			devst = ret[1];

		}
		}

		// Recomputes the statistics over the current window, replacing the media/devst values just
		// set and the text shown.
		UpdateStatisticsAndRegression(currentMinXVal, currentMaxXVal);
		
		mPeriodChartView.repaint();

	}

	/**
	 * Stores the window so later filter changes reuse it, then applies the axis range, labels and
	 * statistics.
	 */
	public void UpdateTimelineChart(double minXVal, double maxXVal) {
		currentMaxXVal = maxXVal;
		currentMinXVal = minXVal;

		mPeriodRenderer.setXAxisMin(minXVal);
		mPeriodRenderer.setXAxisMax(maxXVal);

		SetXLabels(minXVal, maxXVal);
		
		UpdateStatisticsAndRegression(minXVal, maxXVal);

		mPeriodChartView.repaint();
	}

	// creates daily chart from the selected day on; use mPeriod to filter data.
	public void updateDailyChart() {

		List<Double> vals = new ArrayList<Double>();
		
		double timelineMaxVal = 0, xVal, yVal;
		mDailyScatterSeries.clear();
		mTimelineScatterSeries.clear();

		if (cursor.getCount() > 0) {

			Calendar calendar = Calendar.getInstance();
			// si imposta l'oggetto calendar con la data ricevuta come filtro
			calendar.set(mYearFrom, mMonthFrom, mDayFrom, 0, 0, 0);

			// si estraggono i millisecondi dalla data di cui sopra.
			long millis_filter = calendar.getTimeInMillis();

			// si sposta il cursore alla prima misurazione immessa
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				long millis = cursor.getLong(4);
				yVal = conversion_factor*cursor.getInt(2);
				if (yVal > timelineMaxVal) {
					timelineMaxVal = yVal;
				}

				calendar.setTimeInMillis(millis);

				// doppio filtro: si visualizzano solo i dati la cui data sia
				// dopo quella scelta
				// e in base alla fascia del giorno selezionata.


				// primo confronto: se 0 è "live view", se 1 è "alba view"
				// ecc....
				// secondo confronto: la fascia del cursore deve essere maggiore
				// di 0, quindi non in live
				// e infine deve avere una corrispondenza con il mPeriod

				// faccio la stessa cosa con i pasti

				if (((mPeriod == 0) || (mPeriod > 0) && (AM.MillisToFascia(millis) == mPeriod))) {
					if (millis >= millis_filter) {
						if (mPastoFilter == -1 || mPastoFilter == cursor.getInt(9)) {
							// calendar was moved to this reading just above, so these are its
							// local hour and minute.
							xVal = (double) calendar.get(Calendar.HOUR_OF_DAY) + ((double) calendar.get(Calendar.MINUTE)) / 60.0;
							mDailyScatterSeries.add(xVal, yVal);

							xVal = ((double) (millis - mlOriginMillis)) / (1000 * 60 * 60 * 24);
							mTimelineScatterSeries.add(xVal, yVal);

							vals.add(yVal);
						}
					}
				}
				cursor.moveToNext();
			}

			double[] ret = getStatistics(vals);
			media = ret[0];
			devst = ret[1];

		} else {

			// Placeholder at x = -1, left of the -0.5 axis start, so the series is not empty yet
			// shows nothing.
			mDailyScatterSeries.add(-1, 0);

			Calendar calendar = Calendar.getInstance();

			mYearFrom = calendar.get(Calendar.YEAR);
			mMonthFrom = calendar.get(Calendar.MONTH);
			mDayFrom = calendar.get(Calendar.DATE);

		}
		// Replaces the single series instead of adding another on each call.
		if (mDailyDataset.getSeriesCount() > 0) {
			mDailyDataset.removeSeries(0);
		}
		mDailyDataset.addSeries(mDailyScatterSeries);

		mDailyRenderer.removeAllRenderers();
		mDailyRenderer.addSeriesRenderer(mDailyScatterRenderer);
		TextView tv = (TextView) findViewById(R.id.media);
		tv.setText(String.format("%.1f", media));

		tv = (TextView) findViewById(R.id.devst);
		tv.setText(String.format("%.1f", devst));

		// A new view is created on every call from the current dataset and renderer.
		mDailyChartView = ChartFactory.getCombinedXYChartView(this, mDailyDataset, mDailyRenderer, new String[] { "Scatter" });

		mDailyChartView.repaint();
		mPeriodChartView.repaint();
	}

	

	@Override
	public boolean onTouch(View v, MotionEvent event) {

	// Consumes every touch on the period chart.
	return true;
	}


	
	/**
	 * Meal toggles: the row layouts take the clicks because the checkboxes are not clickable.
	 * Selecting one option clears the other, and tapping the selected one clears the filter back
	 * to -1.
	 */
	@Override
	public void onClick(View v) {
		
		CheckBox cb=(CheckBox)findViewById(R.id.CB_diario_tab3_prepasto);
		ImageView iv=(ImageView)findViewById(R.id.IV_diario_tab3_prepasto);
		CheckBox cb2=(CheckBox)findViewById(R.id.CB_diario_tab3_postpasto);
		ImageView iv2=(ImageView)findViewById(R.id.IV_diario_tab3_postpasto);

		switch(v.getId()){
		
		case R.id.LL_diario_tab3_prepasto:
			
			if(cb.isChecked()){
				iv.setImageResource(R.drawable.applegray);
				cb.setChecked(false);
				mPastoFilter=-1;
			}else{
				iv.setImageResource(R.drawable.apple);
				cb.setChecked(true);
				iv2.setImageResource(R.drawable.applecoregray);
				cb2.setChecked(false);
				mPastoFilter=1;
			}
			
			// Refilters at once so the chart and statistics follow the new meal filter.
			updateTimelineChartScatterSeries();
			
			break;
			
		case R.id.LL_diario_tab3_postpasto:
			
			if(cb2.isChecked()){
				iv2.setImageResource(R.drawable.applecoregray);
				cb2.setChecked(false);
				mPastoFilter=-1;
			}else{
				iv2.setImageResource(R.drawable.applecore);
				cb2.setChecked(true);
				iv.setImageResource(R.drawable.applegray);
				cb.setChecked(false);
				mPastoFilter=2;
			}

			updateTimelineChartScatterSeries();
			
			break;
			
		}

	}// FINE ONCLICK
	

	/**
	 * Sets the bar that fills listframe until the list is ready; its range is 0 to 100, as set in
	 * onCreate.
	 */
	public void setProgressBar(int progress){
		pb.setProgress(progress);
	}
	
	
	

}
