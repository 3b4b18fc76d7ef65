package valvadex.agent.exception;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;

/**
 * Raises an event (level 30, status 2) to the agent's own project.
 */
public class ExceptionAlert {
	private static ExceptionAlert instance;

	public synchronized static ExceptionAlert getInstance() {
		if (instance == null) {
			instance = new ExceptionAlert();
		}
		return instance;
	}

	public void alert(String title) {
		alert(title, "");
	}

	public void alert(String title, String message) {
		EventPack e = new EventPack();
		e.level = 30;
		e.status = 2;
		e.title = title;
		e.message = message;
		// send stamps pcode, oid, time and onode, then sets the uuid
		DataPackSender.send(e);
	}
}
