/*
 * Fills an OwnForm's read fields, write fields, operations and document popedom from a FormConfig.
 * InitOwnForm first makes sure the three collections exist. When the config has form controls and
 * an intercepter, it asks the intercepter for the current roles and merges each control whose role
 * is listed, through setControlFields. If no control matched, it falls back to the config's
 * default control. The config's commands are appended in both branches.
 */
package com.ec.form;

import com.tansun.easycare.control.internal.impl.OwnForm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FormUtils {
	/**
	 * Returns true only when the config has form controls. Example: roles [a, b] and controls for
	 * roles a and c merge only a's fields, and the default is skipped. When several controls
	 * match, each later one overwrites the popedom, so the last matching control decides it.
	 */
	public static boolean InitOwnForm(OwnForm ownform,FormConfig cont,String formid)throws Exception{
		
		if(ownform.getReadFields() == null) ownform.setReadFields(new HashSet());
		if(ownform.getWriteFields() == null) ownform.setWriteFields(new HashSet());
		if(ownform.getOperations() == null) ownform.setOperations(new ArrayList());
		if(cont.getFormControls() != null){
			boolean isHit = false;
			if(cont.getIntercepterClass() != null){
			  List curUserRoleList = cont.getIntercepterClass().calcRoles(formid,ownform);
			  ownform.setFieldControled(true);
			  List controlList = cont.getFormControls();
			  if(controlList != null){
				  if(curUserRoleList != null){
					  for(int i=0;i<controlList.size();i++){
						  EFormControl fcont = (EFormControl)controlList.get(i);
						  if(curUserRoleList.contains(fcont.getWfaFormRole())){
							  isHit = true;
							  setControlFields(fcont,ownform);
							  ownform.setDocumentPopedom(fcont.getWfaCondition());
						  }
					  }
				  }
			  }
			}
			// Reached with isHit false also when there is no intercepter or it returned no roles,
			// so the default control applies then too.
			if(!isHit){
			  EFormControl def = cont.getDefaultControl();
			  if(def != null){
				  setControlFields(def,ownform);
				  ownform.setDocumentPopedom(def.getWfaCondition());
			  }
			}
			// If neither a matching control nor the default set a condition, "w" is used.
			if(ownform.getDocumentPopedom() == null) ownform.setDocumentPopedom("w");
			if(cont.getWfaCommands() != null)ownform.getOperations().addAll(cont.getWfaCommands());
			return true;
		}
		// Without form controls, only the commands are added and the field sets stay as they were.
		if(cont.getWfaCommands() != null)ownform.getOperations().addAll(cont.getWfaCommands());
		return false;
	}
	/**
	 * Adds to the form's existing sets and list without clearing them, so several matching
	 * controls accumulate their fields and commands.
	 */
	public static void setControlFields(EFormControl cont,OwnForm ownform){
	    Set readFields = cont.getWfaReadFields();
	    Set writeFields = cont.getWfaWriteFields();
	    List commands = cont.getWfaCommandFields();
	    if(readFields != null)ownform.getReadFields().addAll(readFields);
	    if(writeFields != null)ownform.getWriteFields().addAll(writeFields);
	    if(commands != null)ownform.getOperations().addAll(commands);

	}

}
