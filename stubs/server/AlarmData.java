// Stand-in for the alarm server that loads this plug-in: an alarm as the plug-in hands it to the pool.
package server;

import java.util.Date;
import java.util.Hashtable;

public class AlarmData {

	private Hashtable<String, String> data;
	private Date date;

	public AlarmData(Hashtable<String, String> data, Date date) {
		this.data = data;
		this.date = date;
	}

	public Hashtable<String, String> getData() {
		return data;
	}

	public Date getDate() {
		return date;
	}
}
