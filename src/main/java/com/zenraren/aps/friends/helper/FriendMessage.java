/*
 * Carries one alert for one friend: the text, subject, location and a phrase on how the location
 * was obtained, plus a success flag that stays null until a sender records an outcome. send passes
 * the message to the email or SMS sender according to the friend's contact type. Those senders
 * read it back through the getters and set success.
 */
package com.zenraren.aps.friends.helper;

import android.location.Location;

import com.zenraren.aps.friends.model.FriendModel;
import com.zenraren.aps.panic.service.PanicService;

public class FriendMessage implements Comparable<Object> {
	private FriendModel friendModel;
	private String subject;
	private String message;
	private Location location;
	private String obtainedOn;
	private Boolean success = null;

	public FriendMessage(FriendModel friendModel, String subject, String message, Location location, String obtainedOn) {
		super();
		this.friendModel = friendModel;
		this.subject = subject;
		this.message = message;
		this.location = location;
		this.obtainedOn = obtainedOn;
	}

	public String getContact() {
		return this.friendModel.getContact();
	}

	public String getName() {
		return this.friendModel.getName();
	}

	public String getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public String getObtainedOn() {
		return obtainedOn;
	}

	public Boolean getSuccess() {
		return success;
	}

	public Location getLocation() {
		return location;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public FriendModel.ContactType getType() {return this.friendModel.getContactType(); }

	/**
	 * The email catch only sees errors raised while handing the message off; the email itself is
	 * sent on another thread that sets success. Any contact type other than EMAIL or SMS leaves
	 * success at null.
	 */
	public void send() {
		switch (this.friendModel.getContactType()) {
			case EMAIL:
				try {
					PanicService.emailSender.addEmailToSend(this);
				} catch (Exception ex) {
					this.success = false;
				}
				break;
			case SMS:
				PanicService.smsSender.addSMSToSend(this);
				break;
		}
	}

	@Override
	public int compareTo(Object another) {
		if (another instanceof FriendMessage) {
			FriendMessage other = (FriendMessage) another;
			if (other.friendModel.equals(this.friendModel)) {
				return 0;
			} else {
				return 1;
			}
		} else {
			return -1;
		}
	}
}
