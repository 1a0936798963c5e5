/*
 * Watches an IMAP mailbox folder and turns each new mail from a permitted sender into one or more
 * alarms for the alarm pool. The GUI elements from buildGUI are copied into fields by
 * setNewParameters, which must run before run, since run connects with those fields. run connects
 * over IMAPS, registers a message-count listener, schedules a reconnect timer and then blocks in
 * an IDLE loop until stopInput sets stopped and closes the store. Each new message is read by
 * newMessageAdded, which uses getText and cleanText for the body, parseAlarm for the alarm table
 * and sendAlarmData to hand it over.
 */
package mailInput;

import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import server.AlarmData;
import server.IAlarmPool;
import server.guielements.Checkbox;
import server.guielements.GUIElement;
import server.guielements.Label;
import server.guielements.Password;
import server.guielements.Text;
import server.guielements.Textarea;
import server.input.AbstractInput;

public class MailInput extends AbstractInput {

	private static final long serialVersionUID = 1L;

	private String mailserver = "";
	private String username   = "";
	private String password   = "";
	private String fold       = "INBOX";

	private transient Timer timer;
	/**
	 * Transient, so after deserialization it is rebuilt in run from validMails, the serialized
	 * list of address strings.
	 */
	private transient List<InternetAddress> validMailsAsAddress = new ArrayList<InternetAddress>();
	private List<String> validMails = new ArrayList<String>();
	private boolean isSSL = true;
	
	private transient Store store;
	/**
	 * Volatile because stopInput sets it from another thread while the IDLE loop reads it.
	 */
	private transient volatile boolean stopped;

	/**
	 * When not empty, the units named here replace the mail subject as alarm target.
	 */
	private String fallback = "";

	public MailInput(IAlarmPool alarmPool) {
		super(alarmPool);
		this.setName("Mail-Input");
		this.setDaemon(true);
	}

	/**
	 * The port argument is not stored, and unlike the other constructor this one does not mark the
	 * thread as a daemon.
	 */
	public MailInput(IAlarmPool alarmPool, int port) {
		super(alarmPool);
		this.setName("Mail-Input");
	}
	
