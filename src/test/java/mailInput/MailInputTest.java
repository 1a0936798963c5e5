/*
 * Drives MailInput against one shared GreenMail with SMTP and IMAPS, using a single watching
 * instance that is started once for the whole class. A list stands in for the alarm pool and
 * collects the alarms. Each test mails test@localhost through deliver, which polls GreenMail's
 * store until that mail carries the DELETED flag. The test treats the flag as the sign that
 * MailInput has handled the mail, and then inspects the collected alarms. Setup order matters: SSL
 * trust properties first, then the server, then the input, then a warm-up mail.
 */
package mailInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import server.AlarmData;

/** MailInput as the host joins it, against one GreenMail with IMAPS on 993: its IDLE thread never ends. */
public class MailInputTest {

	private static final String LISTED = "leitstelle@localhost";
	private static GreenMail greenMail;
	/**
	 * MailInput's own thread appends to this list while test threads read and clear it, which is
	 * why a copy-on-write list is used.
	 */
	private static List<AlarmData> alarms = new CopyOnWriteArrayList<AlarmData>();
	private static MailInput input;
	/**
	 * Shared counter that keeps mail ids unique across tests: the third mail sent is "Mail 3".
	 */
	private static int sent;

	@BeforeClass
	public static void startServer() throws Exception {
		// Copies GreenMail's bundled keystore to a file so that JSSE trusts its certificate for
		// IMAPS; the default SSL context reads these properties once, so they must be set before
		// any SSL connection.
		File trustStore = File.createTempFile("greenmail", ".p12");
		try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
			Files.copy(in, trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		startGreenMail();
		input = newInput(true);
		input.start();
		waitForInput();
	}

	private static void startGreenMail() {
		greenMail = new GreenMail(new ServerSetup[] { ServerSetup.SMTP, ServerSetup.IMAPS });
		greenMail.setUser("test@localhost", "test", "test");
		greenMail.start();
	}

	/** A mail that arrives before the folder is watched is never handled: sends until one is. */
	private static boolean waitForInput() throws Exception {
		// Up to ten warm-up mails, each waited on for about two seconds. The sender is not listed,
		// so these mails raise no alarms.
		for (int i = 0; i < 10; i++) {
			if (deliver("fremd@localhost", "Start", "text/plain")) {
				return true;
			}
		}
		return false;
	}

	@AfterClass
	public static void stopServer() {
		// The input is stopped before the server, so its thread is not left retrying against a
		// stopped server.
		input.stopInput();
		greenMail.stop();
	}

	@Before
	public void clearAlarms() {
		// Clears warm-up and earlier alarms so that each test's counts start at zero.
		alarms.clear();
	}

	private static MailInput newInput(boolean activ) {
		// The method reference alarms::add serves as the pool that receives each AlarmData.
		MailInput mailInput = new MailInput(alarms::add);
		mailInput.buildGUI();
		mailInput.getInputData().get("activ").setValue(activ);
		mailInput.getInputData().get("username").setValue("test");
		mailInput.getInputData().get("password").setValue("test");
		mailInput.getInputData().get("server").setValue("localhost");
		// Two senders separated by a newline; the tests send from the second one.
		mailInput.getInputData().get("from").setValue("blue@localhost\n" + LISTED);
		mailInput.setNewParameters();
		return mailInput;
	}

	/** Sends a mail to test@localhost and tells whether MailInput flagged it deleted within two seconds. */
	private static boolean deliver(String from, String body, String type) throws Exception {
		// Pre-increment, so the first mail is "Mail 1".
		String id = "Mail " + ++sent;
		// The subject "111;222" becomes one alarm per entry, with addresses 111 and 222.
		GreenMailUtil.sendMessageBody("test@localhost", from, "111;222", id + "<br>" + body, type, ServerSetup.SMTP);
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			for (StoredMessage message : greenMail.getManagers().getImapHostManager()
					.getInbox(greenMail.getManagers().getUserManager().getUser("test")).getMessages()) {
				// Matching on id + "<" keeps "Mail 1" from also matching a body that begins "Mail
				// 10<br>".
				if (GreenMailUtil.getBody(message.getMimeMessage()).startsWith(id + "<")
						&& message.isSet(Flags.Flag.DELETED)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void listedSenderRaisesAlarmPerUnitWithCleanedText() throws Exception {
		// The expected message shows that <br> becomes a newline and that the <b> tags are
		// removed.
		assertTrue(deliver(LISTED, "<b>Brand</b> Hauptstr. 1", "text/html"));
		assertEquals(2, alarms.size());
		assertEquals("111", alarms.get(0).getData().get("address"));
		assertEquals("222", alarms.get(1).getData().get("address"));
		assertEquals("Mail " + sent + "\nBrand Hauptstr. 1", alarms.get(1).getData().get("message"));
	}

	@Test
	public void fallbackReplacesSubject() throws Exception {
		// The input is shared, so the finally block resets fallback to empty to give later tests
		// their subject-derived addresses back.
		input.getInputData().get("fallback").setValue("900;901");
		input.setNewParameters();
		try {
			assertTrue(deliver(LISTED, "Brand", "text/plain"));
		} finally {
			input.getInputData().get("fallback").setValue("");
			input.setNewParameters();
		}
		assertEquals(2, alarms.size());
		assertEquals("900", alarms.get(0).getData().get("address"));
		assertEquals("901", alarms.get(1).getData().get("address"));
	}

	@Test
	public void unlistedSenderRaisesNoAlarm() throws Exception {
		assertTrue(deliver("fremd@localhost", "Brand", "text/plain"));
		// deliver still returns true, because the unlisted mail is flagged deleted; it only raises
		// no alarm.
		assertEquals(0, alarms.size());
	}

	@Test(timeout = 5000)
	public void inactiveInputReturnsWithoutConnecting() {
		// connected, run() would stay in IDLE for good
		newInput(false).run();
	}

	@Test
	public void lostServerIsRetriedWithoutSpinningAndWatchedAgain() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(MailInput.class).addAppender(appender);
		greenMail.stop();
		Thread.sleep(2000);
		Logger.getLogger(MailInput.class).removeAppender(appender);
		assertTrue(log.toString().split("ERROR -").length < 5);
		// startGreenMail registers the user again. waitForInput succeeding proves that the running
		// input reconnected and watches the folder again.
		startGreenMail();
		assertTrue(waitForInput());
	}

	@Test
	public void stopInputEndsWatching() throws Exception {
		MailInput second = newInput(true);
		second.start();
		Thread.sleep(1000);
		second.stopInput();
		// Waits at most five seconds for the thread to end after stopInput.
		second.join(5000);
		assertFalse(second.isAlive());
	}

	@Test
	public void storeTimerTaskReconnectsClosedStore() throws Exception {
		Store store = Session.getInstance(new Properties()).getStore("imaps");
		store.connect("localhost", "test", "test");
		store.close();
		// run is called directly on the current thread rather than through a Timer, so the
		// assertion below can check its effect at once.
		new StoreTimerTask(store, Logger.getLogger(getClass())).run();
		assertTrue(store.isConnected());
		store.close();
	}
}
