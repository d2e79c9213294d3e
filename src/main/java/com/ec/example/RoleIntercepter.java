/*
 * Example intercepter that takes the current user's single role from the request parameter role;
 * when that parameter is absent it returns null, not an empty list.
 */
package com.ec.example;

import com.ec.api.ContextHelper;
import com.ec.form.IFormIntercepter;

import java.util.Collections;
import java.util.List;

/**
 * 示例拦截器：当前用户的角色取自请求参数 role.
 */
public class RoleIntercepter implements IFormIntercepter {

	public List calcRoles(String formid, Object ownform) {
		String role = ContextHelper.getContext().getParameter("role");
		return role == null ? null : Collections.singletonList(role);
	}
}
