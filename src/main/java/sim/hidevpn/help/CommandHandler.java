/*
 * Runs a command string sent by support and returns its text result: the log dump, the device
 * description, or a not-defined message for any other command.
 */
package sim.hidevpn.help;

import sim.hidevpn.connection.log.Log;
import sim.hidevpn.utils.DeviceInfo;

public final class CommandHandler {

	private static String getLog() {
		return Log.dump();
	}

	public static String runCommand(String command) {
		String result;

		switch (command) {
			case "log" -> result = getLog();

			case "device-info" -> result = getDeviceInfo();

			default -> result = "Command " + command + " not defined";
		}

		return result;
	}

	private static String getDeviceInfo() {
		return DeviceInfo.describe();
	}
}
