/*
 * Shows log entries in a RecyclerView, filtered by a spinner into all logs or alarm, friend,
 * Bluetooth or expiration logs. Each filter has its own LiveData in PanicService.logViewModel, and
 * only the selected one is observed. Selecting a filter first shows any list already loaded, then
 * updates the adapter on each change. Switching filters detaches the old observer before attaching
 * the new one. A log can be scrolled to by its notification id, passed in the arguments under
 * "logId".
 */
package com.zenraren.aps.logs.fragment;

import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.zenraren.aps.R;
import com.zenraren.aps.helper.hardware.ClickManager;
import com.zenraren.aps.logs.helper.LogModelListCreater;
import com.zenraren.aps.logs.helper.LogNotifier;
import com.zenraren.aps.logs.model.LogModel;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.logs.model.LogModelBluetooth;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.logs.model.LogModelFriend;
import com.zenraren.aps.panic.service.PanicService;

import java.util.ArrayList;
import java.util.List;

public class LogFragment extends Fragment {

	// region Variables
	RecyclerView recyclerView;
	RecyclerViewLogAdapter recyclerViewLogAdapter;
	/**
	 * Filter codes equal spinner positions, since onItemSelected stores the position directly; the
	 * entries of R.array.log_type must stay in this order.
	 */
	private final int ALL = 0;
	private final int ALARM = 1;
	private final int FRIEND = 2;
	private final int BLUETOOTH = 3;
	private final int EXPIRATION = 4;
	/**
	 * Filter whose LiveData is observed now. removeObserverFromCurrent reads it to find which
	 * observers to drop, so it may change only between that call and observeCurrent.
	 */
	private int currentObservedType = ALL;
	// endregion

	public LogFragment() {
		// This empty constructor is required.
	}

