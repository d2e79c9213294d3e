/*
 * Checks the example leave form defined in eform.xml. The role parameter decides which buttons the
 * page gets, the formControlled value and the per-field rules. A command is sent as a POST of
 * _field, _event and the form data as JSON, and the test checks that the command reaches its
 * service and that one outside the role's form, or a failing service, answers success false.
 */
package com.ec.it;

import static com.ec.it.EmbeddedApp.enc;
import static com.ec.it.EmbeddedApp.get;
import static com.ec.it.EmbeddedApp.post;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/** The example form /example/leave of eform.xml. */
public class FormIT {

	@ClassRule
	public static final EmbeddedApp APP = new EmbeddedApp();

	@Test
	public void rightsAndButtonsFollowTheRole() throws Exception {
		String manager = get("/example/leave.do?role=manager");
		// The manager's form has only the approve button, and its click event targets self.
		assertTrue(manager, manager.contains("buttons: [{\"xtype\":\"button\",\"name\":\"approve\",\"text\":\"Approve\",\"type\":\"submit_obj\"}]"));
		assertTrue(manager, manager.contains("\"formControlled\":2"));
		assertTrue(manager, manager.contains("\"approve\":{\"click\":{\"ref\":[\"\"],\"target\":[\"self\"]}}"));

		String staff = get("/example/leave.do?role=staff");
		assertTrue(staff, staff.contains("\"text\":\"Reject\""));
		assertTrue(staff, staff.contains("\"formControlled\":3"));
		// For staff the name field's rule is "false" and the days rule is "true".
		assertTrue(staff, staff.contains("\"name\":{\"field\":\"name\",\"rule\":\"false\""));
		assertTrue(staff, staff.contains("\"days\":{\"field\":\"days\",\"rule\":\"true\""));

		// A role with no form of its own gets no buttons.
		String other = get("/example/leave.do?role=guest");
		assertTrue(other, other.contains("buttons: []"));
		assertTrue(other, other.contains("\"formControlled\":1"));
	}

	@Test
	public void aCommandCallsItsServiceWithTheParsedData() throws Exception {
		// The form values travel as one JSON object in the parameter data.
		String data = "&data=" + enc("{\"name\":\"Ann\",\"days\":3}");
		String answer = post("/example/leave.do", "_field=approve&_event=click" + data, null);
		assertTrue(answer, answer.contains("\"approved\":\"Ann 3\""));
		assertTrue(answer, answer.contains("\"_message\":[{"));
		// The _field value names the command in four parts separated by "##", and enc keeps those
		// characters intact in the form body.
		String reject = "_field=" + enc("submit##Reject##leaveService##reject") + "&_event=click" + data;
		answer = post("/example/leave.do", reject + "&role=staff", null);
		assertTrue(answer, answer.contains("\"rejected\":\"Ann 3\""));
		// not a command of the manager's form
		answer = post("/example/leave.do", reject + "&role=manager", null);
		assertTrue(answer, answer.startsWith("{\"success\":false") && !answer.contains("rejected"));
		// a service that fails is not reported as done
		answer = post("/example/leave.do", "_field=approve&_event=click", null);
		assertTrue(answer, answer.startsWith("{\"success\":false,\"title\":\"System Error\""));
	}

	@Test
	public void theFormConfigurationDefinesTheModule() throws Exception {
		String page = get("/example/leave.do");
		assertTrue(page, page.contains("{\"id\":1,\"text\":\"Alice\",\"selected\":false}"));
		// A change event on days with 12 returns the field's validation message in _valid instead
		// of running a command.
		String answer = get("/example/leave.do?_field=days&_event=change&days=12");
		assertTrue(answer, answer.contains("\"_valid\":[{\"field\":\"days\",\"message\":\"No more than 10 days.\"}]"));
	}
}
