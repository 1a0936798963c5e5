/*
 * Timer task scheduled by MailInput that reconnects the shared store whenever it has lost its
 * connection; connection failures are only logged, and the next scheduled run tries again.
 */
package mailInput;

import java.util.TimerTask;

import javax.mail.MessagingException;
import javax.mail.Store;

import org.apache.log4j.Logger;

class StoreTimerTask extends TimerTask {
	
	private Store store;
	private Logger logger;

	public StoreTimerTask(Store store, Logger logger) {
		this.store = store;
		this.logger = logger;
	}
	@Override
	public void run() {
		if(!store.isConnected()) {
			try {
				store.connect();
				logger.info("Postfach-Verbindung war getrennt und wurde neu verbunden!");
			} catch (MessagingException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

}
