/*
 * Sends alert emails over SMTP with the JavaMail API, using the settings passed to the constructor
 * to build one Session that authenticates through this object's own getPasswordAuthentication.
 * Friend alerts go through addEmailToSend, which returns at once and sends on a new thread,
 * recording the outcome on the FriendMessage. Crash reports go through addEmailToSendCrash, which
 * blocks its caller until its send thread ends. Both paths build a multipart HTML message from the
 * same from and user fields, and both rely on the session, which stays null when the settings have
 * no host.
 */
package com.zenraren.aps.friends.helper;

import android.util.Log;

import com.zenraren.aps.osm.GeocoderIQ;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.model.EmailSettingsModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailSender extends Authenticator {

	/**
	 * Login name, also used as the SMTP envelope sender and the Sender header; it is returned with
	 * password on each authentication request.
	 */
	private String user;
	private String password;
	/**
	 * Address placed in the From header of every message and, for crash reports, also used as the
	 * recipient.
	 */
	private String from;
	/**
	 * Stays null when the settings have no host, since the constructor then skips all setup.
	 */
	private Session session = null;

	static {
		// Registered once when the class loads, before any session is created.
		Security.addProvider(new JSSEProvider());
	}

	public EmailSender(EmailSettingsModel emailSettingsModel) {
		if (emailSettingsModel.getHost() != null) {
			this.user = emailSettingsModel.getUserName();
			this.password = emailSettingsModel.getPasswordValue();
			this.from = emailSettingsModel.getFrom();

			Properties props = new Properties();
			props.setProperty("mail.transport.protocol", "smtp");
			props.setProperty("mail.host", emailSettingsModel.getHost());
			// mail.smtp.from sets the envelope sender to the login name, which can differ from the
			// From header.
			props.put("mail.smtp.from", this.user);
			props.put("mail.smtp.auth", emailSettingsModel.getAuth());
			props.put("mail.smtp.port", emailSettingsModel.getPort());
			// STARTTLS is set only when the settings give a value; otherwise the property is left
			// unset.
			if (emailSettingsModel.getSsl() != null) {
				props.put("mail.smtp.starttls.enable", emailSettingsModel.getSsl());
			}
			// Passing this as the Authenticator makes the session call getPasswordAuthentication
			// when a connection needs credentials.
			session = Session.getInstance(props, this);
		}
	}

	/**
	 * Returns immediately; the result arrives later through friendMessage.setSuccess, so success
	 * is still unset right after this call.
	 */
	public void addEmailToSend(final FriendMessage friendMessage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Let something happen in background
				sendMail(friendMessage);
			}
		}).start();
	}

	/**
	 * Mails the thread name, message, cause and both stack traces to the configured from address.
	 * Unlike addEmailToSend it waits for the send thread, so the caller does not continue until
	 * the send has finished or failed; failures are only printed.
	 */
	public void addEmailToSendCrash(final Thread t, final Throwable e) {
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.setSender(new InternetAddress(user));

			message.setRecipient(Message.RecipientType.TO, new InternetAddress(from));

			Calendar c = Calendar.getInstance();
			SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
					SimpleDateFormat.SHORT);
			dateFormat.setTimeZone(c.getTimeZone());

			message.setSubject("Crash APS - " + dateFormat.format(c.getTime()));

			javax.mail.Multipart multipart = new MimeMultipart();
			BodyPart messageBodyPart = new MimeBodyPart();

			String content = "<H2>Crash APS in " + t.getName() + "</H2>";
			content += "<br/><p>Message : " + e.getMessage() + "<p>";
			content += "<br/><p>Cause : " + e.getCause() + "<p>";
			// The cause's frames are listed first, then the throwable's own frames after its
			// toString line.
			if (e.getCause() != null) {
				for (StackTraceElement traceElement : e.getCause().getStackTrace()) {
					content += "<br/><p>" + traceElement.toString() + "</p>";
				}
			}
			content += "<br/><p>stacktrace : " + e.toString() + "<p>";
			for (StackTraceElement traceElement : e.getStackTrace()) {
				content += "<br/><p>" + traceElement.toString() + "</p>";
			}

			messageBodyPart.setContent(content, "text/html");

			multipart.addBodyPart(messageBodyPart);

			message.setContent(multipart);

			// The calling thread waits until the sending thread has finished.
			Thread sender = new Thread(new Runnable() {
				@Override
				public void run() {
					// Let something happen in background
					try {
						// Exceptions here stay in the sender thread and are printed, so the caller
						// cannot tell a failed send from a sent one.
						Transport.send(message);
					} catch (Exception excp) {
						excp.printStackTrace();
					}
				}
			});
			sender.start();

			// Block until the message has been sent or sending failed
			sender.join();
		} catch (Exception ee) {
			// Errors while building the message, or an interrupt while waiting on join, end up
			// here and are only printed.
			ee.printStackTrace();

		}
	}

	/**
	 * Called by the session when a connection needs to authenticate; returns the credentials
	 * captured at construction, which are null if the host was null.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	/**
	 * Runs on the thread started by addEmailToSend. Builds an HTML body with the friend's message,
	 * a map directions link and the time the location was obtained. It may attach an image fetched
	 * from a URL, sends synchronously, and sets success to true only when Transport.send returns.
	 */
	private void sendMail(FriendMessage friendMessage) {
		try {
			// Latitude and longitude appear twice: once as the destination, and again after the @
			// as the view centre with 17z.
			String googleLinkDir = "http://maps.google.com/maps/dir//" + friendMessage.getLocation().getLatitude()
					+ "," + friendMessage.getLocation().getLongitude() + "/@" + friendMessage.getLocation().getLatitude() + ","
					+ friendMessage.getLocation().getLongitude() + ",17z";
			String imageUrl = GeocoderIQ.getStaticCall(PanicService.generalSettingsModel.getLocationIQKey(), friendMessage
					.getLocation().getLatitude(), friendMessage.getLocation().getLongitude(), 16.0, 500, 350);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.setSender(new InternetAddress(user));

			// A comma after the first character means a list, so two addresses joined by a comma
			// parse into two To recipients; a single address, or a string starting with a comma,
			// goes through the InternetAddress constructor.
			if (friendMessage.getContact().indexOf(',') > 0) {
				message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(friendMessage.getContact()));
			} else {
				message.setRecipient(Message.RecipientType.TO, new InternetAddress(friendMessage.getContact()));
			}

			// The subject carries the send time in the short date and time style of the device's
			// default time zone.
			Calendar c = Calendar.getInstance();
			SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
					SimpleDateFormat.SHORT);
			dateFormat.setTimeZone(c.getTimeZone());
			String date = dateFormat.format(c.getTime());

			message.setSubject(friendMessage.getSubject() + " " + date);

			javax.mail.Multipart multipart = new MimeMultipart();

			// The body date is the location fix time, not the send time, shown with a medium date
			// and a short time.
			c = Calendar.getInstance();
			c.setTimeInMillis(friendMessage.getLocation().getTime());
			dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
			dateFormat.setTimeZone(c.getTimeZone());
			String dateLoc = dateFormat.format(c.getTime());

			BodyPart messageBodyPart = new MimeBodyPart();

			String content = "<H2>" + friendMessage.getMessage() + "</H2><br/><a href=\"" + googleLinkDir + "\">"
					+ googleLinkDir + "</a><br/><br/>";
			content += "<H4>" + friendMessage.getObtainedOn() + " " + dateLoc + ".</H4><br/><br/>";
			messageBodyPart.setContent(content, "text/html;  charset=utf-8");

			multipart.addBodyPart(messageBodyPart);

			// An empty URL skips the attachment. Otherwise the data source reads the image from
			// the URL when the message is written out, so a failed fetch fails the whole send.
			if (!imageUrl.equals("")) {
				messageBodyPart = new MimeBodyPart();
				URL url = new URL(imageUrl);
				URLDataSource urlDataSource = new URLDataSource(url);

				messageBodyPart.setDataHandler(new DataHandler(urlDataSource));
				messageBodyPart.setFileName(friendMessage.getSubject());
				// The Content-ID value <image> lets HTML in the message refer to this part as
				// cid:image.
				messageBodyPart.setHeader("Content-ID", "<image>");

				multipart.addBodyPart(messageBodyPart);
			}

			message.setContent(multipart);

			Transport.send(message);
			friendMessage.setSuccess(true);
		} catch (Exception e) {
			Log.e("send", "failed", e);
			friendMessage.setSuccess(false);
		}

	}

	/**
	 * In-memory DataSource whose content type falls back to application/octet-stream when none is
	 * set. Each getInputStream call wraps the same array in a new stream, so it can be read
	 * repeatedly, but it cannot be written.
	 */
	public class ByteArrayDataSource implements DataSource {

		private byte[] data;

		private String type;

		public ByteArrayDataSource(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}

		public ByteArrayDataSource(byte[] data) {
			this.data = data;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getContentType() {
			if (type == null) {
				return "application/octet-stream";
			}
			else {
				return type;
			}
		}

		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(data);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new IOException("Not Supported");
		}

		@Override
		public String getName() {
			return "ByteArrayDataSource";
		}

	}
}
