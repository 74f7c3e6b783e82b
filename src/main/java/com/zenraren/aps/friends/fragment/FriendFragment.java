package com.zenraren.aps.friends.fragment;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenraren.aps.R;
import com.zenraren.aps.friends.model.FriendModel;
import com.zenraren.aps.helper.hardware.ClickManager;
import com.zenraren.aps.helper.hardware.KeyboardManager;
import com.zenraren.aps.panic.service.PanicService;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the list of friends and lets the user add one. In this fragment,
 * the user can also set his name.
 */

public class FriendFragment extends Fragment {

    TextView nameTv, friendsNumber;
    FloatingActionButton editFab;
    EditText nameEt;
    RecyclerViewFriendAdapter recyclerViewFriendAdapter;
    private LinearLayout linearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_friend, container, false);

        // init the friend list view
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewFriend);
        // The adapter starts empty and is filled in onResume, which runs after the view is built.
        recyclerViewFriendAdapter = new RecyclerViewFriendAdapter(getActivity(), new ArrayList<FriendModel>());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(recyclerViewFriendAdapter);

        // This layout supplies the window token used to force the soft keyboard open.
        linearLayout = view.findViewById(R.id.friendsLL);

        // init the fab to add a friend
        FloatingActionButton addFab = view.findViewById(R.id.addFAB);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check that the user is not clicking too frenetically
                if (ClickManager.cantClick()){
                    return;
                }
                // hide the keyboard
                if (nameEt.getVisibility() == View.VISIBLE) {
                    hideNameEt(true);
                }

                addFriend();
            }
        });

         // if we click somewhere on the layout, close the keyboard
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(v.equals(nameEt)) && nameEt.getVisibility() == View.VISIBLE){
                    hideNameEt(true);
                }
            }
        });

        // init the textview indicating the number of friends
        friendsNumber = view.findViewById(R.id.friendsNumber);

        // init the fab to edit the name
        editFab = view.findViewById(R.id.editFab);
        editFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideNameEt(false);
            }
        });

        // when we are done typing and press enter on the keyboard, close the keyboard
        nameEt = view.findViewById(R.id.nameEt);
        // Only ACTION_DOWN of Enter is consumed, so the matching key-up does not commit the edit a
        // second time.
        nameEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // if the pressed key is the enter key
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    hideNameEt(true);
                    return true;
                }
                return false;
            }
        });

        // Init the user's name display
        nameTv = view.findViewById(R.id.nameTv);
        // when we click on it, open the keyboard , make editFab invisible , make nameEt visible
        nameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNameEt(false);
            }
        });
        // if user already entered a name
        if (!PanicService.generalSettingsModel.getUsername().equals("")) {
            nameTv.setText(PanicService.generalSettingsModel.getUsername());
            nameTv.setTextColor(getResources().getColor(android.R.color.black));
        }

        return view;
    }


    /**
     * Show or hide the keyboard according to the visibility.
     * It also change the name's visibility and save the given username after a typing.
     * @param hide if this boolean is true, we hide the keyboard and display the username.
     */
    private void hideNameEt(boolean hide) {

        // true commits the edit (save, show the label, hide the keyboard); false opens the editor
        // with the saved name.
        if (hide) {

            nameTv.setVisibility(View.VISIBLE);
            editFab.setVisibility(View.VISIBLE);
            nameEt.setVisibility(View.GONE);

            // save the name in the settings
            PanicService.generalSettingsModel.setUsername(nameEt.getText().toString());
            // Every commit path saves, including Enter, the add button, a list click and onPause,
            // so the name is persisted even without pressing Enter.
            PanicService.generalSettingsViewModel.addSettings(
                    PanicService.generalSettingsModel);

            nameTv.setText(PanicService.generalSettingsModel.getUsername());
            KeyboardManager.hideKeyboard(getActivity());

        } else {

            nameTv.setVisibility(View.GONE);
            // The label turns black here so that after the first edit it no longer uses the
            // placeholder colour.
            nameTv.setTextColor(getResources().getColor(android.R.color.black));

            editFab.setVisibility(View.GONE);
            nameEt.setVisibility(View.VISIBLE);
            nameEt.requestFocus();
            nameEt.setText(PanicService.generalSettingsModel.getUsername());

            // show keyboard
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(linearLayout.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
            } catch (Exception e){
            }
        }
    }

    /**
     * When the fragment gains focus, update the recyclerView containing the friends list.
     * Listen to the friend model LiveData to keep the RecyclerView updated.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Show the friends saved at the moment in the RecyclerView
        recyclerViewFriendAdapter.updateFriendModels(
                PanicService.friendViewModel.getFriendModels());

        // Listen to friend model, so we can keep update the friend's recyclerview. The observer of
        // an earlier resume is dropped first, so one update runs per change.
        PanicService.friendViewModel.getFriendModelsLiveData().removeObservers(this);
        PanicService.friendViewModel.getFriendModelsLiveData().observe(
                this, new Observer<List<FriendModel>>() {
                    @Override
                    public void onChanged(List<FriendModel> friendModels) {
                        // Update recyclerview
                        friendsNumber.setText(Integer.toString(
                                recyclerViewFriendAdapter.updateFriendModels(friendModels)));
                    }
                });
    }

    /**
     * If the fragment loses focus, check that there is no edit open, and close the phone keyboard
     * if it is open.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen with the name editor open saves the typed name.
        if (nameEt.getVisibility() == View.VISIBLE) {
            hideNameEt(true);
        }

    }

    /**
     * Open the add friend fragment.
     */
    private void addFriend(){

        // Check that the number of friends does not exceed the max
        if (recyclerViewFriendAdapter.getItemCount()>=10){
            // If so, inform the user and do not open the add friend fragment.
            Toast.makeText(getContext(), R.string.max_friend, Toast.LENGTH_LONG).show();
            return;
        }

        AddFriendFragment requestedFragment = new AddFriendFragment();

        if(getActivity()!=null) {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The list is hidden, not replaced, so it keeps its state. This needs it to have been
            // added with the tag "friend_fragment", and the back stack entry lets back navigation
            // unhide it.
            fragmentTransaction.hide(fragmentManager.findFragmentByTag("friend_fragment"));
            fragmentTransaction.add(R.id.fragment_container,requestedFragment,"add_friend_fragment")
                    .addToBackStack("add_friend_fragment");
            fragmentTransaction.commit();
        }
    }
}
