/*
 * Holds the device definitions the controller assigned to one COM port during its last update and
 * builds the conflict text when more than one ended up there. getDefinitions returns the live list
 * itself, so the controller's clear and add calls are visible through it.
 */
package pl.com.galnolix.serialportunique;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.utilitiesandroid.R;

public class TSPUComInfo {
	public enum ESPU_COM {
		COM1("COM1"),
		COM2("COM2"),
		COM3("COM3");

		private final String name;

		ESPU_COM(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final ArrayList<TSPUDefinition> definitions;
	private final ESPU_COM com;


	public TSPUComInfo(ESPU_COM whichCom) {
		definitions = new ArrayList<>();
		com = whichCom;
	}

	public void addDefinition(TSPUDefinition definition) {
		definitions.add( definition );
	}

	public void clearAllDefinitions() {
		definitions.clear();
	}

	public ESPU_COM getCom() {
		return com;
	}

	public List<TSPUDefinition> getDefinitions() {
		return definitions;
	}

	String getIllegalConfigurationMessage() {
		if (definitions.size() > 1) {
			Context context = TApp.getContext();
			StringBuilder devices = new StringBuilder();
			for (TSPUDefinition dev : definitions) {
				devices.append( " - " + context.getString(dev.deviceNameResId) + "\n" );
			}
			// The string resource receives the port name and the dash-prefixed, newline-separated
			// device names as format arguments; with zero or one definition the result is empty.
			return context.getString(R.string.spu_illegalComConfig, com.getName(), devices);
		}
		return "";
	}
}
