/*
 * Runs the main live-video screen: a GL video panel with overlay toolbars for login, channel
 * choice, quarter view, stream type, playback and PTZ camera control. Client and Event report back
 * by posting messages to m_handler, which updates the views and forwards requests to Event. Client
 * holds the shared stream state (type, old type, channel, channel turn, PTZ mode), and the code
 * locks it when it changes several of these fields together. onCreate must request window features
 * before setContentView, then builds Client, Event and GLPanel, inflates the overlays, wires the
 * listeners and opens the login screen, whose result starts the first connection.
 */
package icatch.video.h264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import icatch.video.h264.component.PresetPicker;
import icatch.video.h264.exception.LiteError;

import java.util.HashMap;

public class UIMainActivity extends Activity  {

	private static final String LOGTAG = "__UIMainActivity__";

//	abstract
	private GLPanel m_panel;
	/**
	 * Created in handleHandlerMessage during onCreate on the main thread, so handleMessage runs on
	 * the UI thread even when Client or Event post from elsewhere.
	 */
	private Handler m_handler;
	private Client m_client;
	private Event m_event;
	
	
//	helper
	private ProgressShower popupShower;
	/**
	 * Both are built in handleDialog: the channel helper holds one map per channel name, the
	 * quarter helper one label per group of four channels, and their adapters back the two list
	 * dialogs.
	 */
	private DialogContentHelper m_quarterDCHelpter, m_channelDCHelpter;
	
//	preset dialog ui
	private PresetPicker m_setPresetView;
	/**
	 * Both pickers are inflated once and reused by their dialogs. Their limits come from the
	 * preset count in DVROBOT_GOT_PTZ.
	 */
	private PresetPicker m_goPresetView;
	
	
	
//	layout
		//public
	public GLPanel panel() { return m_panel;}
	public Handler handler() { return m_handler;}
	public Client client() { return m_client;}
	public Event event() { return m_event;}

	public DialogContentHelper channelDialogContentHelper() { return m_channelDCHelpter;}
	/**
	 * Zero until AC_MAIN_SET_DIALOG fills the channel list, and again after AC_MAIN_RESET_DIALOG.
	 */
	public int getChannelCount() { return m_channelDCHelpter.list().size(); }
	/**
	 * Counts groups of four, rounded up, so a partial last group still counts: 9 channels gives
	 * ceil(2.25) = 3, 8 gives 2, 0 gives 0. Dividing by 4.0 keeps the fraction that integer
	 * division would drop.
	 */
	public int getChannelTurnCount() { return (int)Math.ceil(m_channelDCHelpter.list().size() / 4.0);}
	
	
	public MyHorizontalScrollView getMainToorbar()         { return m_mainToolbar; }	
	public LinearLayout getPTZToolbarPortraint()           { return m_ptzToolbarPortrait;}
	public FrameLayout getPTZToolbarLandscape()            { return m_ptzToolbarLandscape;}
	
		//private	
	private int m_orientation;
	private MyHorizontalScrollView m_mainToolbar;
	private LinearLayout m_ptzToolbarPortrait;
	private FrameLayout m_ptzToolbarLandscape;
	/**
	 * Overlay shown only while PTZ mode is on.
	 */
	private FrameLayout m_ptzModeImage;

	/**
	 * Expects the main toolbar's first child to be a LinearLayout of TextViews, each with a top
	 * compound drawable (index 1 of getCompoundDrawables). Any other child type throws on the
	 * cast. DST_IN with an opaque color keeps the icon's own pixels, which replaces the SRC_IN
	 * tint set for landscape.
	 */
	private void setToolbarStyle4Portrait(){
		//sub layout that contain many buttons
		View _layout = m_mainToolbar.getChildAt(0);
		_layout.setBackgroundColor(Color.WHITE);
		for(int i=0; i<((LinearLayout)_layout).getChildCount();i++){
			TextView _text = (TextView)((LinearLayout)_layout).getChildAt(i);
			_text.setTextColor(Color.BLACK);
			_text.setBackgroundResource(R.drawable.tool_icon_selector_portraint);
			//get the button icon
			_text.getCompoundDrawables()[1].setColorFilter(Color.WHITE, PorterDuff.Mode.DST_IN);
		}
			
		// The portrait PTZ bar's first child holds the mode icon as its first ImageView. The
		// remaining LinearLayout children hold TextView buttons, and children of any other type
		// are skipped.
		_layout = m_ptzToolbarPortrait.getChildAt(0);
		ImageView _imageView = (ImageView)((LinearLayout)_layout).getChildAt(0);
		_imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.DST_IN);
		
