package com.ec.api;

import com.ec.json.data.ComboItem;

import java.util.List;

/**
 * 提供下拉框选项接口.
 */
public interface ISelectItemsProvider {
    /*
     * 获取下拉框选项
     */
	List<ComboItem> getSelectItems(String target, Object value);

    /*
     * 按键取下拉框定义的原始选项
     */
	Object loadItems(String key);

}
