/*
 * Each event method first inserts a row named by the field name, then ends normally or throws the
 * exception it is meant to show, so whether the row survives tells whether the runner committed or
 * rolled back. count() reads the number of rows of that name and is what the tests poll.
 */
package com.ec.it.modules;

import com.ec.module.AbstractModule;
import com.tansun.easycare.common.exception.BizException;
import com.tansun.easycare.common.exception.MultiBizException;
import com.tansun.easycare.common.exception.RollbackableBizException;
import com.tansun.easycare.common.exception.SysMessage;

import org.springframework.jdbc.core.JdbcTemplate;

/** Writes a row named by the field "name", then ends the way its event says. */
public class TxModule extends AbstractModule {

	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	private String insert() {
		String name = getStringFieldValue("name");
		// The id comes from the sequence seq_ec_form.
		jdbcTemplate.update("insert into ec_form(id, name) values (seq_ec_form.nextval, ?)", name);
		return name;
	}

	private static SysMessage greeting(String name) {
		// Title "Error", the bundle key example.greeting and the name as its argument.
		return new SysMessage("Error", "example.greeting", new Object[] { name });
	}

	public void biz() throws BizException {
		throw new BizException(greeting(insert()));
	}

	public void rollback() throws BizException {
		throw new RollbackableBizException(greeting(insert()));
	}

	public void multi() throws BizException {
		String name = insert();
		MultiBizException e = new MultiBizException("multi");
		e.add(new BizException(greeting(name)));
		if (getParameter("rollback") != null)
			e.add(new RollbackableBizException(greeting("again")));
		throw e;
	}

	public void fail() {
		insert();
		throw new IllegalStateException("broken " + getStringFieldValue("name"));
	}

	public void saveName() {
		insert();
	}

	public void saveBroken() {
		insert();
		throw new IllegalStateException("broken");
	}

	public void tip() {
		getContext().setTipMessage(greeting(getStringFieldValue("name")));
	}

	public void count() {
		// Counts rows of the given name in ec_form.
		setFieldValue("count", jdbcTemplate.queryForInt("select count(*) from ec_form where name = ?", getStringFieldValue("name")));
	}
}
