/*
 * ChangeInfo records one file change: the original file, the change action and a key, all fixed at
 * construction, plus the replacement file and progress data that can change later (timestamps, md5
 * strings, backup file, completion and failure flags, order, expiry, rollback limit, uuid, source
 * file). The constructors and setters are package-private, so only classes in com.caucho.monitor
 * can create or change an instance, and other code can only read it through the getters. No value
 * is checked or synchronized here.
 */
package com.caucho.monitor;

import java.io.File;

public class ChangeInfo {

	// 修改文件
	private final File oriFile;
	/**
	 * The action is final, so a change can't switch between ADD, DELETE and UPDATE after it is
	 * created.
	 */
	private final ChangeAction action;
	/**
	 * Unlike the original file, the replacement file is not final, because setUpdateFile can swap
	 * it after construction.
	 */
	private File updateFile;

	// 本次修改时间戳
	private long createTime;
	// 本次修改前原始文件md5码
	private String oriMd5;
	// 本次修改后文件md5码
	private String updateMd5;
	// 修改唯一Key
	private final String updateKey;
	// 异步处理
	private boolean async;
	// 修改备份文件
	private File backupFile;
	// 修改描述
	private String updateDesc;
	// 更新是否完成
	private boolean isComplete;
	// 完成时间戳
	private long completeTime;
	// 更新是否失败
	private boolean isFail;
	// 失败时间戳
	private long failTime;
	// 失败类型
	private int failType;
	// 失败描述
	private String failDesc;
	
	/**
	 * Defaults to 0 until setOrder is called.
	 */
	private int order;
	
	private boolean expire;
	
	/**
	 * Defaults to 0 until setMaxRollbackTime is called.
	 */
	private long maxRollbackTime;
	
	private boolean isRollback;
	
	private String uuid;

	/**
	 * Leaves async false, and leaves every field not passed in at its Java default (0, false or
	 * null), so readers must allow for null md5, backup and description values.
	 */
	ChangeInfo(File oriFile, File updateFile, ChangeAction action, String updateKey) {
		this.oriFile = oriFile;
		this.updateFile = updateFile;
		this.action = action;
		this.updateKey = updateKey;
	}
	
	/**
	 * Same as the four-argument constructor, except that it also sets async from the caller.
	 */
	ChangeInfo(File oriFile, File updateFile, ChangeAction action, String updateKey, boolean async) {
		this.oriFile = oriFile;
		this.updateFile = updateFile;
		this.action = action;
		this.updateKey = updateKey;
		this.async = async;
	}

	public File getOriFile() {
		return oriFile;
	}

	public ChangeAction getAction() {
		return action;
	}

	public File getUpdateFile() {
		return updateFile;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getOriMd5() {
		return oriMd5;
	}

	public String getUpdateMd5() {
		return updateMd5;
	}

	public String getUpdateKey() {
		return updateKey;
	}

	public boolean isAsync() {
		return async;
	}

	public File getBackupFile() {
		return backupFile;
	}

	public String getUpdateDesc() {
		return updateDesc;
	}

	public boolean isComplete() {
		return isComplete;
	}

	public long getCompleteTime() {
		return completeTime;
	}

	public boolean isFail() {
		return isFail;
	}

	public long getFailTime() {
		return failTime;
	}

	public int getFailType() {
		return failType;
	}

	public String getFailDesc() {
		return failDesc;
	}

	public int getOrder() {
		return order;
	}

	public boolean isExpire() {
		return expire;
	}

	public long getMaxRollbackTime() {
		return maxRollbackTime;
	}

	public boolean isRollback() {
		return isRollback;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Replaces the file given at construction; callers that cached getUpdateFile earlier keep the
	 * old reference.
	 */
	void setUpdateFile(File updateFile) {
		this.updateFile = updateFile;
	}

	void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	void setOriMd5(String oriMd5) {
		this.oriMd5 = oriMd5;
	}

	void setUpdateMd5(String updateMd5) {
		this.updateMd5 = updateMd5;
	}

	void setAsync(boolean async) {
		this.async = async;
	}

	void setBackupFile(File backupFile) {
		this.backupFile = backupFile;
	}

	void setUpdateDesc(String updateDesc) {
		this.updateDesc = updateDesc;
	}

	void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	void setCompleteTime(long completeTime) {
		this.completeTime = completeTime;
	}

	void setFail(boolean isFail) {
		this.isFail = isFail;
	}

	void setFailTime(long failTime) {
		this.failTime = failTime;
	}

	void setFailType(int failType) {
		this.failType = failType;
	}

	void setFailDesc(String failDesc) {
		this.failDesc = failDesc;
	}

	void setOrder(int order) {
		this.order = order;
	}

	void setExpire(boolean expire) {
		this.expire = expire;
	}

	void setMaxRollbackTime(long maxRollbackTime) {
		this.maxRollbackTime = maxRollbackTime;
	}

	void setRollback(boolean isRollback) {
		this.isRollback = isRollback;
	}

	void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		// Builds the text by string concatenation, so null fields print as "null"; uuid and
		// sourceFile are not included.
		return "ChangeInfo [oriFile=" + oriFile + ", action=" + action + ", updateFie=" + updateFile + ", createTime=" + createTime
				+ ", oriMd5=" + oriMd5 + ", updateMd5=" + updateMd5 + ", updateKey=" + updateKey + ", async=" + async
				+ ", backupFile=" + backupFile + ", updateDesc=" + updateDesc + ", isComplete=" + isComplete
				+ ", completeTime=" + completeTime + ", isFail=" + isFail + ", failTime=" + failTime + ", failType="
				+ failType + ", failDesc=" + failDesc + ", order=" + order + ", expire=" + expire + ", maxRollbackTime="
				+ maxRollbackTime + ", isRollback=" + isRollback + "]";
	}

	/**
	 * sourceFile has no constructor parameter, so it stays null until this setter runs.
	 */
	void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	private File sourceFile;
	

}
