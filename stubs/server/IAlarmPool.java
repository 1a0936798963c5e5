// Stand-in for the alarm server that loads this plug-in: the pool that takes its alarms.
package server;

public interface IAlarmPool {
	void addAlarmData(AlarmData alarmData);
}
