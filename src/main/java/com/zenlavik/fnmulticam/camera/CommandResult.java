/*
 * Carries a camera command's outcome: a success flag, an optional error code and optional extras,
 * set through setters that return this so calls can be chained.
 */
package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.file.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Result of a camera command
 */
public class CommandResult {

	public boolean isSuccess;
	public Integer errorCode;
	public int recordTime = -1;
	public ArrayList<FileInfo> fileList;
	public String streamingPath;
	public String param;

	public CommandResult(boolean success) {
		this.errorCode = null;
		this.isSuccess = success;
	}

	/**
	 * An absent errorCode entry, or Integer 0, means success with no code, and any other Integer
	 * becomes errorCode with failure. A non-Integer value such as Long 0 does not equal Integer 0
	 * and then fails the Integer cast.
	 */
	public CommandResult(HashMap map) {

		Object code = map.get("errorCode");
		if (code != null) {
			this.errorCode = (!code.equals(0)) ? (Integer) code : null;
			this.isSuccess = (code.equals(0));
        }
        else {
            this.errorCode = null;
            this.isSuccess = true;
        }
	}

	public CommandResult(boolean success, Integer code) {

		this.errorCode = code;
		this.isSuccess = success;
	}

	public CommandResult setRecordTime(int time) {

		this.recordTime = time;
		return this;
	}

	public CommandResult setParam(String param) {

		this.param = param;
		return this;
	}

	public CommandResult setFileList(ArrayList<FileInfo> fileList) {

		this.fileList = fileList;
		return this;
	}

	public CommandResult setStreamingPath(String streamingPath) {

		this.streamingPath = streamingPath;
		return this;
	}

	@Override
	public String toString() {

		// Omits recordTime while it holds its unset default of -1, and omits null extras;
		// errorCode is never printed.
		return "isSuccess: " + isSuccess +
			   (recordTime > -1 ? ", recordTime: " + recordTime : "") +
			   (fileList != null ? ", fileList: " + fileList : "") +
			   (streamingPath != null ? ", streamingPath: " + streamingPath : "") +
			   (param != null ? ", param: " + param : "");
	}
}
