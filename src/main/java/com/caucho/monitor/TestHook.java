package com.caucho.monitor;

public class TestHook {
	
	/**
	 * Manual run that calls MonitorHook.checkMonitorAsync once with a fixed Windows directory and
	 * true.
	 */
	public static void main(String[] args) {
		MonitorHook.checkMonitorAsync("D:\\ACME\\suite8\\Resin", true);
	}

}
