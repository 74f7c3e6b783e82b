package com.zenraren.aps.friends.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenraren.aps.R;
import com.zenraren.aps.friends.model.FriendModel;
import com.zenraren.aps.friends.model.FriendModel.ContactType;
import com.zenraren.aps.helper.hardware.ClickManager;
import com.zenraren.aps.helper.hardware.KeyboardManager;
import com.zenraren.aps.panic.service.PanicService;

import java.util.regex.Pattern;

/**
 * This Fragment is called when we add a friend.
 * There is two main part: the contact part where we can enter the number or the address of the
 * friend, and the type selection (SMS or EMail)
 */

public class AddFriendFragment extends Fragment {

    /**
     * The error labels are toggled between VISIBLE and INVISIBLE, never GONE, so showing an error
     * does not shift the layout.
     */
    TextView nameErrorTv, contactErrorTv;
    EditText nameEt, contactET;
    FriendModel friendModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_friend, container, false);

        // get the possible passed friendModel's id
        int friendId = -1;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // A missing "id" and an explicit -1 both mean "new friend", so no stored friend may
            // use id -1.
            friendId = bundle.getInt("id",-1);
        }
        // create or get the friendModel requested by the bundle.
        if (friendId != -1) {
            // get the friend model associated with friendId
            friendModel = PanicService.friendViewModel.getFriendModel(friendId);
        }
        else {
            // create a new friendModel
            friendModel = new FriendModel();
        }

        // init text view for error
        contactErrorTv = view.findViewById(R.id.contactErrorTv);
        nameErrorTv = view.findViewById(R.id.nameErrorTv);

        // init TextEdit for the name
        nameEt = view.findViewById(R.id.nameET);
        // The name and contact are compared with equals() in the verify methods, so the loaded
        // model must never hold null for them.
        nameEt.setText(friendModel.getName());
        // listen to its change
        nameEt.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The model is edited in place on every keystroke, and each change is validated at
                // once so the error label follows the text.
                friendModel.setName(s.toString());
                verifyNameInput();
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }
        });

        // init TextEdit for the Contact
        contactET = view.findViewById(R.id.contactET);
        contactET.setText(friendModel.getContact());
        // set the EditText content type and hint depending on the friendModel ContactType
        if (friendModel.getContactType().equals(FriendModel.ContactType.EMAIL)) {
            contactET.setHint(R.string.hint_email);
            contactET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        else {
            contactET.setHint(R.string.hint_sms);
            contactET.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        contactET.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                friendModel.setContact(s.toString());
                verifyContactInput();
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }
        });

        // init the type spinner (Email or SMS)
        final Spinner contactTypeSpinner = view.findViewById(R.id.typeSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.contact_type, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        contactTypeSpinner.setAdapter(adapter);
        // set the selection depending on the current contactType
        contactTypeSpinner.setSelection(friendModel.getContactType().getCode()-1);
        // when EMAIL or SMS is selected
        contactTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android also calls this for the initial selection; the "not already selected" guards
            // keep that call from clearing the contact loaded for an existing friend.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                switch (pos){
                    case 0: // We select EMAIL
                        // if it was not already selected
                        if (!(friendModel.getContactType() == ContactType.EMAIL) ) {
                            // set contact type
                            friendModel.setContactType(ContactType.EMAIL);
                            // clear contactEt
                            friendModel.setContact("");
                            // The type is set before the text is cleared because setText fires the
                            // contact watcher, and verifyContactInput must see the new type; the
                            // empty-contact error then shows at once.
                            contactET.setText("");
                            // change its type to email and its hint
                            contactET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            contactET.setHint(R.string.hint_email);
                        }
                        break;
                    case 1: // We select SMS
                        if (!(friendModel.getContactType() == ContactType.SMS) ) {
                            // set contact type
                            friendModel.setContactType(ContactType.SMS);
                            // clear contactEt
                            friendModel.setContact("");
                            contactET.setText("");
                            //set the inputType to phone and change its hint
                            contactET.setInputType(InputType.TYPE_CLASS_PHONE);
                            contactET.setHint(R.string.hint_sms);
                        }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // config the button to confirm the creation and save of the model
        Button saveBtn = view.findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check that the user is not clicking too frenetically
                if (ClickManager.cantClick()){
                    return;
                }

                // if both input are correct
                if (verifyNameInput() && verifyContactInput()) {
                    //if we try to save an sms
                    if (friendModel.getContactType().equals(ContactType.SMS)){

                        String warningText = getString(R.string.warningSMS);
                        // The detail text is added only when SMS sending is disabled.
                        if(!PanicService.SMS_ENABLED){
                            warningText = warningText.concat("\n \n")
                                    .concat(getString(R.string.warningSMS_detail));
                        }

                        // The dialog has no cancel button; dismissing it leaves the friend unsaved
                        // and this screen open.
                        new AlertDialog.Builder(getContext())
                                .setIcon(R.drawable.baseline_warning_black_24)
                                .setTitle(R.string.warningSMSTitle)
                                .setMessage(warningText)
                                // if the user confirm the sending of sms
                                .setPositiveButton(getString(android.R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // save the friendmodel and go back on the friendFragment
                                                PanicService.friendViewModel
                                                        .addFriendModel(friendModel);
                                                // Going back pops the "add_friend_fragment" back
                                                // stack entry and shows the hidden friend list
                                                // again.
                                                getActivity().onBackPressed();
                                            }
                                        })
                                .show();


                    }
                    else{
                        // just save the friendmodel and go back on the friendFragment
                        PanicService.friendViewModel
                                .addFriendModel(friendModel);
                        getActivity().onBackPressed();
                    }
                }
                else{
                    // the model is not completed,show the feedback message
                    Toast.makeText(getContext(),
                            R.string.error_friend,
                            Toast.LENGTH_SHORT).show();
                }

            }

        });

        // init the Button to delete a friend
        FloatingActionButton deleteFab = view.findViewById(R.id.deleteFab);
        // The delete button appears only when an existing friend was passed in; a new model has
        // nothing to delete.
        if(friendId!=-1) {
            // display the fab only if a friend is already saved
            deleteFab.setVisibility(View.VISIBLE);
            deleteFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check that the user is not clicking too frenetically
                    if (ClickManager.cantClick()){
                        return;
                    }
                    // delete the friend and go back on the friendFragment
                    PanicService.friendViewModel.deleteFriendModel(friendModel);
                    getActivity().onBackPressed();

                }
            });

        }

        return view;
    }

    // hide the keyboard if we leave the fragment
    @Override
    public void onPause() {
        // The keyboard is hidden before super.onPause() while the activity is still at hand.
        KeyboardManager.hideKeyboard(getActivity());
        super.onPause();

    }

    // hide the keyboard when the user resume on this fragment
    @Override
    public void onResume() {
        super.onResume();
        KeyboardManager.hideKeyboard(getActivity());
    }

    /**
     * Check if the user has entered some name.
     */
    public boolean verifyNameInput(){
        // Only the exact empty string fails, so a name of spaces is accepted.
        if(friendModel.getName().equals("")){
            nameErrorTv.setVisibility(View.VISIBLE);
            return false;
        }
        else{
            nameErrorTv.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * Check if the contact entered is valid depending on the selected ContactType
     */
    public boolean verifyContactInput(){

        // if the contact type is EMAIL
        if(friendModel.getContactType().equals(ContactType.EMAIL)){

            // check that an address has been entered
            if(friendModel.getContact().equals("")){
                // display error
                contactErrorTv.setText(R.string.email_empty_error);
                contactErrorTv.setVisibility(View.VISIBLE);
                return false;
            }
            // check if the entered address is conform to the email pattern
            else if(!Patterns.EMAIL_ADDRESS.matcher(friendModel.getContact()).matches()) {
                // display error
                contactErrorTv.setText(R.string.email_pattern_error);
                contactErrorTv.setVisibility(View.VISIBLE);
                return false;
            }
            // no error
            else {
                // hide error
                contactErrorTv.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        else{
            // regex for the phone number
            Pattern p = Pattern.compile("(^\\+|\\s{0})([0-9 ]+?)([0-9])$");

            // check that a phone number has been entered
            if(friendModel.getContact().equals("")){
                // display error
                contactErrorTv.setText(R.string.sms_empty_error);
                contactErrorTv.setVisibility(View.VISIBLE);
                return false;
            }
            // check if the entered phone number match the regex
            else if(!p.matcher(friendModel.getContact()).matches()) {
                // display error
                contactErrorTv.setText(R.string.sms_pattern_error);
                contactErrorTv.setVisibility(View.VISIBLE);
                return false;
            }
            else{
                // hide error
                contactErrorTv.setVisibility(View.INVISIBLE);
                return true;
            }

        }
    }

}
