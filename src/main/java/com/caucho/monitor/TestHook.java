package com.caucho.monitor;

public class TestHook {
	
	/**
	 * Manual run that calls MonitorHook.checkMonitorAsync once with the home given as first argument,
	 * or a fixed Windows directory, and true.
	 */
	public static void main(String[] args) {
		MonitorHook.checkMonitorAsync(args.length > 0 ? args[0] : "D:\\ACME\\suite8\\Resin", true);
	}

}
