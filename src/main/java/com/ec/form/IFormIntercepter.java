/*
 * Computes the roles that FormUtils.InitOwnForm matches against each form control's role.
 */
package com.ec.form;

import java.util.List;

public interface IFormIntercepter {
	public List calcRoles(String formid,Object ownform);

}