	/**
	 * Finds the first shown log whose notification id equals id and scrolls to its index; if none
	 * matches, nothing scrolls. It needs onCreateView to have run, since it uses recyclerView and
	 * the adapter.
	 */
	public void scrollToPosition(int id) {
		// The positions are those of the list the adapter shows, which the type filter narrows.
		List<LogModel> logModels = recyclerViewLogAdapter.logModels;

		for (LogModel logModel : logModels) {
			if (logModel.getNotificationId() == id) {
				recyclerView.getLayoutManager().scrollToPosition(logModels.indexOf(logModel));
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_log, container, false);

		recyclerView = fragmentView.findViewById(R.id.LogRecyclerView);
		recyclerViewLogAdapter = new RecyclerViewLogAdapter(new ArrayList<LogModel>(), LogFragment.this);

		// Observes the filter currentObservedType holds. The adapter must exist before this call
		// because the observers write into it.
		observeCurrent();

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(recyclerViewLogAdapter);

		// region FilterSpinner
		Spinner filterLogSpinner = fragmentView.findViewById(R.id.filterLogSpinner);

		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getContext(), R.array.log_type, R.layout.spinner_logitem);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterLogSpinner.setAdapter(arrayAdapter);
		filterLogSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Must run before currentObservedType changes, because it picks the LiveData from
				// the old value. An observer left in place would keep replacing the list with the
				// old filter's logs. If the same position is reported again, removing first keeps
				// a second observer off the same LiveData.
				removeObserverFromCurrent();
				currentObservedType = position;
				observeCurrent();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// endregion

		// region Button Back
		Button backBtn = fragmentView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click is ignored whenever ClickManager.cantClick() is true.
				if (ClickManager.cantClick()) {
					return;
				}
				getActivity().onBackPressed();
			}
		});
		// endregion

		return fragmentView;
	}

	// region Override
	@Override
	public void onResume() {
		super.onResume();
		// Off while this fragment is resumed and back on in onPause.
		LogNotifier.setShouldNotify(false);

		//scroll logs to the log passed in the arguments
		try {
			// A missing arguments bundle throws NullPointerException, which the catch absorbs; the
			// default 0 means no log to scroll to.
			int id = getArguments().getInt("logId", 0);
			if (id != 0) {
				scrollToPosition(id);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogNotifier.setShouldNotify(true);
	}
	// endregion

	private void removeObserverFromCurrent() {
		// Uses the filter still stored, so it detaches this fragment's observers from the previous
		// selection's LiveData only.
		switch (currentObservedType) {
			case ALL:
				PanicService.logViewModel.getLogModelsLiveData().removeObservers(LogFragment.this);
				break;

			case ALARM:
				PanicService.logViewModel.getLogModelsAlarmLiveData().removeObservers(LogFragment.this);
				break;

			case FRIEND:
				PanicService.logViewModel.getLogModelsFriendLiveData().removeObservers(LogFragment.this);
				break;

			case BLUETOOTH:
				PanicService.logViewModel.getLogModelsBluetoothLiveData().removeObservers(LogFragment.this);
				break;

			case EXPIRATION:
				PanicService.logViewModel.getLogModelsExpirationLiveData().removeObservers(LogFragment.this);
				break;
		}
	}

	/**
	 * Each filter follows the same two steps. It shows the list the view model already holds, if
	 * that list is non-null, then observes the LiveData so later loads replace it. Null values
	 * from either source leave the adapter's list unchanged.
	 */
	private void observeCurrent() {
		switch (currentObservedType) {
			case ALL:
				List<LogModel> logModels = PanicService.logViewModel.getLogModels();
				//directly set when loading already done
				if (logModels != null) {
					recyclerViewLogAdapter.setLogModels(logModels, LogFragment.this);
				}
				//wait for loading
				PanicService.logViewModel.getLogModelsLiveData().observe(LogFragment.this, new Observer<LogModelListCreater>() {
					@Override
					public void onChanged(LogModelListCreater logModelListCreater) {
						if (logModelListCreater != null) {
							// The ALL view takes the combined list from LogModelListCreater rather
							// than a per-type list.
							recyclerViewLogAdapter.setLogModels(logModelListCreater.getArrayListCombined(), LogFragment.this);
						}
					}
				});
				break;

			case ALARM:
				List<LogModelAlarm> logModelsAlarm = PanicService.logViewModel.getLogModelsAlarm();
				//directly set when loading already done
				if (logModelsAlarm != null) {
					// The typed list is copied into a new List<LogModel> because a
					// List<LogModelAlarm> cannot be passed where a List<LogModel> is expected. The
					// other typed cases below copy for the same reason.
					List<LogModel> list = new ArrayList<>();
					list.addAll(logModelsAlarm);
					recyclerViewLogAdapter.setLogModels(list, LogFragment.this);
				}
				//wait for loading
				PanicService.logViewModel.getLogModelsAlarmLiveData().observe(LogFragment.this, new Observer<List<LogModelAlarm>>() {
					@Override
					public void onChanged(List<LogModelAlarm> logModelAlarms) {
						if (logModelAlarms != null) {
							List<LogModel> list = new ArrayList<>();
							list.addAll(logModelAlarms);
							recyclerViewLogAdapter.setLogModels(list, LogFragment.this);
						}
					}
				});
				break;

			case FRIEND:
				List<LogModelFriend> logModelsFriend = PanicService.logViewModel.getLogModelsFriend();
				//directly set when loading already done
				if (logModelsFriend != null) {
					List<LogModel> list = new ArrayList<>();
					list.addAll(logModelsFriend);
					recyclerViewLogAdapter.setLogModels(list, LogFragment.this);
				}
				//wait for loading
				PanicService.logViewModel.getLogModelsFriendLiveData().observe(LogFragment.this, new Observer<List<LogModelFriend>>() {
					@Override
					public void onChanged(List<LogModelFriend> logModelFriends) {
						if (logModelFriends != null) {
							List<LogModel> list = new ArrayList<>();
							list.addAll(logModelFriends);
							recyclerViewLogAdapter.setLogModels(list, LogFragment.this);
						}
					}
				});
				break;

			case BLUETOOTH:
				List<LogModelBluetooth> logModelsBluetooth = PanicService.logViewModel.getLogModelsBluetooth();
				//directly set when loading already done
				if (logModelsBluetooth != null) {
					List<LogModel> list = new ArrayList<>();
					list.addAll(logModelsBluetooth);
					recyclerViewLogAdapter.setLogModels(list, LogFragment.this);
				}
				//wait for loading
				PanicService.logViewModel.getLogModelsBluetoothLiveData().observe(LogFragment.this, new Observer<List<LogModelBluetooth>>() {
					@Override
					public void onChanged(List<LogModelBluetooth> logModelBluetooths) {
						if (logModelBluetooths != null) {
							List<LogModel> list = new ArrayList<>();
							list.addAll(logModelBluetooths);
							recyclerViewLogAdapter.setLogModels(list, LogFragment.this);
						}
					}
				});
				break;

			case EXPIRATION:
				List<LogModelExpiration> logModelsExpiration = PanicService.logViewModel.getLogModelsExpiration();
				//directly set when loading already done
				if (logModelsExpiration != null) {
					List<LogModel> list = new ArrayList<>();
					list.addAll(logModelsExpiration);
					recyclerViewLogAdapter.setLogModels(list, LogFragment.this);
				}
				//wait for loading
				PanicService.logViewModel.getLogModelsExpirationLiveData().observe(LogFragment.this, new Observer<List<LogModelExpiration>>() {
					@Override
					public void onChanged(List<LogModelExpiration> logModelExpirations) {
						if (logModelExpirations != null) {
							List<LogModel> list = new ArrayList<>();
							list.addAll(logModelExpirations);
							recyclerViewLogAdapter.setLogModels(list, LogFragment.this);
						}
					}
				});
				break;
		}
	}
}
