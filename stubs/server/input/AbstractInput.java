// Stand-in for the alarm server that loads this plug-in: the base of its input plug-ins.
package server.input;

import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import server.AlarmData;
import server.IAlarmPool;
import server.guielements.GUIElement;

public abstract class AbstractInput extends Thread implements Serializable {

	private static final long serialVersionUID = 1L;

	protected IAlarmPool alarmPool;
	protected Hashtable<String, GUIElement> inputData = new Hashtable<String, GUIElement>();
	protected Logger logger;

	public AbstractInput(IAlarmPool alarmPool) {
		this.alarmPool = alarmPool;
	}

	public Hashtable<String, GUIElement> getInputData() {
		return inputData;
	}

	public abstract String getAuthor();

	public abstract String getCurrentVersion();

	public abstract String getDescription();

	public abstract ImageIcon getIcon16();

	public abstract ImageIcon getIcon48();

	public abstract Hashtable<String, String> parseAlarm(String message, String code);

	public abstract void sendAlarmData(AlarmData alarmData);

	public abstract void buildGUI();

	public abstract void setNewParameters();

	public abstract void stopInput();
}
