package com.zenraren.aps.logs.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenraren.aps.R;
import com.zenraren.aps.logs.model.LogModel;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.logs.model.LogModelFriend;
import com.zenraren.aps.logs.viewModel.LogViewModel;

import java.util.List;

/**
 * Binds the list a LogFragment hands it to rows of recycler_logitem, filling icons, title, message
 * and date from each LogModel. An alarm row whose state still allows it shows a cancel control.
 * Tapping it marks the alarm CANCEL and saves it through the fragment's LogViewModel.
 */
public class RecyclerViewLogAdapter extends RecyclerView.Adapter<RecyclerViewLogAdapter.RecyclerViewHolder> {

	// region Variables
	List<LogModel> logModels;
	private Context context;
	private LogFragment logFragment;
	// endregion

	RecyclerViewLogAdapter(List<LogModel> logModels, LogFragment logFragment) {
		this.logModels = logModels;
		this.context = logFragment.getContext();
		this.logFragment = logFragment;
	}

	/**
	 * Replaces the list reference rather than copying it, then notifyDataSetChanged rebinds every
	 * row; context and fragment are refreshed from the caller each time.
	 */
	void setLogModels(List<LogModel> logModels, LogFragment logFragment) {
		this.logModels = logModels;
		this.context = logFragment.getContext();
		this.logFragment = logFragment;
		notifyDataSetChanged();
	}

	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_logitem, parent, false);

		return new RecyclerViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerViewHolder holder, int position) {
		LogModel logModel = logModels.get(position);

		//friend model and expiration model has no avatar
		if (logModel instanceof LogModelExpiration || logModel instanceof LogModelFriend) {
			// Clears any image left from a recycled row; otherwise another row's avatar would show
			// here, and so would an avatar that Glide is still loading for it.
			Glide.with(context).clear(holder.smallIcon);
			holder.smallIcon.setImageBitmap(null);
		}

		//normal
		else {
			// Other log types load their small icon through Glide with a circular crop; a newer
			// load into the same view replaces an earlier one.
			Glide.with(context)
					.load(logModel.getSmallIconResource(context))
					.apply(RequestOptions.circleCropTransform())
					.into(holder.smallIcon);
		}

		// Set on every bind because rows are recycled and would otherwise keep the previous log's
		// values.
		holder.smallIcon.setBackgroundResource(logModel.getBackgroundResource(context));
		holder.largeIcon.setImageResource(logModel.getLargeIconResource(context));
		holder.titleTV.setText(logModel.getTitleCharSequence(context));
		holder.messageTV.setText(logModel.getMessageCharSequence(context));
		holder.dateTimeTV.setText(logModel.getDateTimeCharSequence());

		// The listener is replaced on each bind. It tests isCancellable again at click time,
		// because the alarm may have changed state after the row was bound. It changes the model
		// in place, then passes it to updateLogModel on the LogViewModel scoped to logFragment.
		holder.cancelTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (logModel instanceof LogModelAlarm) {
					//only cancel some states
					if (isCancellable((LogModelAlarm) logModel)) {
						((LogModelAlarm) logModel).setSendState(LogModelAlarm.SendState.CANCEL);

						ViewModelProviders.of(logFragment).get(LogViewModel.class).updateLogModel(logModel);
					}
				}
			}
		});

		//region Cancel
		if (logModel instanceof LogModelAlarm && isCancellable((LogModelAlarm) logModel)) {
			// Visibility is set in both branches, so a recycled row does not keep a cancel control
			// from an earlier alarm.
			holder.cancelTV.setVisibility(View.VISIBLE);
		} else {
			holder.cancelTV.setVisibility(View.GONE);
		}
		//endregion
	}

	//only cancel some states
	private boolean isCancellable(LogModelAlarm logModelAlarm) {
		// True only when the send state is none of SUCCEED, FAILED or CANCEL and the type is
		// neither RENDEZVOUS nor MANUAL_TEST. For example, a PANIC alarm in RETRYING is
		// cancellable, a MANUAL_TEST one in SENDING is not, and a null state counts as
		// cancellable.
		return  logModelAlarm.getSendState() != LogModelAlarm.SendState.SUCCEED &&
				logModelAlarm.getSendState() != LogModelAlarm.SendState.FAILED &&
				logModelAlarm.getSendState() != LogModelAlarm.SendState.CANCEL &&
				logModelAlarm.getAlarmType() != LogModelAlarm.AlarmType.RENDEZVOUS &&
				logModelAlarm.getAlarmType() != LogModelAlarm.AlarmType.MANUAL_TEST;
	}

	@Override
	public int getItemCount() { return logModels.size(); }


	// Displays logs in <RecyclerView>.
	static class RecyclerViewHolder extends RecyclerView.ViewHolder {

		// region Variables
		private ImageView smallIcon;
		private ImageView largeIcon;
		private TextView titleTV;
		private TextView messageTV;
		private TextView dateTimeTV;
		private TextView cancelTV;
		// endregion

		RecyclerViewHolder(View itemView) {
			super(itemView);

			// Looks up the row's views once, so each bind reuses them.
			smallIcon = itemView.findViewById(R.id.smallIconIV);
			largeIcon = itemView.findViewById(R.id.bigIconIV);
			titleTV = itemView.findViewById(R.id.titleTV);
			messageTV = itemView.findViewById(R.id.messageTV);
			dateTimeTV = itemView.findViewById(R.id.dateTimeTV);
			cancelTV = itemView.findViewById(R.id.cancelTV);
		}
	}

}
