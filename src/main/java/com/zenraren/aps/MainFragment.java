/*
 * Drives the main screen: a panic button and an on-my-way (OMW) button, each with a countdown
 * ring, plus a row of per-device Bluetooth status tiles, an alarm-type picker and a group-send
 * button. Most state is read from static models on PanicService and BluetoothService rather than
 * held here. The rings use a 0 to 10000 progress scale and are animated linearly down to 0 over
 * the time left. Each call to SetPanicCircleProgressP or SetOMWCircleProgressP compares the
 * current deadline with the last one seen and either resets or continues the ring. Bluetooth
 * status callbacks are received only between onStart and onStop, and every view handle is valid
 * only after onCreateView.
 */
package com.zenraren.aps;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenraren.aps.bluetooth.helper.BluetoothStatusListener;
import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.model.AlarmCustomType;
import com.zenraren.aps.settings.model.GeneralSettingsModel;
import com.zenraren.aps.settings.model.StatusModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class MainFragment
	extends Fragment
	implements BluetoothStatusListener
	{

	/**
	 * Static so the static SetOmwButtonBackground can reach it; holds the button from the most
	 * recently created view and is null before any onCreateView.
	 */
	public static ToggleButton btnOnMyWay;
	/**
	 * Created lazily by setProgressWithAnimation and reused on later calls, so ending it here
	 * stops the running ring animation.
	 */
	private ObjectAnimator panicProgressAnimator;
	private ObjectAnimator omwProgressAnimator;
	/**
	 * Remaining milliseconds when the ring animation was last started; a value of 0 with an
	 * unchanged deadline makes the next call restart the animation.
	 */
	private long panicCircleTotal = 0;
	private long omwCircleTotal = 0;
	private ProgressBar panicCircleProgress;
	private ProgressBar omwCircleProgress;
	/**
	 * Copy of the deadline the panic ring is tracking; any different deadline resets the ring.
	 */
	private Calendar lastPanic = null;
	private Calendar lastOmw = null;
	private TextView txtOmwCountdown;
	public LinearLayout bleStatus;
	public FloatingActionButton groupFab;
	public FloatingActionButton alarmTypeButton;
	public ToggleButton btnPanic;
	public ProgressBar progressBar;

	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
		{
			// attachToRoot is false because the fragment's container adds the returned view
			// itself.
			final View rootView = inflater.inflate(R.layout.fragment_main, container, false);

			btnPanic = rootView.findViewById(R.id.PanicButton);
			// Neither action button is ever re-enabled by a method of this class.
			btnPanic.setEnabled(false);
			bleStatus = rootView.findViewById(R.id.bleStatus);
			// Must follow the bleStatus lookup, since showDevices indexes its children.
			showDevices();
			if (BluetoothService.getInstance()!=null) {
				BluetoothService.getInstance().updateBatteryAllLevel();
			}
			progressBar = rootView.findViewById(R.id.progressBar1);
			panicCircleProgress = rootView.findViewById(R.id.PanicCircleProgress);
			omwCircleProgress = rootView.findViewById(R.id.omwCircleProgress);
			txtOmwCountdown = rootView.findViewById(R.id.omwCountdown);
			btnOnMyWay = rootView.findViewById(R.id.OMWButton);
			btnOnMyWay.setEnabled(false);
			groupFab = rootView.findViewById(R.id.groupFab);
			alarmTypeButton = rootView.findViewById(R.id.buttonType);
			// A send flagged as in progress in the settings keeps the group button gray and
			// disabled when the view is rebuilt, so a second send cannot start.
			if(PanicService.generalSettingsModel.isCurrentlySending()){
				groupFab.setEnabled(false);
				groupFab.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
			}
			Glide.with(rootView)
					.load(PanicService.generalSettingsModel.getAlarmCustomType().getIconId())
					.apply(RequestOptions.circleCropTransform())
					.into(alarmTypeButton);
			alarmTypeButton.setBackgroundTintList(PanicService.generalSettingsModel.getAlarmCustomType().getColorStateList(rootView.getContext()));
			// Returning true consumes the long press, so no ordinary click fires after it.
			alarmTypeButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					customTypeFabLongClick(v);
					return true;
				}
			});

			// Size the panic button to the shorter side of its parent, and its progress ring 15% larger
			rootView.post(new Runnable() {
					public void run() {
						// Reads the parent size 500 ms after the first post, once the
						// ConstraintLayout has been measured; before layout, getHeight and
						// getWidth return 0.
						rootView.postDelayed(new Runnable() {
								public void run() {
									int height = ((ConstraintLayout)
											btnPanic.getParent()).getHeight();
									int width = ((ConstraintLayout)
											btnPanic.getParent()).getWidth();
									ViewGroup.LayoutParams layoutParams = btnPanic.getLayoutParams();

									
									// Example: a 800 wide by 1000 high parent gives a side of 800
									// - 44 = 756 px, and the ring below gets (int)(756 * 1.15) =
									// 869 px. When height equals width neither branch runs and
									// both views keep their layout sizes.
									if (height > width)
									{
										layoutParams.height = width - (int)(width * 0.055);
										layoutParams.width = width - (int)(width * 0.055);
									} else if (height < width)
									{
										layoutParams.height = height - (int)(height * 0.055);
										layoutParams.width = height - (int)(height * 0.055);
									}

									btnPanic.setLayoutParams(layoutParams);

									
									layoutParams = panicCircleProgress.getLayoutParams();

									if (height > width)
									{
										layoutParams.width = layoutParams.height = (int)((width - (int)(width * 0.055)) * 1.15);
									} else if (height < width)
									{
										layoutParams.width = layoutParams.height = (int)((height - (int)(height * 0.055)) * 1.15);
									}

									panicCircleProgress.setLayoutParams(layoutParams);

								}
							}, 500);
					}
				});

			return rootView;
		}

	/**
	 * Passing true only tints the button gray and leaves its enabled state alone; passing false
	 * restores the accent colour and enables it only when no group send is in progress.
	 */
	public void setGroupFabGray(boolean disabled, Context context){
		if(disabled){
			groupFab.setBackgroundTintList(context.getResources().getColorStateList(android.R.color.darker_gray));
		}else{
			if(!PanicService.generalSettingsModel.isCurrentlySending()) {
				groupFab.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorAccent));
				groupFab.setEnabled(true);
			}
		}
	}
	public void setAlarmTypeButtonGray(boolean disabled, Context context){
		if(disabled){
			alarmTypeButton.setBackgroundTintList(context.getResources().getColorStateList(android.R.color.darker_gray));
		}else{
			// A disabled button keeps its gray tint instead of taking back the alarm type's
			// colour.
			if(alarmTypeButton.isEnabled()) {
				alarmTypeButton.setBackgroundTintList(PanicService.generalSettingsModel.getAlarmCustomType().getColorStateList(context));
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden && BluetoothService.getInstance()!=null) {
			BluetoothService.getInstance().updateBatteryAllLevel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getInstance can return null here; the resulting exception is caught and printed.
		try {
			BluetoothService.getInstance().updateBatteryAllLevel();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	

	/**
	 * Public entry point for the private ring update below.
	 */
	public void SetPanicCircleProgressP()
	{
		
		SetPanicCircleProgress();
		
	}

	

	public void SetOMWCircleProgressP()
	{
		SetOMWCircleProgress();
	}

	private void SetPanicCircleProgress()
	{


		// With no scheduled panic the ring is left as it is.
		if (PanicService.statusModel.getNextPanic() == null)
		{
			return;
		}

		// Same deadline as the last call: only restarts the animation when panicCircleTotal is 0,
		// otherwise the running animation continues.
		if (lastPanic != null && lastPanic.equals(PanicService.statusModel.getNextPanic()))
		{
			if (panicCircleTotal == 0){
				panicCircleTotal = PanicService.statusModel.getNextPanic().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
				panicProgressAnimator = setProgressWithAnimation(panicProgressAnimator, panicCircleProgress, panicCircleTotal);
			}

		} else
		{
			if (panicProgressAnimator != null)
			{
				panicProgressAnimator.end();
			}
			// Fills the ring before deciding how much of it should already be used up.
			panicCircleProgress.setProgress(10000);
			// Cloned because Calendar is mutable; keeping the model's own object would make the
			// equals test above match even after the deadline changes.
			lastPanic = (Calendar) PanicService.statusModel.getNextPanic().clone();
			panicCircleTotal = PanicService.statusModel.getNextPanic().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
			// Resumes a countdown whose start was already recorded. Example: a deadline 60 s after
			// the recorded start, checked 15 s in, gives 10000 * 45000 / 60000 = 7500, and the
			// animation then runs from 7500 to 0 over 45 s.
			if (panicCircleTotal > 0 && PanicService.panicStartedTimeMillis != 0){
				panicCircleProgress.setProgress((int)(10000 * ((double)(PanicService.statusModel.getNextPanic().getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / (double)(PanicService.statusModel.getNextPanic().getTimeInMillis() - PanicService.panicStartedTimeMillis))));
			} else if (panicCircleTotal > 0){
				// First sight of a future deadline: records now as its start so a later reset can
				// compute how much has elapsed.
				PanicService.panicStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
			} else{
				// Deadline already passed: clears the start time, and the negative total makes
				// setProgressWithAnimation return without animating.
				PanicService.panicStartedTimeMillis = 0;
			}

			panicProgressAnimator = setProgressWithAnimation(panicProgressAnimator, panicCircleProgress, panicCircleTotal);
		}

	}

	

	/**
	 * Returns the animator it was given, which may be null, when the duration is negative. With a
	 * single target value of 0 the animator starts from the bar's current progress, so a ring
	 * preset to 7500 shrinks from there. The same instance is reused and start() restarts it.
	 */
	public ObjectAnimator setProgressWithAnimation(
		ObjectAnimator progressAnimator,
		ProgressBar circleProgress,
		long timeInMillis)
		{
			
			if (timeInMillis < 0)
			{
				return progressAnimator;
			}

			if (progressAnimator == null) {
				progressAnimator = ObjectAnimator.ofInt(circleProgress, "progress", 0);
			} else
			{
				progressAnimator.setIntValues(0);
			}

			progressAnimator.setDuration(timeInMillis);
			// Linear timing keeps the ring's fill proportional to the time left.
			progressAnimator.setInterpolator(new LinearInterpolator());
			progressAnimator.start();

			return progressAnimator;
		}

	private void SetOMWCircleProgress()
	{

		// With no OMW deadline the ring and text are left as they are.
		if (PanicService.rendezVousSettingsModel.getOmwCalendar() == null)
		{
			return;
		}

		// Runs on every call while OMW is active and its deadline has passed, not just the first
		// one.
		if (PanicService.rendezVousSettingsModel.isOmwActive() && Calendar.getInstance().after(PanicService.rendezVousSettingsModel.getOmwCalendar()))
		{
			PanicService.instance.restartOmwExpirationSignal();
		}

		// Continues only for the same deadline while it has not passed; once it passes, each call
		// takes the reset branch, leaving the ring full and the text empty.
		if (lastOmw != null && lastOmw.equals(PanicService.rendezVousSettingsModel.getOmwCalendar()) && !Calendar.getInstance().after(PanicService.rendezVousSettingsModel.getOmwCalendar()))
		{
			if (PanicService.rendezVousSettingsModel.isOmwActive()) {
				long timeInMillis = PanicService.rendezVousSettingsModel.getOmwCalendar().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

				// The reset branch sets omwCircleTotal to 0, so a new deadline starts its
				// animation on the second call, not the first.
				if (omwCircleTotal == 0){
					omwCircleTotal = timeInMillis;
					// Same elapsed-fraction preset as the panic ring, but this method only reads
					// omwStartedTimeMillis and never records it.
					if (PanicService.omwStartedTimeMillis != 0){
						omwCircleProgress.setProgress((int)(10000 * ((double)(PanicService.rendezVousSettingsModel.getOmwCalendar().getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / (double)(PanicService.rendezVousSettingsModel.getOmwCalendar().getTimeInMillis() - PanicService.omwStartedTimeMillis))));
					}
					omwProgressAnimator = setProgressWithAnimation(omwProgressAnimator, omwCircleProgress, omwCircleTotal);
				}
				// Example: 93,784,000 ms left shows 1 day, 2 hours, 3 minutes, 4 seconds on four
				// lines. The plural label is used only for values above 1, so 0 takes the
				// singular, and each label is left-aligned in 7 characters.
				txtOmwCountdown.setText(String.format(
					"%d %-7s\n%d %-7s\n%d %-7s\n%d %-7s",
					TimeUnit.MILLISECONDS.toDays(timeInMillis),
					TimeUnit.MILLISECONDS.toDays(timeInMillis) > 1 ? PanicService.mainContext.getString(R.string.days): PanicService.mainContext.getString(R.string.day),
					TimeUnit.MILLISECONDS.toHours(timeInMillis) % 24 ,
					(TimeUnit.MILLISECONDS.toHours(timeInMillis) % 24 > 1 ?  PanicService.mainContext.getString(R.string.hours) :  PanicService.mainContext.getString(R.string.hour)),
					TimeUnit.MILLISECONDS.toMinutes(timeInMillis) % 60,
					(TimeUnit.MILLISECONDS.toMinutes(timeInMillis) % 60 > 1 ?  PanicService.mainContext.getString(R.string.minutes) :  PanicService.mainContext.getString(R.string.minute)),
					TimeUnit.MILLISECONDS.toSeconds(timeInMillis) % 60,
					(TimeUnit.MILLISECONDS.toSeconds(timeInMillis) % 60 > 1 ?  PanicService.mainContext.getString(R.string.seconds) :  PanicService.mainContext.getString(R.string.second))
				));
				// A latitude of 0 is taken as no destination, so no distance line is added.
				if (PanicService.rendezVousSettingsModel.getOmwLatitude() != 0) {
					if (PanicService.statusModel.getInProximity() != StatusModel.ProximityType.IN) {
						// Distance in whole metres while outside the zone.
						txtOmwCountdown.append(String.format(
							"\n%.0f %-7s",
							PanicService.statusModel.getDestinationDistance(),
							PanicService.mainContext.getString(R.string.meters)));
					} else
					{
						txtOmwCountdown.append(String.format(
							"\n%s  ",
							PanicService.mainContext.getString(R.string.inzone)));
					}

				}
			}else{
				// A deadline exists but OMW is switched off.
				txtOmwCountdown.setText(R.string.inactive);
			}

		} else
		{
			if (omwProgressAnimator != null)
			{
				omwProgressAnimator.end();
			}
			omwCircleProgress.setProgress(10000);
			// Cloned for the same reason as lastPanic.
			lastOmw = (Calendar) PanicService.rendezVousSettingsModel.getOmwCalendar().clone();
			omwCircleTotal = 0;
			txtOmwCountdown.setText("");

		}


	}

	/**
	 * Picks the OMW background from the shared state; needs btnOnMyWay and
	 * PanicService.mainContext to be set.
	 */
	public static void SetOmwButtonBackground()
	{
		if (PanicService.rendezVousSettingsModel.isOmwActive()) {
			if (PanicService.rendezVousSettingsModel.getOmwLatitude() != 0) {
				if (PanicService.statusModel.getInProximity() != StatusModel.ProximityType.IN) {
					btnOnMyWay.setBackgroundDrawable(ContextCompat.getDrawable(PanicService.mainContext, R.drawable.omw_direction));
				} else {
					btnOnMyWay.setBackgroundDrawable(ContextCompat.getDrawable(PanicService.mainContext, R.drawable.omw_inzone));
				}
				((AnimationDrawable) btnOnMyWay.getBackground()).start();
			} else {
				btnOnMyWay.setBackgroundDrawable(ContextCompat.getDrawable(PanicService.mainContext, R.drawable.ic_omwtime));
			}
		}else{
			btnOnMyWay.setBackgroundDrawable(ContextCompat.getDrawable(PanicService.mainContext, R.drawable.ic_omwoff));
		}
	}

	@Override
	public void onBatteryLevelChange(final int battery, final int pos) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ConstraintLayout constraintLayoutDevices = (ConstraintLayout) bleStatus.getChildAt(pos);
					final  ImageView batteryLevelIV = constraintLayoutDevices.findViewById(R.id.batteryLevelIV);

					String name ="battery_" + battery;
					int resID = getResources().getIdentifier(name , "drawable", getActivity().getPackageName());
					Glide.with(MainFragment.this).load(resID).into(batteryLevelIV);
					Log.e("Battery status set ", name+" "+pos+" "+batteryLevelIV.toString());

				}
			});
		}catch (Exception e){
			// Reached when getActivity returns null because the fragment is detached.
			Log.e("Null exception","BatteryLevel");
		}
	}
	@Override
	public void onWifiLevelChange(final int wifi, final int pos) {
		try {
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ConstraintLayout constraintLayoutDevices = (ConstraintLayout) bleStatus.getChildAt(pos);
					final ImageView wifiLevelIV = constraintLayoutDevices.findViewById(R.id.wifiLevelIV);
					// -1 means no Wi-Fi reading, shown with the crossed-out icon.
					if(wifi!=-1){

						String name ="wifi_" + wifi;
						int resID = getResources().getIdentifier(name , "drawable", getActivity().getPackageName());
						Glide.with(MainFragment.this).load(resID).into(wifiLevelIV);
						Log.e("Wifi status set ", name+" "+pos+" "+wifiLevelIV.toString());

					}else{
						Glide.with(MainFragment.this).load(R.drawable.wifi_x).into(wifiLevelIV);

					}
				}
			});
		}catch (Exception e){
			Log.e("Null exception","WifiLevel");
		}
	}

	@Override
	public void showDevices() {
		if (BluetoothService.bluetoothSettingsViewModel.getSettingsValue() == null) {
			return;
		}
		for (int i = 0; i < BluetoothService.bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices().size(); i++) {
			ConstraintLayout constraintLayoutDevices = (ConstraintLayout) bleStatus.getChildAt(i);
			constraintLayoutDevices.setVisibility(View.VISIBLE);
			AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.device_name)
					.setMessage(BluetoothService.getDeviceName(BluetoothService.bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices().get(i)));

			final AlertDialog alert = builder.create();
			constraintLayoutDevices.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					alert.show();
				}
			});
		}
	}

	@Override
	public void hideDevices()
	{	
		// Resets every tile, selected or not, to no Wi-Fi and empty battery; INVISIBLE keeps the
		// space each tile takes in the layout.
		for(int i = 0 ;  i <  bleStatus.getChildCount();i++){
			ConstraintLayout constraintLayoutDevices = (ConstraintLayout) bleStatus.getChildAt(i);
		final  ImageView wifiLevelIV = constraintLayoutDevices.findViewById(R.id.wifiLevelIV);
			final  ImageView batteryLevelIV = constraintLayoutDevices.findViewById(R.id.batteryLevelIV);
			Glide.with(MainFragment.this).load(R.drawable.wifi_x).into(wifiLevelIV);
			Glide.with(MainFragment.this).load(R.drawable.battery_0).into(batteryLevelIV);
			constraintLayoutDevices.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registered here and removed in onStop, so callbacks arrive only while the fragment is
		// started and its views exist.
		BluetoothService.statusCallBack.addBluetoothStatusListener(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		BluetoothService.statusCallBack.removeBluetoothStatusListener(this);
	}

	/**
	 * Opens the alarm-type picker. Before that it checks two gates in turn: app validation, then
	 * whether any custom type is set up; failing either shows a dialog from MainActivity and
	 * stops. The cast throws if the host is not MainActivity, and that exception is caught and
	 * printed.
	 */
	public void customTypeFabLongClick(View v){
		if(!PanicService.generalSettingsModel.isAppValidate()){
			try{
				((MainActivity)getActivity()).validateExpirationDate();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}
		if(PanicService.panicSettingsViewModel.isAllCustomTypeEmpty()){
			try{
				((MainActivity)getActivity()).showNoAccessFeatureDialog();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			return;
		}
		AlarmCustomType alarmCustomType = PanicService.generalSettingsModel.getAlarmCustomType();
		final Context context = v.getContext();
		final NumberPicker typePicker = new NumberPicker(context);
		// Maps each picker position to a type code. Example: with only the medical and fire codes
		// set, the list is [medical, fire] and the map is {0: medical code, 1: fire code}.
		final HashMap<Integer, Integer> indexCodeMap = new HashMap<>();
		final ArrayList<String> stringsList = new ArrayList<>();

		// A type is offered only when its code is non-empty, always in the order roadside,
		// medical, fire.
		if(!PanicService.panicSettingsModel.getRoadsideCode().isEmpty()){
			stringsList.add(AlarmCustomType.ROADSIDE.getName(context));
			indexCodeMap.put(stringsList.size()-1, AlarmCustomType.ROADSIDE.getCode());
		}
		if(!PanicService.panicSettingsModel.getMedicalCode().isEmpty()){
			stringsList.add(AlarmCustomType.MEDICAL.getName(context));
			indexCodeMap.put(stringsList.size()-1, AlarmCustomType.MEDICAL.getCode());
		}
		if(!PanicService.panicSettingsModel.getFireCode().isEmpty()){
			stringsList.add(AlarmCustomType.FIRE.getName(context));
			indexCodeMap.put(stringsList.size()-1, AlarmCustomType.FIRE.getCode());
		}
		typePicker.setMinValue(0);
		typePicker.setMaxValue(stringsList.size()-1);
		typePicker.setDisplayedValues(stringsList.toArray(new String[0]));
		typePicker.setValue(stringsList.indexOf(alarmCustomType.getName(context)));

		FrameLayout frameLayout = new FrameLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		frameLayout.addView(typePicker, layoutParams);
		new AlertDialog.Builder(context)
				.setView(frameLayout)
				.setTitle("Choose alarm type")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Works on a clone so the shared model is replaced through addSettings; if
						// cloning fails, the shared model itself is changed in place.
						GeneralSettingsModel newGeneralSettingsModel;
						try
						{
							newGeneralSettingsModel =
									(GeneralSettingsModel)PanicService.generalSettingsModel.clone();
						}
						catch (CloneNotSupportedException e)
						{		newGeneralSettingsModel = PanicService.generalSettingsModel;
							e.printStackTrace();

						}
						newGeneralSettingsModel.setAlarmCustomType(AlarmCustomType.getAlarmCustomType(indexCodeMap.get(typePicker.getValue())));
						PanicService.generalSettingsViewModel.addSettings(newGeneralSettingsModel);
						updateAlarmCustom(context, newGeneralSettingsModel);
						if(getActivity() !=null){
							((MainActivity)getActivity()).putDisableLookNoAccessFeature();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Recolours the button and reloads its circle-cropped icon from the given settings.
	 */
	public void updateAlarmCustom(Context context,final GeneralSettingsModel generalSettingsModel) {
		alarmTypeButton.setBackgroundTintList(generalSettingsModel.getAlarmCustomType().getColorStateList(context));
		Glide.with(context)
				.load(generalSettingsModel.getAlarmCustomType().getIconId())
				.apply(RequestOptions.circleCropTransform())
				.into(alarmTypeButton);
	}

	

	/**
	 * Sends the user's position to all friends. It applies the same validation and access gates as
	 * the picker, then needs at least one friend and an enabled GPS or network location provider.
	 */
	public void groupFabClick() {
		if(!PanicService.generalSettingsModel.isAppValidate()){
			try{
				((MainActivity)getActivity()).validateExpirationDate();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}

		if(PanicService.emailSettingsViewModel.noAccessToFeature()){
			try{
				((MainActivity)getActivity()).showNoAccessFeatureDialog();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return;

		}
		if(PanicService.friendViewModel.getFriendModels().size()!=0){
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			boolean gps_enabled = false;
			boolean network_enabled = false;

			if(locationManager !=null){
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			}
			if(locationManager!=null && ( gps_enabled || network_enabled)){
				// Disables the button and persists the in-progress flag before sending, so
				// onCreateView keeps it gray if the view is rebuilt mid-send.
				groupFab.setEnabled(false);
				groupFab.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
				PanicService.generalSettingsModel.setCurrentlySending(true);
				PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);
				// Handed to sendToAll; it clears the flag and posts the button re-enable to the UI
				// thread.
				final Runnable callback = new Runnable() {
					@Override
					public void run() {
						PanicService.generalSettingsModel.setCurrentlySending(false);
						PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);
						try{getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									groupFab.setEnabled(true);
									groupFab.setBackgroundTintList(groupFab.getResources().getColorStateList(R.color.colorAccent));
								}
							});}catch (NullPointerException e){
							e.printStackTrace();
						}
					}
				};
				// Two message texts are passed, one for the current position and one for the last
				// known position.
				ArrayList<String> messagePieces = new ArrayList<>();
				messagePieces.add(PanicService.generalSettingsModel.getUsername() + " " + getString(R.string.message_friends_current));
				messagePieces.add(PanicService.generalSettingsModel.getUsername() + " " + getString(R.string.message_friends_last));
				PanicService.friendViewModel.sendToAll(getString(R.string.subject_friends), messagePieces, callback, getString(R.string.position_obtained_on));
			}else{
				// No location provider is enabled: asks the user to turn location on, and OK only
				// dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.position_disable);
				builder.setMessage(R.string.request_location);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				final AlertDialog alert = builder.create();
				alert.show();
			}
		}else{
			// No friends yet: offers to open the friends screen through MainActivity, logging any
			// failure.
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.no_friend_title).setMessage(R.string.no_friend_message)
					.setNegativeButton(R.string.cancel_Btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{((MainActivity)getActivity()).menu_btnFriend_Click();}catch (Exception e){
						Log.e("open friends", "error",e );
					}}}).show();
		}
	}
}