		for(int i=1; i<m_ptzToolbarPortrait.getChildCount();i++){
			_layout = m_ptzToolbarPortrait.getChildAt(i);
			if(_layout instanceof LinearLayout){
				for(int j=0; j<((LinearLayout)_layout).getChildCount();j++){
					TextView _text = (TextView)((LinearLayout)_layout).getChildAt(j);
					//get the button icon
					_text.getCompoundDrawables()[1].setColorFilter(Color.WHITE, PorterDuff.Mode.DST_IN);
				}
			}
		}
	}
	
	/**
	 * The transparent background lets the toolbar sit over the video. SRC_IN draws the given color
	 * only where the icon has alpha, so every icon takes the same single color.
	 */
	private void setToolbarStyle4Landscape(){
		View _layout = m_mainToolbar.getChildAt(0);
		_layout.setBackgroundColor(Color.TRANSPARENT);
		
		for(int i=0; i<((LinearLayout)_layout).getChildCount();i++){
			TextView _text = (TextView)((LinearLayout)_layout).getChildAt(i);
			_text.setTextColor(Color.WHITE);
			_text.setBackgroundResource(R.drawable.tool_icon_selector_landscape);
			_text.getCompoundDrawables()[1].setColorFilter(0XBFFFFFFF, PorterDuff.Mode.SRC_IN);
		}

		// Each landscape PTZ child must be a LinearLayout of LinearLayouts, each starting with an
		// ImageView that gets the same SRC_IN tint.
		for(int i=0; i<m_ptzToolbarLandscape.getChildCount();i++){
			_layout = m_ptzToolbarLandscape.getChildAt(i);
			for(int j=0; j<((LinearLayout)_layout).getChildCount();j++){
				View _bg_layout = ((LinearLayout)_layout).getChildAt(j);
				View _imageView = ((LinearLayout)_bg_layout).getChildAt(0);
				((ImageView)_imageView).setColorFilter(0XBFFFFFFF, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
		//logic
	private void handleToLoginActivity(){
		
		//start_shot only be true when first time run the activity
		Intent loginActivity = new Intent(this, LoginActivity.class);
		Bundle extras = new Bundle();
		loginActivity.putExtra("oem_start_shot", m_startShot);
		
		loginActivity.putExtras(extras);
		// The request code is matched in onActivityResult, which acts only on this code with
		// RESULT_OK.
		this.startActivityForResult(loginActivity, 20480);
	}
	
	private void handleToPlaybackActivity(){
		
		Intent pbActivity = new Intent(this, PlaybackActivity.class);
		Bundle extras = new Bundle();
		pbActivity.putExtras(extras);
		// onActivityResult only logs results for this request code.
		this.startActivityForResult(pbActivity, 28672);
	}
	
// keep the screen on while the activity is in front
	private WakeLock m_wakeLock;
	private PowerManager m_powerManager;
	/**
	 * The lock is only created here. onResume acquires it and onPause releases it, so those two
	 * calls must stay paired.
	 */
	private void handleScreenPowerFeature(){
		m_powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		m_wakeLock = m_powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "BackLight");
	}
	
// no title and full-screen thing
	private void handleWindowsFeature(){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	
		//this function must call before setContentView()
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * Shows or hides the main toolbar and the channel panel together, using a View visibility
	 * constant.
	 */
	protected void setLandscapeMainView(int _visible){
		m_mainToolbar.setVisibility(_visible);
		findViewById(R.id.channel_panel_layout).setVisibility(_visible);
	}
	
	/**
	 * Each argument is a View visibility constant, applied to the portrait PTZ bar, the landscape
	 * PTZ bar and the mode image.
	 */
	protected void setPTZToolbarVisibility(int portraint,int landscape,int modeImage){
		m_ptzToolbarPortrait.setVisibility(portraint);
		m_ptzToolbarLandscape.setVisibility(landscape);
		m_ptzModeImage.setVisibility(modeImage);
	}
	//preset dialog ui
	private void handlePresetLayout(){
		LayoutInflater _inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so each view can later be handed to an AlertDialog through
		// setView. Each dialog gets its own picker.
		m_setPresetView = (PresetPicker)_inflater.inflate(R.layout.preset_dialog, null);
		m_goPresetView = (PresetPicker)_inflater.inflate(R.layout.preset_dialog, null);
	}
	
// main hander, handle the communicate about Client and UI
	private void handleHandlerMessage(){
		m_handler = new Handler() {

			public void handleMessage(Message msg) {

				// Any what value not listed below is ignored.
				switch (msg.what) {
				// Shows the loading popup and forwards AC_MAIN_CONNECT to Event with the DVR series. The
				// series stays Unknown while no robot exists.
				case Msg.AC_MAIN_CONNECT:
					Log.i(LOGTAG, "AC_MAIN_CONNECT");
					int dvrSeries = DVRSeries.Unknown;
					showMessage(R.string.loading);
					if(m_client.robot() != null) {
						dvrSeries = m_client.robot().getDVRSeries();
					}
					m_event.sendMessage(Msg.AC_MAIN_CONNECT, dvrSeries);
					break;
				// Same as AC_MAIN_CONNECT but without the loading popup. Event still receives AC_MAIN_CONNECT.
				case Msg.AC_MAIN_CONNECT_WITHOUT_POPUP:
					Log.i(LOGTAG, "AC_MAIN_CONNECT_WITHOUT_POPUP");
					int dvrSeries2 = DVRSeries.Unknown;
					if(m_client.robot() != null) {
						dvrSeries2 = m_client.robot().getDVRSeries();
					}
					m_event.sendMessage(Msg.AC_MAIN_CONNECT, dvrSeries2);
					break;
				case Msg.DVROBOT_GOT_PTZ:
					// arg2 is also the limit applied to both preset pickers just below.
					Log.i(LOGTAG, "DVROBOT_GOT_PTZ: preset count=" + Integer.toString(msg.arg2));
					
					//arg1:is ptz
					int ptzVisible=(msg.arg1==1)?View.VISIBLE:View.GONE;
					// PTZ button
					findViewById(R.id.button_ptz).setVisibility(ptzVisible);

					//arg2:number_of_preset
					m_goPresetView.setLimit(msg.arg2);
					m_setPresetView.setLimit(msg.arg2);		
					break;
				// The channel list must be filled before the quarter list, because
				// getChannelTurnCount reads its size. A missing "chname" array leaves both lists
				// as they were.
				case Msg.AC_MAIN_SET_DIALOG:
					Log.i(LOGTAG, "AC_MAIN_SET_DIALOG");
					String chName[] = msg.getData().getStringArray("chname");
					if(chName != null){
						m_channelDCHelpter.setContent(chName);
						m_quarterDCHelpter.setContent(getChannelTurnCount());
					}
					break;
				case Msg.AC_MAIN_RESET_DIALOG:
					Log.i(LOGTAG, "AC_MAIN_RESET_DIALOG");
					// Empties both lists, so getChannelCount returns 0 and the name lookups return
					// "" until names arrive again.
					m_channelDCHelpter.cleanList();
					m_quarterDCHelpter.cleanList();
					break;
				case Msg.AC_MAIN_SET_LAYOUT_VISIBLE:
					Log.i(LOGTAG, "AC_MAIN_SET_LAYOUT_VISIBLE");
					Bundle extras = msg.getData();
					// Each visibility is read under a key held in a string resource. A missing key
					// yields 0 from getInt, which is View.VISIBLE.
					m_mainToolbar.setVisibility(extras.getInt(UIMainActivity.this.getString(R.string.KEY_MAIN)));
					m_ptzToolbarPortrait.setVisibility(extras.getInt(UIMainActivity.this.getString(R.string.KEY_PTZ_PORTRAINT)));
					m_ptzToolbarLandscape.setVisibility(extras.getInt(UIMainActivity.this.getString(R.string.KEY_PTZ_LANDSCAPE)));
					findViewById(R.id.channel_panel_layout).setVisibility(extras.getInt(UIMainActivity.this.getString(R.string.KEY_CHANNEL_PANEL)));
					m_ptzModeImage.setVisibility(extras.getInt(UIMainActivity.this.getString(R.string.KEY_PTZ_MODE)));
					break;
				case Msg.DVROBOT_SET_CURRENT_CHANNEL_NAME:
					// Only logs; no view changes here.
					Log.i(LOGTAG, "DVROBOT_SET_CURRENT_CHANNEL_NAME");
					break;
				case Msg.CLIENT_CONNECT_FAILED:
					// arg1 is a string resource id for the error text. arg2 equal to 1 keeps the
					// current type label, and any other value resets it to the plain type caption.
					Log.i(LOGTAG, "CLIENT_CONNECT_FAILED: "+UIMainActivity.this.getString(msg.arg1));
					if(msg.arg2 != 1){
						setCurrentTypeText(R.string.button_type);
					}
					
					showMessage(msg.arg1);
					m_event.sendMessage(Msg.CLIENT_CONNECT_FAILED);
					break;
				case Msg.CLIENT_FIRST_I_FRAME:
					// When channelMode is not 1, asks Event for PTZ data on the current channel if
					// the robot supports it and shows that channel's name. Otherwise it hides the
					// PTZ button, blanks the name and, in landscape, hides the channel panel.
					Log.i(LOGTAG, "CLIENT_FIRST_I_FRAME");
					String chname = "";
					if(m_client.channelMode() != 1){
						if(m_client.robot().isPTZSupported()){
							m_event.sendMessage(Msg.DVROBOT_GET_PTZ, m_client.ch());
						}
						chname = getCurrentChannelName();
					}else{
						// hide the ptz buttons
						findViewById(R.id.button_ptz).setVisibility(View.GONE);
						((TextView)findViewById(R.id.ch_text)).setText("");
						if(m_orientation == Configuration.ORIENTATION_LANDSCAPE){
							findViewById(R.id.channel_panel_layout).setVisibility(View.GONE);
						}
					}
					setCurrentChannelName(chname);
					// Any type other than h264, including 0, shows the JPEG label.
					int typeId = (m_client.type()==R.string.button_type_h264) ? R.string.button_type_h264 : R.string.button_type_jpge;
					setCurrentTypeText(typeId);
					break;
				case Msg.DVROBOT_CONNECT_START:
					Log.i(LOGTAG, "DVROBOT_CONNECT_START");
					showMessage(R.string.loading);
					m_event.sendMessage(Msg.DVROBOT_CONNECT_START);
					break;
				case Msg.DVROBOT_CONNECT_FAILED:
					Log.i(LOGTAG, "DVROBOT_CONNECT_FAILED");
					String errorMsg = "Unknow error";
					// Maps LiteError codes to text. Connect_Error and Error share one message,
					// Model_Not_Exit joins two messages, and any other code keeps the default
					// text.
					if (msg.arg1 == LiteError.HTTP_401) {
						errorMsg = getString(R.string.exception_http_401_unauthorized);
					} else if (msg.arg1 == LiteError.Connect_Error) {
						errorMsg = getString(R.string.exception_dvrobot_connect_failed);
					} else if(msg.arg1 == LiteError.Error){
						errorMsg = getString(R.string.exception_dvrobot_connect_failed);
					} else if (msg.arg1 == LiteError.Get_Moai_Profile_error) {
						errorMsg = "Get_Moai_Profile_error";
					} else if (msg.arg1 == LiteError.Model_Not_Exit) {
						errorMsg = getString(R.string.exception_model_not_exist)
								+ ", or "
								+ getString(R.string.exception_http_401_unauthorized);
					}
					showMessage(errorMsg);

					break;
				case Msg.RENDER_FIRST_I_FRAME:
					Log.i(LOGTAG, "RENDER_FIRST_I_FRAME");
					// Closes the loading popup opened by AC_MAIN_CONNECT or DVROBOT_CONNECT_START
					// once the first frame is drawn.
					popupShower.dismiss();
					break;
				}
			}
		};
	}
		 
	private void setCurrentChannelName(String _name){
		((TextView)findViewById(R.id.ch_text)).setText(_name);	//channel name
	}
	
	private void setCurrentTypeText(int _id){
		((TextView)findViewById(R.id.button_type)).setText(getString(_id));
	}
	
	public String getCurrentChannelName(){
		String _name = "";
		if(m_channelDCHelpter.list().size() == 0){
			Log.i(LOGTAG, "DVR Channel List Size == 0");
			_name = new String("");
		} else{
			// m_client.ch() is used directly as the list index, so it must be below the channel
			// count whenever the list is not empty.
			HashMap<String, Object> item = m_channelDCHelpter.list().get(m_client.ch());
			_name = item.get(m_channelDCHelpter.itemName()).toString();
		}
		
		return _name;
	}
	
	/**
	 * Same lookup as getCurrentChannelName but for a given index: an empty list gives "", and
	 * otherwise ch must be within the list.
	 */
	public String getChannelName(int ch){
		String _name = "";
		if(m_channelDCHelpter.list().size() == 0){
			Log.i(LOGTAG, "DVR Channel List Size == 0");
			_name = new String("");
		} else{
			HashMap<String, Object> item = m_channelDCHelpter.list().get(ch);
			_name = item.get(m_channelDCHelpter.itemName()).toString();
		}
		
		return _name;
	}
	
// single channel mode  and quarter mode dialog
	private void handleDialog(){

		// Rebuilds the channel list under the helper's own lock: one map per name under itemName.
		// notifyDataSetChanged then refreshes any dialog already built on this adapter.
		m_channelDCHelpter = new DialogContentHelper(this, "ch"){
			public void setContent(String[] _value){
				Log.i(LOGTAG, "setDVRChList: channel count="+Integer.toString(_value.length));
				synchronized (this) {
					this.list().clear();
					for(int i=0; i<_value.length; i++){
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put(this.itemName(), _value[i]);
						this.list().add(item);
					}				
					this.adapter().notifyDataSetChanged();	
				}
			}
		};
				
		
		m_quarterDCHelpter = new DialogContentHelper(this, "quar"){
			// Builds _count labels, one per group of four channels, under the same lock pattern as
			// the channel helper.
			public void setContent(int _count){
				synchronized (this) {
					this.list().clear();
					for(int i=0; i<_count; i++){
						// Numbers below 10 get a leading zero. endPad is taken from the unclamped
						// end, so with 6 channels the last label ends in 06: the end of 8 gets
						// padded, then is clamped to 6.
						String startPad = ((i*4+1) < 10) ? "0" : "";
						String endPad = ((i+1)*4 < 10) ? "0" : "";
						int start = i*4+1;
						int end = (i+1)*4;
						String chlabel = UIMainActivity.this.getString(R.string.button_channel_abbreviation) + startPad + Integer.toString(start);
						boolean showRange = true;
						// Only the last group can overrun. With 9 channels: _count is 3, the
						// groups read 01-04 and 05-08, and 9 % 4 == 1 leaves the last as a bare
						// 09. With 10 channels the last end of 12 is clamped to 10 and shows 09 -
						// 10.
						if(i == (_count -1) && end > UIMainActivity.this.getChannelCount()){
							// a last group with a single channel gets no range
							if(UIMainActivity.this.getChannelCount() % 4 == 1){
								showRange = false;
							}else{
								end = UIMainActivity.this.getChannelCount();
							}							
						}
						if(showRange){
							chlabel += " - " + UIMainActivity.this.getString(R.string.button_channel_abbreviation) + endPad + Integer.toString(end);
						}
						
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put(this.itemName(), chlabel);
						this.list().add(item);
					}
					this.adapter().notifyDataSetChanged();	
				}
			}
		};
	}	

	/**
	 * handleDialog must run first so both helpers exist before any dialog asks for their adapters.
	 */
	private void handleMainEventListener(){
		handleDialog();
		// set dialog
		View.OnClickListener quarterClickCallback  = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(R.id.main_dialog_quarter);
			
			}
		};
		
		
		
		View.OnClickListener loginClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Login
				m_panel._requestEmpty = true;
				m_panel.requestRenderClean();
				handleToLoginActivity();
			}
		};
		View.OnClickListener chClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Channel
				Log.i(LOGTAG, "chClickCallback");
				showDialog(R.id.main_dialog_ch);
			}
		};
		View.OnClickListener typeClickCallback = new View.OnClickListener() {
			// Cycles the stream type between h264 and JPEG. Type 0 is the value switch2Quarter
			// sets, and from it the new type is the opposite of oldType. For example, h264 becomes
			// JPEG with oldType h264, and 0 with oldType JPEG becomes h264.
			@Override
			public void onClick(View arg0) {
				// change type|quarter|single-channel

				m_panel.requestRenderClean();
				// A negative port means there is nothing to reconnect, so the click only clears
				// the panel.
				if (m_client.port() < 0) {
					return;
				}
				
				m_event.sendMessage(Msg.CLIENT_CONNECT_STOP);
				
				// set flag
				synchronized (m_client) {

					switch (m_client.type()) {
					case 0:
						if(m_client.oldType() == R.string.button_type_jpge){
							m_client.setType(R.string.button_type_h264);
						} else{
							m_client.setType(R.string.button_type_jpge);
						}
						m_client.setOldType(m_client.oldType());
						break;
				
					case R.string.button_type_h264:
						m_client.setOldType(m_client.type());
						m_client.setType(R.string.button_type_jpge);						
						break;
					case R.string.button_type_jpge:
						m_client.setOldType(m_client.type());
						m_client.setType(R.string.button_type_h264);
						break;
					default:
						Log.i(LOGTAG, "__typeClickCallback.onClick: default error");
						break;
					}

					
					// Any type change returns to channel turn 0 before AC_MAIN_CONNECT reconnects
					// with the new settings.
					m_client.setChannelTurn(0);

				}

				m_handler.sendEmptyMessage(Msg.AC_MAIN_CONNECT);
			}
		};
		
		// PTZ control button
		View.OnClickListener ptzClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// PTZ

				m_client.setPTZMode(true);
				m_mainToolbar.setVisibility(View.INVISIBLE);
				if(m_orientation == Configuration.ORIENTATION_LANDSCAPE){
					findViewById(R.id.channel_panel_layout).setVisibility(View.GONE);
					m_ptzToolbarLandscape.setVisibility(View.VISIBLE);
				}else{
					m_ptzToolbarPortrait.setVisibility(View.VISIBLE);
				}
				m_ptzModeImage.setVisibility(View.VISIBLE);
			}
		};
		
		View.OnClickListener playbackClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// switch to playback activity
				handleToPlaybackActivity();
			}
		};

		// set buttons listener
		findViewById(R.id.button_quarter).setOnClickListener(quarterClickCallback);
		findViewById(R.id.button_login).setOnClickListener(loginClickCallback);
		findViewById(R.id.button_channel).setOnClickListener(chClickCallback);
		findViewById(R.id.button_type).setOnClickListener(typeClickCallback);
		findViewById(R.id.button_ptz).setOnClickListener(ptzClickCallback);
		findViewById(R.id.button_playback).setOnClickListener(playbackClickCallback);
		
	}
	
	/**
	 * Reverses the PTZ button: hides only the PTZ bar for the current orientation, then restores
	 * the channel panel and main toolbar in both orientations.
	 */
	private void exitPTZMode(){
		m_client.setPTZMode(false);
		if(m_orientation == Configuration.ORIENTATION_LANDSCAPE){
			
			m_ptzToolbarLandscape.setVisibility(View.INVISIBLE);
		}else{
			
			m_ptzToolbarPortrait.setVisibility(View.INVISIBLE);
		}
		m_ptzModeImage.setVisibility(View.INVISIBLE);
		findViewById(R.id.channel_panel_layout).setVisibility(View.VISIBLE);
		m_mainToolbar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Both PTZ bars stay attached at all times, so the portrait and landscape buttons each get
	 * their own listeners. Only the visible bar receives touches.
	 */
	private void handlePTZPortraintEventListener(){

		// set dialog
		View.OnClickListener goPresetPortraintClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// go preset
				showDialog(R.id.main_dialog_ptz_go_present);
			}
		};
		
		View.OnClickListener setPresetPortraintClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// set preset
				showDialog(R.id.main_dialog_ptz_set_present);
			}
		};
		
		View.OnClickListener exitPTZPortraintClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// exit PTZ mode
				exitPTZMode();
			}
		};
		
		// A press sends the command and a release sends DVROBOT_PTZ_STOP. Returning false leaves the event
		// unconsumed, so the button's own touch handling still runs.
		View.OnTouchListener irisOpenPortraintTouchCallback = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();

				// Only ACTION_DOWN and ACTION_UP send commands. Masking with ACTION_MASK strips
				// the pointer index bits from multi-touch actions.
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_event.sendMessage(Msg.DVROBOT_PTZ_IRIS_OPEN);
					break;
				case MotionEvent.ACTION_UP:
					m_event.sendMessage(Msg.DVROBOT_PTZ_STOP);
					break;
				}
				return false;
			}
		};
		View.OnTouchListener irisClosePortraintTouchCallback = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_event.sendMessage(Msg.DVROBOT_PTZ_IRIS_CLOSE);
					break;
				case MotionEvent.ACTION_UP:
					m_event.sendMessage(Msg.DVROBOT_PTZ_STOP);
					break;
				}
				return false;
			}
		};
		View.OnTouchListener focusOutPortraintTouchCallback = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_event.sendMessage(Msg.DVROBOT_PTZ_FOCUS_OUT);
					break;
				case MotionEvent.ACTION_UP:
					m_event.sendMessage(Msg.DVROBOT_PTZ_STOP);
					break;
				}
				return false;
			}
		};
		View.OnTouchListener focusInPortraintTouchCallback = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_event.sendMessage(Msg.DVROBOT_PTZ_FOCUS_IN);
					break;
				case MotionEvent.ACTION_UP:
					m_event.sendMessage(Msg.DVROBOT_PTZ_STOP);
					break;
				}
				return false;
			}
		};
		
		findViewById(R.id.button_exit_p).setOnClickListener(exitPTZPortraintClickCallback);
		
		findViewById(R.id.button_go_preset_p).setOnClickListener(goPresetPortraintClickCallback);
		findViewById(R.id.button_set_preset_p).setOnClickListener(setPresetPortraintClickCallback);
		findViewById(R.id.button_iris_open_p).setOnTouchListener(irisOpenPortraintTouchCallback);
		findViewById(R.id.button_iris_close_p).setOnTouchListener(irisClosePortraintTouchCallback);
		findViewById(R.id.button_focus_out_p).setOnTouchListener(focusOutPortraintTouchCallback);
		findViewById(R.id.button_focus_in_p).setOnTouchListener(focusInPortraintTouchCallback);
	}
	
	/**
	 * Mirrors the portrait listeners for the landscape bar, sending the same Event messages on
	 * press and release.
	 */
	private void handlePTZLandscapeEventListener(){
		
		// set dialog
		View.OnClickListener goPresetLandscapeClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// go preset
				showDialog(R.id.main_dialog_ptz_go_present);
			}
		};
		
		View.OnClickListener setPresetLandscapeClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// set preset
				showDialog(R.id.main_dialog_ptz_set_present);
			}
		};
		View.OnClickListener exitPTZLandscapeClickCallback = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// exit PTZ mode
				exitPTZMode();
			}
		};
		
		
		View.OnTouchListener irisOpenLandscapeTouchCallback = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_event.sendMessage(Msg.DVROBOT_PTZ_IRIS_OPEN);
					break;
				case MotionEvent.ACTION_UP:
					m_event.sendMessage(Msg.DVROBOT_PTZ_STOP);
					break;
				}
				return false;
			}
		};
		View.OnTouchListener irisCloseLandscapeTouchCallback = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Log.i(LOGTAG, "__irisMinus: onTouch");
				int action = event.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_event.sendMessage(Msg.DVROBOT_PTZ_IRIS_CLOSE);
					break;
				case MotionEvent.ACTION_UP:
					m_event.sendMessage(Msg.DVROBOT_PTZ_STOP);
					break;
				}
				return false;
			}
		};
		View.OnTouchListener focusOutLandscapeTouchCallback = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_event.sendMessage(Msg.DVROBOT_PTZ_FOCUS_OUT);
					break;
				case MotionEvent.ACTION_UP:
					m_event.sendMessage(Msg.DVROBOT_PTZ_STOP);
					break;
				}
				return false;
			}
		};
		
		View.OnTouchListener focusInLandscapeTouchCallback = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();

				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_event.sendMessage(Msg.DVROBOT_PTZ_FOCUS_IN);
					break;
				case MotionEvent.ACTION_UP:
					m_event.sendMessage(Msg.DVROBOT_PTZ_STOP);
					break;
				}
				return false;
			}
		};

		
		findViewById(R.id.button_exit_l).setOnClickListener(exitPTZLandscapeClickCallback);
		
		findViewById(R.id.button_go_preset_1).setOnClickListener(goPresetLandscapeClickCallback);
		findViewById(R.id.button_set_preset_l).setOnClickListener(setPresetLandscapeClickCallback);
		findViewById(R.id.button_iris_open_1).setOnTouchListener(irisOpenLandscapeTouchCallback);
		findViewById(R.id.button_iris_close_l).setOnTouchListener(irisCloseLandscapeTouchCallback);
		findViewById(R.id.button_focus_out_l).setOnTouchListener(focusOutLandscapeTouchCallback);
		findViewById(R.id.button_focus_in_l).setOnTouchListener(focusInLandscapeTouchCallback);

		
	}
		
