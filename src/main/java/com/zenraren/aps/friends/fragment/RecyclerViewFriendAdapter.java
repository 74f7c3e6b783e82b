package com.zenraren.aps.friends.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenraren.aps.R;
import com.zenraren.aps.friends.model.FriendModel;
import com.zenraren.aps.helper.hardware.ClickManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This Adapter allows to customize the recyclerview containing the friends list.
 * It also give an onclick listener to open the AddFriendFragment when clicked
 */

public class RecyclerViewFriendAdapter extends RecyclerView.Adapter<RecyclerViewFriendAdapter.RecyclerViewHolder>{

    /**
     * This must be a FragmentActivity, because item clicks cast it to get the fragment manager.
     */
    private Context context;
    private List<FriendModel> friendModels;

    /**
     * Basic Constructor
     */
    RecyclerViewFriendAdapter(Context context, List<FriendModel> friendModels) {
        this.context = context;
        this.friendModels = friendModels;
    }

    /**
     * Update the model containing the friends list and update the recyclerView accordingly
     * @param friendModels list of friends saved as FriendModel
     * @return size of the updated ModelList
     */
    int updateFriendModels(List<FriendModel> friendModels){
        // A null list is treated as empty, so getItemCount() and the returned count never fail on
        // null.
        if(friendModels==null) {
            friendModels = new ArrayList<>();
        }
        // The list is kept by reference, not copied.
        this.friendModels = friendModels;
        notifyDataSetChanged();
        // The count is returned so the caller can show the number of friends without a second
        // call.
        return(this.friendModels.size());
    }

    /**
     * Inflate the layout of a friend item
     */

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_frienditem,
                parent, false);
        return new RecyclerViewHolder(view);
    }

    /**
     * For each item we display the name, the address and the type.
     * @param holder where we init our outlet
     * @param position the position in the recyclerview
     */
    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {

        // The bound model is captured by the click listener, so the id sent matches the row that
        // was bound.
        final FriendModel friendModel = friendModels.get(position);

        holder.nameTv.setText(friendModel.getName());
        holder.contactTv.setText(friendModel.getContact());
        // display sms or email depending on the selected type
        if (friendModel.getContactType().equals(FriendModel.ContactType.SMS)) {
            holder.typeTv.setText(R.string.sms);
        }
        else {
            holder.typeTv.setText(R.string.email);
        }
        // on click, go to the add friend fragment and pass it the id of the selected item.

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check that the user is not clicking too frenetically
                if (ClickManager.cantClick()){
                    return;
                }
                // forward the click to the parent, which closes the name edit if it is open
                ((View)v.getParent()).performClick();

                // Define the bundle related to the clicked friend
                Bundle bundle = new Bundle();
                // The "id" key must match what AddFriendFragment reads, where -1 means a new
                // friend.
                bundle.putInt("id", friendModel.getId());

                AddFriendFragment requestedFragment = new AddFriendFragment();
                requestedFragment.setArguments(bundle);

                FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // This is the same hide and add transaction as FriendFragment.addFriend, but with
                // no 10-friend limit, since an existing friend is being edited.
                fragmentTransaction.hide(fragmentManager.findFragmentByTag("friend_fragment"));
                fragmentTransaction.add(R.id.fragment_container, requestedFragment,
                        "add_friend_fragment").addToBackStack("add_friend_fragment");
                fragmentTransaction.commit();
            }
        });

    }

    @Override
    public int getItemCount() {
        return friendModels.size();
    }

    /**
     * Outlets declaration
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private TextView nameTv, contactTv, typeTv;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
            contactTv = itemView.findViewById(R.id.contactTv);
            typeTv = itemView.findViewById(R.id.typeTv);
        }

    }
}