	public void run() {
		// The "activ" checkbox value from buildGUI; when it is false the method returns before the
		// logger is even set.
		boolean activ = (Boolean)inputData.get("activ").getValue();
		// Because isSSL is reset to true here, the store below is always the "imaps" one that the
		// mail.imaps.* properties configure.
		isSSL = true;
		if(!activ) return;
		logger = Logger.getLogger(this.getClass());
		logger.info("Mail-Überwachung gestartet");
		Authenticator auth = new Authenticator() {
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		};
		Properties props = new Properties();
		props.setProperty("mail.imaps.host", mailserver);
		props.setProperty("mail.imaps.user", username);
		props.setProperty("mail.imaps.password", password);
		props.setProperty("mail.imaps.auth", "true");
		props.setProperty("mail.imaps.starttls.enable", "true");
		props.setProperty("mail.imaps.socketFactory.port",String.valueOf(993));
		props.setProperty("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.setProperty("mail.imaps.socketFactory.fallback", "false");
		
		Session session = Session.getInstance(props, auth);
		// Rebuilt from the serialized strings each time the input starts; entries that fail to
		// parse are only logged and left out.
		validMailsAsAddress = new ArrayList<InternetAddress>();
		for (String s : validMails) {
			try {
				validMailsAsAddress.add(new InternetAddress(s));
			} catch (AddressException e) {
				logger.warn("Ungültiges Mail-Format", e);
			}	
		}
			
		try {
			logger.info("Verbinde zu " + mailserver + "@" + username + "(imapSSL)... ");
			
			store = isSSL ? session.getStore("imaps") : session.getStore("imap");
			store.connect();
			logger.info("Verbindung erfolgreich hergestellt");
			final IMAPFolder folder = (IMAPFolder)store.getFolder(fold);
			// The listener is added before the folder is opened, so it already sees messages
			// announced during the first IDLE.
			folder.addMessageCountListener(new MessageCountAdapter() {
				@Override
				public void messagesAdded(MessageCountEvent e) {
					try {
						logger.info("Neue Nachrichten sind eingetroffen");
						newMessageAdded(e);
					} catch (Exception e1) {
						logger.error(e1.getMessage(), e1);
					}
				}
			});
	
			folder.open(Folder.READ_WRITE);
			logger.debug("Ordner: Schreib/Lese Rechte erhalten");
			logger.debug(folder.getMessageCount() + " Nachrichten sind bereits im Postfach");
			logger.debug("Anzahl berechtiger Absender: " + validMailsAsAddress.size());
			logger.debug("Postfach wird nun abgehört");
			
			
			StoreTimerTask ttStore = new StoreTimerTask(store, logger);
			timer = new Timer();
			// The reconnect check first runs after 10 seconds and then every 900000 ms, i.e. every
			// 15 minutes.
			timer.schedule(ttStore, 10000, 900000);

			// blocks this thread and keeps the IDLE connection alive
			IMAPIdleThread t = new IMAPIdleThread(folder);
			// run is called directly rather than started, so this input thread itself stays in the
			// IDLE loop until it ends.
			t.run();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Handles every message of the event, authorized or not, and flags each one DELETED afterwards
	 * so it is processed only once.
	 */
	protected void newMessageAdded(MessageCountEvent e) throws MessagingException, IOException {
		Message[] messages = e.getMessages();

		for (Message message : messages) {
			Address[] address = message.getFrom();
			// A mail without a sender gets a one-element array holding null, which never matches a
			// parsed address and is logged as not permitted.
			if(address == null || address.length == 0) {
				address = new Address[1];
			}
			if(validMailsAsAddress != null) {
				if(validMailsAsAddress.contains(address[0])) {
					logger.info("Eingegangene Email ist berechtigt eine Alamierung auszulösen ("+address[0]+")!");

					String subject = "";
					// A set fallback always wins over the subject; for example fallback
					// "12345;23456" alarms both units whatever the subject says.
					if(!fallback.equals("")) {
						logger.debug("Verwende Standardalamierungseinheit " + fallback);
						subject = fallback.trim();
					} else {
						subject = message.getSubject();
						logger.debug("Folgende Einheiten alamieren: " + subject);
					}

					String text = getText(message);
					logger.debug("Messagetext:\n" + text);
					// delete html tags
					text = text == null ? "" : cleanText(text);

					logger.debug("Clean-Messagetext:\n" + text);

					logger.debug("Text erfolgreich ausgelesen");

					// An empty or null target creates no alarm, but the message is still flagged
					// deleted below.
					if(subject != null && !subject.equals("")) {
						if(subject.contains(";")) {
							// Each unit gets its own AlarmData with the same text; "12345;23456"
							// gives two alarms, while "12345" alone takes the else branch. Units
							// are not trimmed.
							String[] units = subject.split(";");
							for(int j=0;j<units.length;j++) {
								String unit = units[j];
								Date date = new Date();
								sendAlarmData(new AlarmData(parseAlarm(text, unit), date));
								logger.info("neuen Alarm für " + unit + " erstellt!");
							}
						} else {
							Date date = new Date();
							sendAlarmData(new AlarmData(parseAlarm(text, subject), date));
							logger.info("neuen Alarm für " + subject + " erstellt!");
						}
					}
				} else {
					logger.warn("Eingegangene Email ist nicht berechtigt eine Alamierung auszulösen ("+address[0]+")!");
				}
			}
			// The flag only marks the message; it is removed from the folder when the server
			// expunges it.
			if(!message.isExpunged()) {
				message.setFlag(Flags.Flag.DELETED, true);
			}
			logger.debug("Nachricht im Postfach gelöscht!");
		}
	}

	/**
	 * Keeps the folder open and re-enters IDLE after each notification or error, while the
	 * listener in run does the actual message handling.
	 */
	class IMAPIdleThread implements Runnable {

		private IMAPFolder folder;

		public IMAPIdleThread(IMAPFolder folder) {
			this.folder = folder;
		}

		public void run() {
			while (!stopped) {
				try {

					logger.debug("IDLE Connection to " + folder.getName() + " established");
					if (!folder.isOpen()) {
						folder.open(Folder.READ_WRITE);
					}
					// With true, idle returns after the first notification, so the loop re-enters
					// IDLE and reopens the folder if it was closed meanwhile.
					folder.idle(true);
				} catch (MessagingException e) {
					logger.error(e.getMessage(), e);
					try {
						// wait before the next attempt, so a lost connection does not spin
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
						// An interrupt during the back-off ends the loop for good.
						return;
					}
				}
				logger.debug("Refresh IDLE Connection");
			}
		}
	}

	/**
	 * Removes the first tag found and every identical copy of it, repeating until no '<' is left;
	 * "a<b>c</b><br>d" becomes "ac\nd". A '<' without a following '>' stops the loop and keeps the
	 * rest as is.
	 */
	private String cleanText(String text) {
		while(text.contains("<")) {
			int start = text.indexOf("<");
			int end = text.indexOf(">", start);
			if(end < 0) {
				break;
			}
			String substring = text.substring(start, end+1);
			logger.debug("Tag to be removed: " + substring);
			if(substring.equals("<br>")) {
				text = text.replace(substring, "\n");
			} else {
				text = text.replace(substring, "");
			}
		}
		if(text.contains("&nbsp;")) {
			// Non-breaking spaces become line breaks, not spaces.
			text = text.replace("&nbsp;", "\n");
		}
		return text;
	}

	/**
	 * Returns the first text found in the part tree, or null when there is none.
	 */
	private String getText(Part p) throws
	MessagingException, IOException {
		if (p.isMimeType("text/*")) {
			return (String)p.getContent();
		}

		// Plain text is remembered and returned only if no html part comes; an html part is
		// returned at once, and any other part type ends the search with its own text, even if
		// that is null.
		if (p.isMimeType("multipart/alternative")) {
			// prefer html text over plain text
			Multipart mp = (Multipart)p.getContent();
			String text = null;
			for (int i = 0; i < mp.getCount(); i++) {
				Part bp = mp.getBodyPart(i);
				if (bp.isMimeType("text/plain")) {
					if (text == null)
						text = getText(bp);
					continue;
				} else if (bp.isMimeType("text/html")) {
					String s = getText(bp);
					if (s != null)
						return s;
				} else {
					return getText(bp);
				}
			}
			return text;
		} else if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart)p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String s = getText(mp.getBodyPart(i));
				if (s != null)
					return s;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return "Mail-Eingang Überwachung";
	}

	@Override
	public String getAuthor() {
		return "Alertworks";
	}

	@Override
	public String getCurrentVersion() {
		return "1.0";
	}

	@Override
	public String getDescription() {
		return "Überwacht ein eMail-Postfach und alarmiert bei einer neuen Mail.";
	}

	@Override
	public ImageIcon getIcon16() {
		return new ImageIcon(this.getClass().getResource("/mailInput/logo-16.png"));
	}

	@Override
	public ImageIcon getIcon48() {
		return new ImageIcon(this.getClass().getResource("/mailInput/logo-48.png"));
	}

	@Override
	public Hashtable<String, String> parseAlarm(String message, String code) {
		Hashtable<String, String> tab = new Hashtable<String, String>();
		tab.put("address", code);
		tab.put("message", message);
		tab.put("timestamp", String.valueOf(new Date().getTime()));
		logger.debug("Alarm parsed!");
		return tab;
	}

	@Override
	public void sendAlarmData(AlarmData alarmData) {
		logger.debug("Fuege Alarm dem Pool hinzu");
		alarmPool.addAlarmData(alarmData);
	}

	@Override
	public void buildGUI() {
		// The keys put into inputData here are the ones run and setNewParameters read back, so
		// renaming one means changing it in all three places.
		Label label = new Label("Dieses InputPlugin dient zur Anbindung eines Email-Postfachs für Alamierungen.<br>Aus Sicherheitsgründen werden dabei nur IMAPS Konten unterstützt,<br>d.h. IMAP Konten die SSL unterstützen", "Beschreibung", 0);
		inputData.put("description", label);

		GUIElement element;
		element = new Checkbox("Aktivieren", "Schaltet das Alive-Input-Plugin aktiv", 1);
		element.setValue(false);
		inputData.put("activ", element);
		
		element = new Text("Benutzername", "Benutzername des Email-Kontos", 2);
		element.setValue("Benutzername");
		inputData.put("username", element);
		
		element = new Password("Passwort", "Passwort des Email-Kontos", 3);
		element.setValue("password");
		inputData.put("password", element);
		
		element = new Text("Posteingangsserver", "Adresse des Posteingangsserver", 4);
		element.setValue("imap.beispiel.de");
		inputData.put("server", element);
		
		element = new Text("Ordner", "Ordner des Email-Kontos der überwacht werden soll", 5);
		element.setValue("INBOX");
		inputData.put("folder", element);
		
		element = new Textarea("Absender-Email", "Diese Email-Adressen sind berechtigt um Alamierungen auszulösen.\n" +
				"Jede Zeile entspricht einer Absenderadresse", 7);
		inputData.put("from", element);
		element.setValue("");
		
		element = new Text("Alamierungseinheit", "Wird diese Einheit/en eingetragen, so wird immer diese Einheit alamiert.\n\r" +
				"Der Betreff wird dann als Alamierungsziel ignoriert!\n\r" +
				"Mehrere Einheiten im folgenden Format 12345;23456", 8);
		inputData.put("fallback", element);
		element.setValue("");
	}

	@Override
	public void setNewParameters() {
		
		// Both lists start empty, so addresses removed from the GUI do not survive a parameter
		// change.
		validMailsAsAddress = new ArrayList<InternetAddress>();
		validMails = new ArrayList<String>();
		
		if(logger == null) {
			logger = Logger.getLogger(this.getClass());
		}

		if(inputData.get("username") != null) {
			username = ((String)inputData.get("username").getValue()).trim();
		}
		if(inputData.get("password") != null) {
			password = ((String)inputData.get("password").getValue()).trim();
		}
		if(inputData.get("server") != null) {
			mailserver = ((String)inputData.get("server").getValue()).trim();
		}
		if(inputData.get("folder") != null) {
			fold = ((String)inputData.get("folder").getValue()).trim();
		}
		if(inputData.get("from") != null) {
			// Entries are split on any whitespace or the platform line separator, so several
			// addresses on one line also work; empty pieces are skipped.
			String[] froms = ((String)inputData.get("from").getValue()).split("\\s|"+System.getProperty("line.separator"));
			for (String string : froms) {
				if(string != null && !string.equals("")) {
					// A failed format check only logs; the address is still added if
					// InternetAddress accepts it.
					if(!validateMailAddress(string)){
						logger.info("Berechtigungs-Adresse besitzt kein korrektes Format \"adresse@host.domain\"");
					}
					try {
						validMailsAsAddress.add(new InternetAddress(string));
						validMails.add(string.trim());
					} catch (AddressException e) {
						logger.error("Falsches Email-Format: " + string);
					}
				}
			}
		}
		if(inputData.get("fallback") != null) {
			fallback = ((String)inputData.get("fallback").getValue()).trim();
		}
	}

	@Override
	public void stopInput() {
		if(timer != null) {
			timer.cancel();
			logger.info("Mail-Input gestoppt");
		}
		stopped = true;
		try {
			// closing the store ends the IDLE of its folder
			if(store != null) {
				store.close();
			}
		} catch (MessagingException e) {
			logger.error(e.getMessage(), e);
		}
	}

	private boolean validateMailAddress(String mailAddress) {
		if(mailAddress.contains("@") && mailAddress.substring(mailAddress.indexOf("@")).contains(".")) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		store.close();
		logger.debug("Verbindung zum Postfach beendet!");
	}

}