// layout
	private void handleLayoutContext(){
		// The preset pickers are inflated here, before any preset dialog can be built. Views are
		// added in order, and FrameLayout draws later children on top: video panel, channel panel,
		// main toolbar, the two PTZ bars, then the mode image.
		handlePresetLayout();
		FrameLayout _fl = (FrameLayout) findViewById(R.id.surface_layout);
		_fl.addView(m_panel);

		LayoutInflater _inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View channelPanel = _inflater.inflate(R.layout.channel_panel, null);
		_fl.addView(channelPanel);		
		
		// main toolbar
		final FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		m_mainToolbar = (MyHorizontalScrollView) _inflater.inflate(R.layout.main_toolbar, null);
		m_ptzToolbarPortrait = (LinearLayout) _inflater.inflate(R.layout.ptz_toolbar_portraint, null);
		m_ptzToolbarLandscape = (FrameLayout) _inflater.inflate(R.layout.ptz_toolbar_landscape, null);
		_fl.addView(m_mainToolbar, _params);
		_fl.addView(m_ptzToolbarPortrait, _params);
		_fl.addView(m_ptzToolbarLandscape, _params);
		
		// ptz control image
		m_ptzModeImage = (FrameLayout) _inflater.inflate(R.layout.ptz_mode_image, null);
		_fl.addView(m_ptzModeImage);
		
		// All three PTZ views start GONE. The main toolbar and channel panel keep their inflated
		// visibility.
		setPTZToolbarVisibility(View.GONE,View.GONE,View.GONE);
	}

	
