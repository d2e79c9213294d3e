/*
 * Tests FormUtils.InitOwnForm against one form definition with two role controls, a default
 * control and a print command. The Roles intercepter turns the formid argument into the role list,
 * so passing "a,b" hits both controls. The cases cover merging every hit control, falling back to
 * the default control, a form without an intercepter, a form without controls, and the popedom of
 * a control with no condition.
 */
package com.ec.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tansun.easycare.control.internal.impl.OwnForm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class FormUtilsTest {

	/** Roles given by the formid argument, comma separated. */
	public static class Roles implements IFormIntercepter {
		public List calcRoles(String formid, Object ownform) {
			// Splitting on commas means "c" gives [c], which matches no control.
			return Arrays.asList(formid.split(","));
		}
	}

	private static FormConfig form(String attributes, String children) throws Exception {
		// Every test form gets path /f; the attributes go on the form tag and the children go
		// inside it.
		return new FormConfig(DocumentHelper.parseText("<form path='/f' " + attributes + ">" + children + "</form>").getRootElement());
	}

	private static final String CONTROLS = "<command>print</command>"
			+ "<control role='a' condition='f' read='x' write='y' commands='ca'/>"
			+ "<control role='b' condition='w' write='z' commands='cb'/>"
			+ "<default-control condition='r' read='x,y,z' commands='cd'/>";

	@Test
	public void mergesEveryControlWhoseRoleIsHit() throws Exception {
		OwnForm own = new OwnForm();
		assertTrue(FormUtils.InitOwnForm(own, form("intercepter='" + Roles.class.getName() + "'", CONTROLS), "a,b"));
		assertTrue(own.isFieldControled());
		// Read fields come only from control a, and write fields from both a and b; operations
		// list the hit controls' commands in order, followed by the form's command.
		assertEquals(new HashSet(Arrays.asList("x")), own.getReadFields());
		assertEquals(new HashSet(Arrays.asList("y", "z")), own.getWriteFields());
		assertEquals(Arrays.asList("ca", "cb", "print"), own.getOperations());
		// Of the hit conditions f and w, the expected popedom is w.
		assertEquals("w", own.getDocumentPopedom());
	}

	@Test
	public void takesTheDefaultControlWhenNoRoleIsHit() throws Exception {
		OwnForm own = new OwnForm();
		// Role c matches neither a nor b, so the default control's r condition, its x,y,z read set
		// and its cd command apply.
		assertTrue(FormUtils.InitOwnForm(own, form("intercepter='" + Roles.class.getName() + "'", CONTROLS), "c"));
		assertEquals(new HashSet(Arrays.asList("x", "y", "z")), own.getReadFields());
		assertEquals(Arrays.asList("cd", "print"), own.getOperations());
		assertEquals("r", own.getDocumentPopedom());
	}

	@Test
	public void takesTheDefaultControlWithoutAnIntercepter() throws Exception {
		OwnForm own = new OwnForm();
		// With no intercepter, role a is not matched, the default control applies and field
		// control stays off, yet the call still returns true.
		assertTrue(FormUtils.InitOwnForm(own, form("", CONTROLS), "a"));
		assertFalse(own.isFieldControled());
		assertEquals(Arrays.asList("cd", "print"), own.getOperations());
		assertEquals("r", own.getDocumentPopedom());
	}

	@Test
	public void givesOnlyTheCommandsWithoutControls() throws Exception {
		OwnForm own = new OwnForm();
		// With neither control nor default-control the call returns false and leaves popedom null,
		// yet form commands still fill the operations.
		assertFalse(FormUtils.InitOwnForm(own, form("", "<command>print</command>"), "a"));
		assertEquals(Arrays.asList("print"), own.getOperations());
		assertEquals(null, own.getDocumentPopedom());
	}

	@Test
	public void aFormWithoutAnyConditionIsWritable() throws Exception {
		OwnForm own = new OwnForm();
		// A hit control without a condition attribute yields the writable popedom w.
		FormUtils.InitOwnForm(own, form("", "<control role='a' read='x'/>"), "a");
		assertEquals("w", own.getDocumentPopedom());
	}
}
