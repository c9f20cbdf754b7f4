package com.caucho.monitor;

/**
 * Kind of file change; only UPDATE is documented as rollback-capable.
 */
public enum ChangeAction {

	/**
	 * 添加文件
	 */
	ADD,
	/**
	 * 删除文件
	 */
	DELETE,
	/**
	 * 更新文件（覆盖,可回滚）
	 */
	UPDATE

}