// dispose messageBox
	public void dismissMessage(){
		// Uses the activity lock shared with showMessage and onConfigurationChanged, so a dismiss
		// cannot interleave with a popup being replaced.
		synchronized (this) {
			if(popupShower != null){
				popupShower.dismiss();
			}
		}
	}
	/**
	 * Each call dismisses any popup still showing and makes a new ProgressShower. It posts the
	 * shower through runOnUiThread, so it may be called from any thread.
	 */
	public void showMessage(String _msg){
		synchronized (this) {
			if(popupShower == null){
				popupShower = new ProgressShower(this);
			}else{
				if(popupShower.isShowing()){
					popupShower.dismiss();
				}
				popupShower = null;
				popupShower = new ProgressShower(this);
			}
			
			popupShower.setMessage(_msg);
			runOnUiThread(popupShower);
		}
	}
	
	/**
	 * Same as the String overload, but resolves a string resource id first.
	 */
	public void showMessage(int _msg){
		synchronized (this) {
			if(popupShower == null){
				popupShower = new ProgressShower(this);
			}else{
				if(popupShower.isShowing()){
					popupShower.dismiss();
				}
				popupShower = null;
				popupShower = new ProgressShower(this);
			}
			
			popupShower.setMessage(getString(_msg));
			runOnUiThread(popupShower);
		}
	}	
	// main: create callback
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features go before setContentView, and the handler exists before Client or Event
		// can post to it.
		handleWindowsFeature();
		handleScreenPowerFeature();
		handleHandlerMessage();
		setContentView(R.layout.main);
		
		// after setContentView();
		popupShower = null;
		// After activity created or activity recreate by onConfigurationChanged
		m_orientation = this.getResources().getConfiguration().orientation;
		
		
		// Client is built before Event, which takes it, and GLPanel before handleLayoutContext
		// adds it to the view tree.
		m_client = new Client(this);

		m_event = new Event(this, m_client);
		m_panel = new GLPanel(this);

		
		handleLayoutContext();
		handleMainEventListener();
		handlePTZPortraintEventListener();
		handlePTZLandscapeEventListener();
		
		// The OEM flag is read from resources and sent to the first login launch only. Clearing it
		// makes every later login launch send false.
		this.m_startShot = getResources().getBoolean(R.bool.oem_start_shot);
		handleToLoginActivity();
		if(m_startShot){
			m_startShot = false;
		}

	}
	
	/**
	 * True only between reading the resource in onCreate and the first login launch.
	 */
	private boolean m_startShot = false;

	/**
	 * Set in onConfigurationChanged when a rotation happens while the panel surface is destroyed.
	 * The code shown never clears it.
	 */
	protected boolean _returnFromLoginWithNothingAndRotate = false;
	/**
	 * Becomes true on the first OK login result. From then on onPause waits for the panel to clear
	 * before pausing it.
	 */
	protected boolean _firstConnected = false;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// _firstConnected is set for any OK login result, even one whose extras are missing or
		// whose action is not ACTION_CONNECT.
		if(requestCode == 20480 && resultCode == Activity.RESULT_OK){
			if (!_firstConnected) {
				_firstConnected = true;
			}
			Bundle extras = data.getExtras();
			if(extras == null){
				Log.i(LOGTAG, "onActivityResult(): bundle == null, login info error....");
			}else{
				int action = extras.getInt("action");
	
				// A login result stops the current stream (CLIENT_CONNECT_STOP) and stores the new login values.
				// It sends DVROBOT_CONNECT_STOP only if a robot already exists, then posts DVROBOT_CONNECT_START to show loading
				// and reconnect.
				if (action == Msg.ACTION_CONNECT) {
					m_event.sendMessage(Msg.CLIENT_CONNECT_STOP);
					// The login values arrive as the "values" string array from LoginActivity.
					m_client.setLoginData(extras.getStringArray("values"), 0, 0);
					if (m_client.robot() != null) {
						m_event.sendMessage(Msg.DVROBOT_CONNECT_STOP);
					}
					m_handler.sendEmptyMessage(Msg.DVROBOT_CONNECT_START);
				}
			}
		}else{
			Log.i(LOGTAG, "__onActivityResult: do nothing");
			
		}
	}

	/**
	 * Acquires the wake lock that onPause releases, then resumes the GL panel.
	 */
	protected void onResume() {
		super.onResume();
		
		m_wakeLock.acquire();
		m_panel.onResume();
	}

	protected void onPause() {
		m_wakeLock.release();
		super.onPause();
		
		// The surface flags change under the panel's lock so the render side sees both in one
		// step.
		synchronized (m_panel) {
			m_panel.SURFACE_DESTROYED = true;
			m_panel.SURFACE_CREATED = false;
		}
		// wait for clean jpegCanvas
		if (_firstConnected) {
			// Repeatedly requests a frame, sleeping 3 ms between tries, until the panel's clear
			// counter reaches 0. Only after that is the GL panel paused.
			while (m_panel._requestClearCount > 0) {
				m_panel.requestFrameRender();
				try {
					Thread.sleep(3);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		m_panel.onPause();
	}
	
	protected void onDestroy() {
		super.onDestroy();
			
		// Client is destroyed before Event. The null checks matter only if onCreate failed before
		// creating them.
		if(m_client != null){
			m_client.destroy();
		}
		if(m_event != null){
			m_event.destroy();
		}
		Log.i(LOGTAG, "__onDestroy__");
	}

	public void onBackPressed() {
		if (m_client.robot() == null) {
			super.onBackPressed();
		} else{
			// With a robot connected and PTZ active, Back leaves PTZ mode instead of closing the
			// activity. All PTZ views go GONE, and the main toolbar and channel panel come back.
			if(m_client.robot().getPTZ() != 0 && m_client.ptzMode()){
				setPTZToolbarVisibility(View.GONE, View.GONE, View.GONE);
				m_mainToolbar.setVisibility(View.VISIBLE);
				findViewById(R.id.channel_panel_layout).setVisibility(View.VISIBLE);
				synchronized (m_client) {
					m_client.setPTZMode(false);
				}
			}else{
				super.onBackPressed();
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Without a robot nothing is restyled or shown. Otherwise every overlay starts GONE and is
		// rebuilt for the new orientation.
		if (m_client.robot() != null) {
			synchronized (this) {

				m_orientation = this.getResources().getConfiguration().orientation;
				int channelVisible = View.GONE;
				int mainVisible = View.GONE;
				int ptzPortraintVisible = View.GONE;
				int ptzLandspaceVisible = View.GONE;
				int ptzModeImageVisible = View.GONE;
				// In landscape only the mode image can become visible, and only in PTZ mode. The
				// main toolbar, channel panel and landscape PTZ bar all stay GONE here.
				if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Log.i(LOGTAG, "__ORIENTATION_LANDSCAPE__");					
					if (m_panel.SURFACE_DESTROYED) {
						_returnFromLoginWithNothingAndRotate = true;
					}
					setToolbarStyle4Landscape();
					if (m_client.robot().getPTZ() != 0 && m_client.ptzMode()) {
						ptzModeImageVisible = View.VISIBLE;
					}
				} else {
					Log.i(LOGTAG, "__ORIENTATION_PORTRAIT__");
					
					if (m_panel.SURFACE_DESTROYED) {
						_returnFromLoginWithNothingAndRotate = true;
					}
					// In portrait the channel panel is always shown. PTZ mode shows the portrait
					// bar and mode image, and otherwise the main toolbar is shown.
					setToolbarStyle4Portrait();
					channelVisible = View.VISIBLE;
					if (m_client.robot().getPTZ() != 0 && m_client.ptzMode()) {
						ptzPortraintVisible = View.VISIBLE;
						ptzModeImageVisible = View.VISIBLE;
					} else {
						mainVisible = View.VISIBLE;
					}
				}
				m_mainToolbar.setVisibility(mainVisible);
				findViewById(R.id.channel_panel_layout).setVisibility(channelVisible);
				setPTZToolbarVisibility(ptzPortraintVisible, ptzLandspaceVisible,
						ptzModeImageVisible);

			}
		}
	}

	/**
	 * Reached through showDialog. Both list dialogs share the helpers' adapters, so later list
	 * changes show up in them, and an unknown id returns null.
	 */
	protected Dialog onCreateDialog(int _id) {
		Dialog dialog = null;
		switch (_id) {
		case R.id.main_dialog_quarter:
			Log.i(LOGTAG, "main_dialog_quarter");
			dialog = new AlertDialog.Builder(this).setTitle(R.string.button_quarter)
			.setAdapter(m_quarterDCHelpter.adapter(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {		
						dialog.dismiss();	
						m_panel.requestRenderClean();
						
						// List position 0 becomes turn 1, so quarter turns are 1-based, unlike the
						// turn 0 that the type and single-channel paths set.
						switch2Quarter(whichButton+1);						
					}
				}).create();
			break;
		case R.id.main_dialog_ch:
			Log.i(LOGTAG, "R.id.main_dialog_channel");
			dialog = new AlertDialog.Builder(this).setTitle(R.string.button_channel)
				.setAdapter(m_channelDCHelpter.adapter(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {			
							dialog.dismiss();		
								
							m_panel.requestRenderClean();	
							// The list position is the channel index that getChannelName and
							// getCurrentChannelName also use.
							switch2SingleChannel(whichButton);	
						}
					}).create();
			break;
		case R.id.main_dialog_ptz_go_present:
			Log.i(LOGTAG, "ptz_dialog_go_present");
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.button_go_preset)
				.setView(m_goPresetView)
				.setNeutralButton(R.string.button_go,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The picker's current value is sent as the preset number. Its limit
							// was set from the count given in message DVROBOT_GOT_PTZ.
							m_event.sendMessage(Msg.DVROBOT_PTZ_GO_PRESET,
									m_goPresetView.getCurrent().intValue());
						}
					})
				.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			break;
		case R.id.main_dialog_ptz_set_present:
			Log.i(LOGTAG, "ptz_dialog_set_present");
			dialog = new AlertDialog.Builder(this
				).setTitle(R.string.button_set_preset
				).setView(m_setPresetView
				).setNeutralButton(R.string.button_set,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							m_event.sendMessage(Msg.DVROBOT_PTZ_SET_PRESET,
									m_setPresetView.getCurrent().intValue());
						}
					})
				.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			break;
		}
		return dialog;
	}
	
	/**
	 * Sets the channel and clears the first-frame flag under the Client lock. In quarter mode
	 * (type 0) it restores the type saved in oldType and swaps oldType, so oldType h264 gives type
	 * h264 with oldType JPEG. It then resets the turn and reconnects.
	 */
	public void switch2SingleChannel(int _newCh) {
		
		Log.i(LOGTAG, "switchSingleChannel="+Integer.toString(_newCh));
		// set channel
		synchronized (m_client) {
			m_client.setChannel(_newCh);
			m_client.setFirstFrame(false);

			switch (m_client.type()) {
			case 0:
				if(m_client.oldType() == R.string.button_type_h264){
					m_client.setOldType(R.string.button_type_jpge);
					m_client.setType(R.string.button_type_h264);
				} else if(m_client.oldType() == R.string.button_type_jpge){
					m_client.setOldType(R.string.button_type_h264);
					m_client.setType(R.string.button_type_jpge);
				}

				m_event.sendMessage(Msg.CLIENT_CONNECT_STOP);
				m_client.setChannelTurn(0);
				m_handler.sendEmptyMessage(Msg.AC_MAIN_CONNECT);

				break;
			case R.string.button_type_h264:
			case R.string.button_type_jpge:
				// Already in single-channel mode: stop and reconnect with the new channel, leaving
				// the type and turn as they are. Other type values only set the channel.
				m_event.sendMessage(Msg.CLIENT_CONNECT_STOP);
				m_handler.sendEmptyMessage(Msg.AC_MAIN_CONNECT);

				break;
			}
		}
	}
	
	/**
	 * Enters quarter mode (type 0), storing JPEG as oldType whenever coming from another type, so
	 * a later single-channel switch returns to JPEG. Then it stops the stream, stores the turn and
	 * reconnects.
	 */
	public void switch2Quarter(int turn) {
		Log.i(LOGTAG, "switch2Quarter="+Integer.toString(turn));
		synchronized (m_client) {
			if (m_client.type() != 0) {
				m_client.setOldType(R.string.button_type_jpge);
				m_client.setType(0);
			}
			
			m_event.sendMessage(Msg.CLIENT_CONNECT_STOP);
			m_client.setChannelTurn(turn);
			m_handler.sendEmptyMessage(Msg.AC_MAIN_CONNECT);
		}
	}

	/**
	 * Reads the current display metrics on each call, so the width follows rotation.
	 */
	public float getScreenWidth() {	
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 		 		 						
		return dm.widthPixels;
	}
	/**
	 * Same as getScreenWidth but returns the height in pixels.
	 */
	public float getScreenHeight() {	
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 		 		 						
		return dm.heightPixels;
	}

	/**
	 * The three overloads let Client and Event post to the UI handler from any thread.
	 * Message.obtain takes a pooled message with its fields cleared, so any argument not given
	 * stays 0.
	 */
	public void sendMessage(int _what, int _arg1, int _arg2){
		Message msg = Message.obtain();						
		msg.what = _what;
		msg.arg1 = _arg1;
		msg.arg2 = _arg2;
		m_handler.sendMessage(msg);
	}
	public void sendMessage(int _what, int _arg1){
		Message msg = Message.obtain();						
		msg.what = _what;
		msg.arg1 = _arg1;
		m_handler.sendMessage(msg);
	}
	public void sendMessage(int _what){
		m_handler.sendEmptyMessage(_what);
	}

}
