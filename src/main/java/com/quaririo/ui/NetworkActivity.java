/*
 * Runs a network quality test through the SIP service and draws it as a line chart with average
 * figures. onResume binds SipService, registers for the RTT report broadcast, rebuilds the chart
 * and starts the worker, and onPause stops the worker before unbinding. The worker thread and the
 * main thread share the isWorking flag, the workThread field and the lists passed through
 * mHandler, while mStatList itself is only read and replaced on the main thread. A run ends when
 * the report broadcast arrives, when the activity pauses, or at once when no service is running,
 * and each of these ends shows the reload button again.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;
import com.quaririo.DialMain;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.service.SipService;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;

import java.util.ArrayList;

import org.pjsip.pjsua.pjsua;

/**
 * Shows a live quality test: a background thread polls pjsua for probe results and rebuilds
 * the list in groups of 50, and the main-thread handler takes it as mStatList and redraws the
 * chart and the averages.
 */
public class NetworkActivity extends Activity {
	private Context mContext;
	private AppPrefs mPrefs;
	
	// Message for chart
	private static final int NETWORK_CHART_UPDATE = 1;
	
	// ActionBar
	// Navigation
	private ImageButton mBtnNaviClose;
	private ImageButton mBtnNaviReload;
	
	// Text View for title
	private TextView m_TitleText;	// Title Text
	
	// Text View for app name
	private TextView m_AppText;		// Header Text
	
	private TextView mTextRTT;
	private TextView mTextLOSS;
	
	// Chart 
	private ArrayList<StatItem> mStatList;
	private ChartView mChart;
	/**
	 * Runs on the main thread. Each message carries a list the worker built fresh, so taking it by
	 * reference shares nothing the worker still changes, and chartUpdate then redraws from it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == NETWORK_CHART_UPDATE) {
				mStatList = (ArrayList<StatItem>) msg.obj;
				chartUpdate();
			}
		}
	};
	
    private Activity mContextToBindTo = this;
    /**
     * Created on the first bind and reused, so unbindService gets the same connection object that
     * bindService registered.
     */
    private ServiceConnection mSipConnection = null;
	
    private static final String THIS_FILE = "NETWORK STAT";
	/**
	 * Registered only between onResume and onPause. When SipService broadcasts RTT_REPORTED, this
	 * ends the run and tells the user the measurement has finished.
	 */
	private BroadcastReceiver rttReportReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.e(THIS_FILE, "RTT REPORT RECV");
			workStop();
			Alert("품질측정이 완료되었습니다.");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = NetworkActivity.this;
		mPrefs = new AppPrefs(this);
		setContentView(R.layout.activity_network);
		
		// navigation
		mBtnNaviClose = (ImageButton) findViewById(R.id.btn_web_navi_close);
		mBtnNaviReload = (ImageButton) findViewById(R.id.btn_web_navi_reload);
		
		mBtnNaviClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The flag is cleared here as well as in onDestroy, before the activity closes.
				DialMain.skipCallview = false;
				NetworkActivity.this.finish();
			}
		});
		
		mBtnNaviReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// workStart ignores the tap while a run is active, and the button is hidden during
				// runs anyway.
				workStart();
			}
		});
		
		mTextRTT = (TextView) findViewById(R.id.text_rtt);
		mTextLOSS = (TextView) findViewById(R.id.text_loss);
		
		mStatList = new ArrayList<StatItem>();
		
		mChart = (ChartView) findViewById(R.id.chart);
		mChart.setVisibility(View.VISIBLE);
		
		// 기본 화면
		StatItem item = new StatItem(0,0,0,"1");
		mStatList.add(item);
	}
	
	@Override
	protected void onDestroy() {
		DialMain.skipCallview = false;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		bindToService();
		// The chart must be built before workStart, because workStart calls chartUpdate, which
		// reads series 0 and 1 and area 0, and LoadStatList adds them.
		LoadStatList();
		workStart();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Stopping first lets the worker see isWorking as false and end before the service and the
		// receiver go away.
		workStop();
		unbindFromService();
		super.onPause();
	}
	
	/**
	 * Shows msg in a dialog titled with the app name, with a close button that only dismisses it.
	 */
	private void Alert(String msg) {
		AlertDialog.Builder alert_dialog = new AlertDialog.Builder(mContext);
		
		alert_dialog.setTitle(mContext.getResources().getString(R.string.app_name));
		alert_dialog.setMessage(msg);
		alert_dialog.setIcon(R.drawable.ic_launcher);
		alert_dialog.setNegativeButton(mContext.getResources().getString(R.string.close),null);
		alert_dialog.show();
	}
	
    /**
     * Binds SipService with auto-create and registers the report receiver. The connection
     * callbacks are empty because the worker reads SipService.currentService statically, not
     * through the binder. Always returns true.
     */
    private boolean bindToService() {

        if (mSipConnection == null) {
            mSipConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                }

                public void onServiceDisconnected(ComponentName arg0) {
                }
            };
        }

        mContextToBindTo.bindService(new Intent(mContextToBindTo, SipService.class), mSipConnection, Context.BIND_AUTO_CREATE);
        
    	registerReceiver(rttReportReceiver, new IntentFilter("com.quaririo.sip.service.RTT_REPORTED"));
        return true;
    }
    
    /**
     * Undoes bindToService. Unregistering a receiver that is not registered throws, so that
     * failure is logged and ignored.
     */
    private void unbindFromService() {
    	if(mSipConnection != null) {
    		mContextToBindTo.unbindService(mSipConnection);
    	}
    	
    	try {
    		unregisterReceiver(rttReportReceiver);
    	} catch(Exception e) {
    		Log.w(THIS_FILE, "Unable to unregisterReceiver", e);
    	}
    	
    }
    
    /**
     * Clears and rebuilds the chart: series 0 is RTT and series 1 is loss, both drawn in the
     * single area 0, and chartUpdate then fills them from mStatList. Axis text sizes are scaled by
     * display density, so 8 becomes 16 px on a density-2 screen.
     */
    private void LoadStatList() {
		
    	// == Chart Update
    	mChart.getSeries().clear();
    	mChart.getAreas().clear();
		
		ChartArea chartAreaRTT = new ChartArea();
		ChartSeries chartSeriesRTT = new ChartSeries(ChartTypes.Line);
		chartSeriesRTT.setLineWidth(5);
		
		ChartSeries chartSeriesLOSS = new ChartSeries(ChartTypes.Line);
		chartSeriesLOSS.setLineWidth(5);
		
		// get the current resources display metrics
		float scale = getResources().getDisplayMetrics().density;
		
		chartAreaRTT.getDefaultXAxis().getScale().setMaximum(1.0);
		chartAreaRTT.getDefaultXAxis().getScale().setMinimum(0.0);
		chartAreaRTT.getDefaultXAxis().getScale().setInterval(1.0);
		chartAreaRTT.getDefaultXAxis().setGridLineColor(Color.BLACK); // set visible color
		// set the maximum value of Y axis
		chartAreaRTT.getDefaultYAxis().getScale().setMaximum(getMaxConsum() + (getMaxConsum() * 0.75));
		chartAreaRTT.getDefaultYAxis().getScale().setMinimum(0.0);
		chartAreaRTT.getDefaultYAxis().setGridLineColor(Color.BLACK); // set visible color
		
		// set parameters of the left axis
		chartAreaRTT.getDefaultYAxis().getLabelPaint().setTextSize(8.0f * scale);
		chartAreaRTT.getDefaultYAxis().getLabelPaint().setColor(Color.BLACK);
		chartAreaRTT.getDefaultYAxis().getTitlePaint().setTextSize(10.0f * scale);
		chartAreaRTT.getDefaultYAxis().setTitle("RTT (ms)");
		chartAreaRTT.getDefaultYAxis().getTitlePaint().setColor(Color.BLACK);
		
		// set parameters of the bottom axis
		chartAreaRTT.getDefaultXAxis().getLabelPaint().setTextSize(8.0f * scale);
		chartAreaRTT.getDefaultXAxis().getLabelPaint().setColor(Color.BLACK);
		chartAreaRTT.getDefaultXAxis().getTitlePaint().setTextSize(10.0f * scale);
		chartAreaRTT.getDefaultXAxis().setTitle("시간 (sec)");
		chartAreaRTT.getDefaultXAxis().getTitlePaint().setColor(Color.BLACK);
		
		chartSeriesRTT.setShowLabel(false);
		chartSeriesLOSS.setShowLabel(false);
		
		// add series to the control and specified area
		mChart.getSeries().add(chartSeriesRTT);
		mChart.getSeries().add(chartSeriesLOSS);
		mChart.getAreas().add(chartAreaRTT);
		
		this.chartUpdate();
		
	}
    
    /**
     * Rebuilds both series from mStatList and writes the averages to the two text views. It needs
     * the series and area that LoadStatList added, and it must run on the main thread.
     */
    private void chartUpdate() {
		
		// add some points with Y values
		ChartSeries seriesRTT = mChart.getSeries().get(0);
		ChartSeries seriesLOSS = mChart.getSeries().get(1);
		ChartArea areaRTT = mChart.getAreas().get(0);
		
		int i = 0;
		int rtt_sum = 0;
		int loss_sum = 0;
		
		seriesRTT.getPoints().clear();
		seriesLOSS.getPoints().clear();
		
		// set the maximum value of X axis
		areaRTT.getDefaultXAxis().getScale().setMaximum((double) (mStatList.size()));
		areaRTT.getDefaultXAxis().getScale().setMinimum(0.0); // for another series in this area with negative values
		areaRTT.getDefaultXAxis().getScale().setInterval(1.0);
		// set the maximum value of Y axis
		areaRTT.getDefaultYAxis().getScale().setMaximum(getMaxConsum() + (getMaxConsum() * 0.75));
		areaRTT.getDefaultYAxis().getScale().setMinimum(0.0); // for another series in this area with negative values
		
		i = 0;
		for (i=0 ; i <mStatList.size() ; i++ ) { 	

			StatItem item = mStatList.get(i);
			// The first group is plotted twice, at x 0 and x 1, so each line starts at the left
			// edge. Three groups give points at 0, 1, 2 and 3.
			if ( i == 0 ) {
				seriesRTT.getPoints().addXY(i, ((double)item.getRTT() / 1000.0)).setAxisLabel(item.getStatDate());
			}
			
			seriesRTT.getPoints().addXY((i+1), ((double)item.getRTT() / 1000.0)).setAxisLabel(item.getStatDate());
			if ( i == 0 ) {
				seriesLOSS.getPoints().addXY(i, ((double)item.getLOSS())).setAxisLabel(item.getStatDate());
			}
			
			seriesLOSS.getPoints().addXY((i+1), ((double)item.getLOSS())).setAxisLabel(item.getStatDate());

			// The sums keep the raw integers; the RTT sum is divided by 1000 only when it is
			// averaged.
			rtt_sum = rtt_sum + item.getRTT();
			loss_sum = loss_sum + item.getLOSS();
		}
		
		// 평균치 계산 rtt, loss
		double avg_rtt, avg_loss;
				
		// Guards the division, for example right after workStart has cleared the list.
		if ( mStatList.size() > 0 ) {
			// Example: group RTTs of 120 and 80 give 200 / 1000 / 2 = 0.100.
			avg_rtt = (double) ((rtt_sum /1000.0)/ mStatList.size());
			// Each group counts up to 50 probes whose flag was 0, so this is a percentage of all
			// probes. Losses of 5 and 10 over 2 groups give 1500 / 100 = 15.000.
			avg_loss = (double) ((((double)loss_sum * 100.0) / ((double)mStatList.size() * 50.0)));
			
		} else {
			avg_rtt = 0.0;
			avg_loss = 0.0;
		}
		
		mTextRTT.setText(String.format("%.3f", avg_rtt));
		mTextLOSS.setText(String.format("%.3f", avg_loss));
		
		return;
	}
    
    /**
     * Returns the largest RTT in mStatList divided by 1000. It returns 0.0 when the list is empty
     * or no value is above 0, which makes the Y maximum 0 as well.
     */
    private double getMaxConsum() {
		double max_consum = 0.0;
		
		int i = 0;
		for (i=0 ; i <mStatList.size() ; i++ ) { 	

			StatItem item = mStatList.get(i);
			if ( max_consum < ((double)item.getRTT() / 1000.0)) {
				max_consum = ((double)item.getRTT() / 1000.0);
			}
		}
		return max_consum;
	}
    
    
    /**
     * Read by the worker loop and set by workStart and workStop on the main thread; setting it
     * false is how the polling loop is told to end.
     */
    private Boolean isWorking = false;
    private Thread workThread = null; 
    /**
     * Hides reload, then clears the list and redraws an empty chart before the worker starts, so
     * no rows from an earlier run remain.
     */
    private void workStart() {
    	if ( isWorking == true ) {
    		return;
    	}
    	
    	isWorking = true;
    	mBtnNaviReload.setVisibility(View.INVISIBLE);
    	
    	mStatList.clear();
		chartUpdate();
		
		// work thread 생성
		workThread = new Thread() {
			@Override
			public void run() {
				workProcess();
				// The worker clears this itself when it ends, so workWait afterwards sees null and
				// returns at once.
				workThread = null;
			}
			
		};
		workThread.start();
	}
    
    /**
     * Waits at most 2 seconds for the worker. If the worker is still running after that, workStop
     * carries on, and the thread ends at its next check of isWorking.
     */
    private void workWait() {
    	Thread thread = workThread;
    	if ( thread == null ) {
    		return;
    	}
    	
    	try {
			thread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    private void workStop() {
    	if ( isWorking == false ) {
    		return;
    	}
    	
    	isWorking = false;
    	
    	workWait();
    	mBtnNaviReload.setVisibility(View.VISIBLE);
    }
    
    /**
     * Interruptions and other exceptions are printed and swallowed, so the caller simply
     * continues.
     */
    private void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Runs on the worker thread. It starts the probe with mobile_rtt_handler_send and then polls
     * the received count. Each time another full group of 50 has arrived, it rebuilds every
     * group's average RTT and loss count and hands the list to mHandler.
     */
    private void workProcess() {
    	
		SipService service = SipService.currentService;
		// With no running service or pj stack the thread ends at once and the run is stopped on
		// the UI thread, which brings back the reload button.
		if ( service == null || SipService.pjService == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					workStop();
				}
			});
			return;
		}

		pjsua.mobile_rtt_handler_send(20, 500);
		
		int index = 0;
		int rtt_sum = 0;
		int loss_sum = 0;
		
		int count;
		int index_old = 0;
		
		while( isWorking == true ) {
			count = pjsua.mobile_rtt_handler_get_recv_count();
			
			DebugLog.d("test_v2 ff_anthena work process called. count: " + count);
			
			// Only complete groups are shown: 120 received probes give index 2, and the last 20
			// wait until 30 more arrive.
			index = count / 50;
			
			// 새로 받은 구간이 없으면 잠시 대기
			if ( index <= index_old) {
				sleep(100);
				continue;
			}
			
			// The whole list is rebuilt from index 1 each time, in a new list that the UI thread
			// takes over with the update message.
			ArrayList<StatItem> statList = new ArrayList<StatItem>();
			
			int i = 0;
			for (i=0 ; i<index ; i++ ) {
				
				// Group i covers probes i*50+1 to (i+1)*50, because p is incremented before it is
				// read; group 0 reads 1 to 50.
				int p=(i+1) * 50 - 50;
				int q=(i+1) * 50;
				
				rtt_sum = 0;
				int item_count = 0;
				loss_sum = 0;
				
				while ( p < q ) { p++;
					
					int rtt = pjsua.mobile_rtt_handler_get_rtt(p);
					int loss = pjsua.mobile_rtt_handler_get_flag(p);
					// A flag of 0 is what counts toward loss_sum.
					if ( loss == 0 ) {
						loss_sum ++;
					}
					rtt_sum = rtt_sum + rtt;
					
					item_count++;
				}
				
				// item_count is always 50 here, so this is the group's integer mean RTT.
				rtt_sum = rtt_sum / item_count;
				
				DebugLog.d("test_v2 ff_anthena index: " + (i+1) + "rtt_sum: " + rtt_sum + " loss_sum: " + loss_sum);
				
				// Holds the mean RTT, the count of flag-0 probes, and the group number, whose text
				// is used as the axis label.
				StatItem item = new StatItem(rtt_sum, loss_sum, (i+1), "" + (i+1));
						
				statList.add(item);
			}
			
			// 업데이트용 메시지 보냄
			mHandler.obtainMessage(NETWORK_CHART_UPDATE, statList).sendToTarget();
			
			// Pauses 500 ms between updates, then records index so the same groups are not sent
			// again until more arrive.
			sleep(500);
			index_old = index;
		}
	}
    
    
}
